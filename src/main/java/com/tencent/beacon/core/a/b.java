package com.tencent.beacon.core.a;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The task runner: one background thread per process for periodic and one-off tasks.
 */
public final class b {
    private static b instance;

    /**
     * There is one thread, so tasks never overlap. A task queued by a(Runnable) runs only after
     * the tasks already waiting.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Map<Integer, ScheduledFuture<?>> tasks = new HashMap<Integer, ScheduledFuture<?>>();

    public static synchronized b a() {
        if (instance == null) {
            instance = new b();
        }
        return instance;
    }

    /**
     * Runs r at a fixed rate, in place of an earlier task with the same id.
     */
    public synchronized void a(int id, Runnable r, long delayMs, long periodMs) {
        // put returns the task it displaced. cancel(false) lets a running pass finish but stops
        // its later runs.
        ScheduledFuture<?> old = tasks.put(id, executor.scheduleAtFixedRate(r, delayMs, periodMs, TimeUnit.MILLISECONDS));
        if (old != null) {
            old.cancel(false);
        }
    }

    public void a(Runnable r) {
        executor.execute(r);
    }
}
