package com.tencent.beacon.core.a;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences: a(key, def) reads; a() starts an edit that a(key, value) fills and b() commits.
 */
public final class c {
    private final SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * The editor belongs to this instance, so a(key, value) and b() must follow a() on the same
     * object.
     */
    private c(Context context) {
        this.preferences = context.getSharedPreferences("core_prefs", Context.MODE_PRIVATE);
    }

    public static c a(Context context) {
        return new c(context);
    }

    public String a(String key, String def) {
        return preferences.getString(key, def);
    }

    public c a() {
        editor = preferences.edit();
        return this;
    }

    /**
     * Puts the value as a string; null removes the key.
     */
    public c a(String key, Object value) {
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value.toString());
        }
        return this;
    }

    public boolean b() {
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }
}
