/*
 * Receives runnables the segment thread pool refuses and cancels them through the TaskExecutor
 * that built the pool; since that pool's queue is unbounded, refusal comes mainly after shutdown.
 */
package com.talratix.soft.tdm.sdk.dm.core;

import com.talratix.soft.tdm.sdk.dm.core.task.SegmentTask;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

class RejectedTaskHandler implements RejectedExecutionHandler {
    final TaskExecutor executor;

    /**
     * Constructor.
     *
     * @param executor {@link TaskExecutor}
     */
    RejectedTaskHandler(TaskExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPool) {
        // Only SegmentTask objects are submitted to that pool, so this cast holds.
        SegmentTask rejectedTask = (SegmentTask) runnable;
        DownloadTask task = rejectedTask.getInfo();
        executor.cancel(task.getId());
    }
}
