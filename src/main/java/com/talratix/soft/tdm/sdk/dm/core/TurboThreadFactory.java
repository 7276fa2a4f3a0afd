/*
 * Thread factory that names each thread it creates with an increasing number: first 1, then 2, and
 * so on.
 */
package com.talratix.soft.tdm.sdk.dm.core;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class TurboThreadFactory implements ThreadFactory {
    /**
     * getAndIncrement returns the old value, so the counter stays one ahead of the last name
     * given.
     */
    private final AtomicInteger threadCount = new AtomicInteger(1);

    /**
     * Constructor.
     *
     * @param scheduler {@link TaskScheduler}
     */
    TurboThreadFactory(TaskScheduler scheduler) {

    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "TurboDownloadThread #" + threadCount.getAndIncrement());
    }
}
