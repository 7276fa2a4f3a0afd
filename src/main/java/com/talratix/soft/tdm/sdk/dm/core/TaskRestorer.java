/*
 * Runs on a background thread when DownloadManager is constructed, reloading unfinished tasks from
 * the store and putting eligible ones back into the session tracker and the scheduler.
 */
package com.talratix.soft.tdm.sdk.dm.core;

import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTaskDao;

import java.util.List;

class TaskRestorer implements Runnable {
    final DownloadManager manager;

    /**
     * Constructor.
     *
     * @param manager {@link DownloadManager}
     */
    TaskRestorer(DownloadManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Returns unmanaged copies whose state is in NOT_COMPLETED, so they can be changed outside
        // a Realm transaction.
        List<DownloadTask> unfinishedTasks = DownloadTaskDao.getInstance().getUnfinishedTasks();
        if (!unfinishedTasks.isEmpty()) {
            for (DownloadTask task : unfinishedTasks) {
                // Queued, active and waiting tasks are taken; paused and failed ones stay as stored.
                if (task.getDownloadState() == DownloadState.IN_QUEUE || task.isActive() || task.isInactive()) {
                    task.updateState(DownloadState.RESUME);
                    // Tracking precedes submit, as elsewhere in DownloadManager.
                    manager.enqueueTask(task);
                    manager.queue.submit(manager, task);
                }
            }
        }
    }
}
