package com.tencent.beacon.core.d;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Helpers for strategy values and record payloads.
 */
public final class h {

    /**
     * Parses an int; null or unreadable keeps def, a number is clamped to min..max.
     */
    public static int a(String value, int def, int min, int max) {
        int i;
        try {
            // A null value throws here too and falls back to def, like unreadable text.
            i = Integer.parseInt(value.trim());
        } catch (Exception e) {
            return def;
        }
        // For example, with def 60, min 30 and max 1800, "10" gives 30, " 5000 " gives 1800, and
        // "abc" gives 60.
        return Math.max(min, Math.min(max, i));
    }

    /**
     * Reads y/true and n/false in any case; anything else keeps def.
     */
    public static boolean a(String value, boolean def) {
        if ("y".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("n".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return false;
        }
        return def;
    }

    public static long a(String value) {
        // There is no fallback: null or unreadable text throws NumberFormatException.
        return Long.parseLong(value);
    }

    /**
     * Uses Java serialization. An object that is not Serializable is logged and gives null.
     */
    public static byte[] a(Object o) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(o);
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            b.a(e);
            return null;
        }
    }

    /**
     * Reads back an object written by a(Object); null when it can't.
     */
    public static Object a(byte[] data) {
        try {
            // Null data, bytes that are not a serialized object, or an unknown class all end here
            // as null.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            b.a(e);
            return null;
        }
    }
}
