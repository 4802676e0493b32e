package com.tencent.beacon.core;

import android.content.Context;

import java.util.Map;

/**
 * Base of a module: holds the application context and receives strategy and start calls.
 */
public class c {
    protected Context a_2;

    /**
     * The base a(mode, strategy) and c() do nothing, so all behavior lives in the overrides.
     */
    public c(Context context) {
        this.a_2 = context;
    }

    /**
     * Applies a strategy map; modules override it and call through super.
     */
    public void a(int mode, Map<String, String> strategy) {
    }

    /**
     * Starts the module; modules override it and call through super.
     */
    public void c() {
    }
}
