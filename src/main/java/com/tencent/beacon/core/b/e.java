/*
 * Caches the name of the connected network type: a(Context) refreshes it from ConnectivityManager,
 * "unknown" when nothing is connected, and i(Context) only returns the cached value, so it reads
 * "unknown" until the first refresh.
 */
package com.tencent.beacon.core.b;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state: a(Context) refreshes it, i(Context) gives the current network type's name.
 */
public final class e {
    private static String typeName = "unknown";

    public static synchronized void a(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        typeName = info != null && info.isConnected() ? info.getTypeName() : "unknown";
    }

    public static synchronized String i(Context context) {
        return typeName;
    }
}
