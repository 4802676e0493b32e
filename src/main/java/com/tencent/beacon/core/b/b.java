package com.tencent.beacon.core.b;

import android.content.Context;

/**
 * This app's info, made once per process.
 */
public final class b {
    private static b instance;

    /**
     * Set once, when the single instance is made, so j() gives the same value for the life of the
     * process.
     */
    private final long createTime = System.currentTimeMillis();

    /**
     * The context is not used.
     */
    public static synchronized b a(Context context) {
        if (instance == null) {
            instance = new b();
        }
        return instance;
    }

    /**
     * The time in milliseconds at which this info was made, as a decimal string.
     */
    public String j() {
        return String.valueOf(createTime);
    }
}
