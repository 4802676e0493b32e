package com.tencent.beacon.core.b;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Process state.
 */
public final class a {
    /**
     * The own pid, cached by its readers; 0 until set.
     */
    public static int a = 0;

    /**
     * Whether this app's process is in the foreground.
     */
    public static boolean g(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses may return null. In that case, or when no process has the
        // package's name, the answer is false.
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only the process named exactly as the package is considered.
                if (context.getPackageName().equals(process.processName)) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }
}
