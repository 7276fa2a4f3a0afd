/*
 * Toggles a download between stopped and running on whatever thread runs it; DownloadActionHandler
 * and DownloadMenuActions submit it as a background task.
 */
package com.talratix.soft.tdm.download2;

import com.talratix.soft.tdm.utils.DownloadUtils;
import com.talratix.soft.tdm.sdk.dm.DownloadServiceConnector;
import com.talratix.soft.tdm.sdk.dm.core.DownloadManager;
import com.talratix.soft.tdm.sdk.dm.core.DownloadState;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;

final class PauseResumeTask implements Runnable {

    final long taskId;

    PauseResumeTask(long id) {
        this.taskId = id;
    }

    @Override
    public void run() {
        // The task is fetched through the service connector when the runnable runs, so the
        // decision uses the state at that moment; an unknown id does nothing.
        DownloadTask downloadTask = DownloadServiceConnector.getInstance().getTask(taskId);
        if (downloadTask != null) {
            // Running, paused and waiting-for-connection tasks are stopped.
            if (downloadTask.isActive() || downloadTask.isPaused() || (downloadTask.getDownloadState() == DownloadState.WAIT_FOR_CONNECT)) {
                DownloadUtils.logCustomEvent("EVENT_CLICK_STOP_DOWNLOAD");
                DownloadServiceConnector.getInstance().stopTask(taskId);
            } else if (downloadTask.isCompleted() || downloadTask.getDownloadState() == DownloadState.STOPPED || downloadTask.getDownloadState() == DownloadState.ERROR) {
                DownloadUtils.logCustomEvent("EVENT_CLICK_RESUME_DOWNLOAD");
                DownloadManager service = (DownloadManager) DownloadServiceConnector.getInstance().getDownloader();
                service.forceResume(taskId);
            }
        }
    }
}
