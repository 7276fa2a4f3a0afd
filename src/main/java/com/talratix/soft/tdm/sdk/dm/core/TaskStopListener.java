package com.talratix.soft.tdm.sdk.dm.core;

import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;

/**
 * Listener notified when a task was stopped.
 */
public interface TaskStopListener {
    /**
     * Called from retryTask on its thread, only when retryTask stops the task at its final step.
     */
    void onTaskStopped(DownloadTask task);
}
