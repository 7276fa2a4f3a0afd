/*
 * Offers two executors that share one thread factory, and so one naming counter. One is a pool
 * scaled to the processor count for independent tasks. The other is a single-thread executor for
 * tasks that must not overlap.
 */
package com.talratix.soft.tdm.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Four processors give five core threads and a maximum of nine.
     */
    private static final int corePoolSize = cpuCount + 1;
    private static final int maxPoolSize = cpuCount * 2 + 1;
    private static final ThreadFactory threadFactory;
    private static final ScheduledThreadPoolExecutor scheduledExecutor;
    private static final ThreadPoolExecutor serialExecutor;

    static {
        threadFactory = new SdkThreadFactory();

        scheduledExecutor = new ScheduledThreadPoolExecutor(corePoolSize, threadFactory);
        scheduledExecutor.setMaximumPoolSize(maxPoolSize);
        scheduledExecutor.setKeepAliveTime(10L, TimeUnit.SECONDS);
        scheduledExecutor.allowCoreThreadTimeOut(true);

        // One thread with an unbounded queue runs tasks one at a time in submission order. After
        // ten idle seconds the thread ends, and a new one is made for the next task.
        serialExecutor = new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
        serialExecutor.allowCoreThreadTimeOut(true);
    }

    public static void executeBackground(Runnable task) {
        scheduledExecutor.execute(task);
    }

    public static void executeSerial(Runnable task) {
        serialExecutor.execute(task);
    }

}
