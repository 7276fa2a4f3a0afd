/*
 * Cancels any download runner the pool rejects, so its task leaves the scheduler's id and URL maps
 * and never runs.
 */
package com.talratix.soft.tdm.sdk.dm.core;

import com.talratix.soft.tdm.sdk.dm.core.task.DownloadTaskRunner;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 移除被拒绝执行的任务
 */
class RejectedTaskHandler2 implements RejectedExecutionHandler {

    final TaskScheduler scheduler;

    RejectedTaskHandler2(TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
        // The cast holds for runners queued by TaskScheduler.submit.
        DownloadTask info = ((DownloadTaskRunner) runnable).getInfo();
        scheduler.cancel(info);
    }

}
