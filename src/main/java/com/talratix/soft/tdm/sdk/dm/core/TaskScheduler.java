/*
 * Keeps one runner per download task, keyed by task id and also by URL, and runs the runners on a
 * small thread pool. submit registers a task in both maps and queues its runner. cancel removes
 * the task from both maps and from the pool queue, and the lookups read the id map. The pool's
 * rejection handler calls back into cancel.
 */
package com.talratix.soft.tdm.sdk.dm.core;

import com.talratix.soft.tdm.sdk.dm.core.task.DownloadTaskRunner;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;

import java.util.AbstractMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 管理所有执行中和等待执行的任务
 */
public class TaskScheduler {

    private final ThreadFactory threadFactory = new TurboThreadFactory(this);

    /**
     * The pool
     */
    private final ThreadPoolExecutor executor;

    private final RejectedExecutionHandler rejectHandler;

    private final ConcurrentHashMap<Long, DownloadTaskRunner> tasksById;
    private final ConcurrentHashMap<String, Long> idsByUrl;

    public TaskScheduler() {
        TimeUnit unit = TimeUnit.SECONDS;
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        // With an unbounded queue the pool never grows past its two core threads, so extra runners
        // wait in FIFO order.
        this.executor = new ThreadPoolExecutor(2, 3, 60, unit, queue, threadFactory);
        this.rejectHandler = new RejectedTaskHandler2(this);

        this.tasksById = new ConcurrentHashMap<>(64);
        this.idsByUrl = new ConcurrentHashMap<>(64);

        // Lets even the core threads exit after 60 idle seconds.
        this.executor.allowCoreThreadTimeOut(true);
        this.executor.setRejectedExecutionHandler(rejectHandler);
    }

    /**
     * 执行一个任务
     *
     * @param task the task
     */
    public void submit(DownloadHost callback, DownloadTask task) {
        // A task id already held is ignored, so resubmitting a queued or running task starts no
        // second runner.
        if (!tasksById.containsKey(task.getId())) {
            DownloadTaskRunner runner = new DownloadTaskRunner(callback, task);
            tasksById.put(task.getId(), runner);
            idsByUrl.put(task.getUrl(), task.getId());
            executor.execute(runner);
        }
    }

    /**
     * 查询任务信息
     *
     * @param id 任务ID
     */
    public DownloadTask getInfo(long id) {
        DownloadTaskRunner runner = tasksById.get(id);
        return runner != null ? runner.getInfo() : null;
    }


    /**
     * 取消任务
     */
    public void cancel(DownloadTask info) {
        idsByUrl.remove(info.getUrl());
        DownloadTaskRunner runner = tasksById.remove(info.getId());
        if (runner != null) {
            // Only a runner still in the queue is taken off the pool; one already running keeps
            // going.
            executor.remove(runner);
        }
    }

    /**
     * 查询任务
     */
    public DownloadTaskRunner getTask(long taskId) {
        return tasksById.get(taskId);
    }

    /**
     * @return 正在执行的任务ID，包括排队的任务
     */
    public Set<Long> getTaskIds() {
        // Returns a key view backed by the map, not a copy.
        return ((AbstractMap<Long, DownloadTaskRunner>) tasksById).keySet();
    }

}
