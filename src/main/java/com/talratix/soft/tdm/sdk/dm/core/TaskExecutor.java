package com.talratix.soft.tdm.sdk.dm.core;

import com.talratix.soft.tdm.sdk.dm.core.task.SegmentTask;
import com.talratix.soft.tdm.sdk.dm.store.DownloadSegment;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs one SegmentTask per segment id at a time.
 */
public class TaskExecutor {
    private final ThreadFactory threadFactory;
    private final ThreadPoolExecutor pool;
    /**
     * Used for control a segment thread, which runs by thread-pool.
     * Key is {@link DownloadSegment#id} of task.
     */
    private final ConcurrentMap<Long, SegmentTask> runningTasks;
    private final RejectedExecutionHandler rejectHandler;

    /**
     * Constructor.
     */
    public TaskExecutor() {
        this.threadFactory = new SegmentThreadFactory(this);
        // With an unbounded queue, the pool adds threads beyond core size only when an offer
        // fails, which this queue never does. So at most the core size of threads run.
        this.pool = new ThreadPoolExecutor(
                DownloadConfig.getCorePoolSize(),
                DownloadConfig.getMaxPoolSize(),
                60L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                threadFactory);
        this.rejectHandler = new RejectedTaskHandler(this);
        this.runningTasks = new ConcurrentHashMap<>(16);

        // Core threads also end after 60 seconds idle, so an idle pool holds no threads.
        this.pool.allowCoreThreadTimeOut(true);
        this.pool.setRejectedExecutionHandler(rejectHandler);
    }

    /**
     * Add new segment task into thread-pool with its relevant {@link DownloadSegment}.
     *
     * @param downloadHost  {@link DownloadHost} use-case of {@link SegmentTask}
     * @param task          {@link DownloadTask}
     * @param segment       A clone of {@link DownloadSegment}
     */
    public void submit(DownloadHost downloadHost, DownloadTask task,
                       DownloadSegment segment) {
        // A segment id already present is ignored. The entry stays until cancel removes it.
        if (!runningTasks.containsKey(segment.getId())) {
            SegmentTask action = new SegmentTask(downloadHost, task, segment);
            runningTasks.put(segment.getId(), action);
            pool.execute(action);
        }
    }

    /**
     * Cancel all the treads in pool which are relevant {@link DownloadTask}.
     *
     * @param taskId desired {@link DownloadTask#id}
     */
    public void cancelTasksOf(long taskId) {
        // Keys are collected first and cancelled afterwards, so the map is not changed while its
        // key set is walked.
        List<Long> segmentIds = new ArrayList<>();
        for (Long currentKey : runningTasks.keySet()) {
            SegmentTask currentTask = runningTasks.get(currentKey);
            if (currentTask != null && currentTask.getInfo().getId() == taskId) {
                segmentIds.add(currentKey);
            }
        }
        for (Long segmentId : segmentIds) {
            cancel(segmentId);
        }
    }

    /**
     * Cancel a thread task in pool.
     *
     * @param segmentId an identified value which auto generated to each new segment.
     *                  {@link DownloadSegment#id}
     */
    public void cancel(long segmentId) {
        // pool.remove drops the action only if it is still waiting in the queue. A running action
        // keeps running.
        SegmentTask action = runningTasks.remove(segmentId);
        pool.remove(action);
    }

    /**
     * True while any entry exists, including actions that finished but were never cancelled.
     */
    public boolean hasRunningTasks() {
        return !runningTasks.isEmpty();
    }

}
