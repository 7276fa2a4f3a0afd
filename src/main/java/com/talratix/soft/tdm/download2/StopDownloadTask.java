/*
 * Flips a download between paused and running: an active task is set to PAUSED and a paused one is
 * resumed. Any other state, or an unknown id, does nothing.
 */
package com.talratix.soft.tdm.download2;

import com.talratix.soft.tdm.sdk.dm.DownloadServiceConnector;
import com.talratix.soft.tdm.sdk.dm.core.DownloadManager;
import com.talratix.soft.tdm.sdk.dm.core.DownloadState;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;

final class StopDownloadTask implements Runnable {
    final long taskId;

    StopDownloadTask(long id) {
        this.taskId = id;
    }

    @Override
    public void run() {
        // The state is read when the runnable runs, not when it was created.
        DownloadTask downloadTask = DownloadServiceConnector.getInstance().getTask(taskId);
        if (downloadTask != null) {
            if (downloadTask.isActive()) {
                DownloadManager service = (DownloadManager) DownloadServiceConnector.getInstance().getDownloader();
                // Pausing only sets the state by id, while resuming goes through resumeTask.
                service.setStateById(taskId, DownloadState.PAUSED);
            } else if (downloadTask.isPaused()) {
                DownloadManager service = (DownloadManager) DownloadServiceConnector.getInstance().getDownloader();
                service.resumeTask(taskId);
            }
        }
    }
}
