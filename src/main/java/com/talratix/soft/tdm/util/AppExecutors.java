/*
 * Shares one background thread pool and one main-thread Handler across the app. executeBackground
 * runs a task on a pool thread, and postToMain queues it on the main looper.
 */
package com.talratix.soft.tdm.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class AppExecutors {
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Sizes scale with cores: four processors give five core threads and a maximum of nine.
     */
    private static final int corePoolSize = cpuCount + 1;
    private static final int maxPoolSize = cpuCount * 2 + 1;
    private static final ThreadFactory threadFactory;
    private static final ScheduledThreadPoolExecutor scheduledExecutor;
    private static final Handler mainHandler;

    static {
        threadFactory = new BackgroundThreadFactory();

        scheduledExecutor = new ScheduledThreadPoolExecutor(corePoolSize, threadFactory);
        scheduledExecutor.setMaximumPoolSize(maxPoolSize);
        scheduledExecutor.setKeepAliveTime(10L, TimeUnit.SECONDS);
        // Core threads also end after ten idle seconds, so an idle pool holds no threads.
        scheduledExecutor.allowCoreThreadTimeOut(true);

        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static void executeBackground(Runnable task) {
        scheduledExecutor.execute(task);
    }

    public static void postToMain(Runnable task){
        mainHandler.post(task);
    }
}
