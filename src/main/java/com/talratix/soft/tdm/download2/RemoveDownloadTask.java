/*
 * Removes a download in this order: it stops the task, removes it from the downloader, cancels its
 * notification and, if the preference says so, deletes its file. It runs on whatever thread
 * executes it, and both removal paths post it through AppExecutors.postToMain.
 */
package com.talratix.soft.tdm.download2;

import java.io.File;

import com.talratix.soft.tdm.activity.settings.Preferences;
import com.talratix.soft.tdm.utils.DownloadUtils;
import com.talratix.soft.tdm.download.DownloadNotifier;
import com.talratix.soft.tdm.sdk.dm.DownloadServiceConnector;
import com.talratix.soft.tdm.sdk.dm.core.DownloadManager;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTaskDao;
import com.talratix.soft.tdm.util.FileUtils;

final class RemoveDownloadTask implements Runnable {

    final long taskId;

    RemoveDownloadTask(long id) {
        this.taskId = id;
    }

    @Override
    public void run() {
        DownloadUtils.logCustomEvent("EVENT_CLICK_REMOVE_DOWNLOAD");
        // The file is looked up before the task is stopped and removed; an unknown id leaves it
        // null.
        DownloadTask downloadTask = DownloadTaskDao.getInstance().findTaskById(taskId);
        File file = downloadTask != null ? downloadTask.getFile() : null;
        DownloadServiceConnector.getInstance().stopTask(taskId);
        DownloadManager service = (DownloadManager) DownloadServiceConnector.getInstance().getDownloader();
        service.removeTask(taskId);
        DownloadNotifier.getInstance().cancelNotification(taskId);
        // The preference is read when this task runs, not when the removal was requested.
        if (Preferences.isRemoveFileWithTask()) {
            FileUtils.deleteFile(file);
        }
    }
}
