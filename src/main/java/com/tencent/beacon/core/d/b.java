/*
 * Logs formatted lines under one tag, formatting with Locale.US so numbers read the same on any
 * device locale; a(Throwable) logs an error with its stack trace.
 */
package com.tencent.beacon.core.d;

import android.util.Log;

import java.util.Locale;

/**
 * The log: a for info, c for errors, d for debug lines.
 */
public final class b {
    private static final String TAG = "core";

    public static void a(String format, Object[] args) {
        Log.i(TAG, String.format(Locale.US, format, args));
    }

    public static void c(String format, Object[] args) {
        Log.e(TAG, String.format(Locale.US, format, args));
    }

    public static void d(String format, Object[] args) {
        Log.d(TAG, String.format(Locale.US, format, args));
    }

    public static void a(Throwable t) {
        Log.e(TAG, t.toString(), t);
    }
}
