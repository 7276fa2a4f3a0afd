/*
 * Names threads "SDK BackgroundThread #n" from 1, so ThreadPools threads stand apart from
 * AppExecutors ones.
 */
package com.talratix.soft.tdm.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class SdkThreadFactory implements ThreadFactory {

    private final AtomicInteger threadCount = new AtomicInteger(1);

    @Override
    public Thread newThread(Runnable task) {
        return new Thread(task, "SDK BackgroundThread #" + threadCount.getAndIncrement());
    }
}
