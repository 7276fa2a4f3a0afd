/*
 * Creates the worker threads for TaskExecutor's segment pool, giving each a distinct numbered
 * name.
 */
package com.talratix.soft.tdm.sdk.dm.core;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class SegmentThreadFactory implements ThreadFactory {
    /**
     * Atomic so concurrent thread creation still yields distinct numbers, starting at 1.
     */
    private final AtomicInteger threadCount = new AtomicInteger(1);

    /**
     * Constructor.
     *
     * @param executor {@link TaskExecutor}
     */
    SegmentThreadFactory(TaskExecutor executor) {

    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "SegmentThread #" + threadCount.getAndIncrement());
    }
}
