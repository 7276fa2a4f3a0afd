/*
 * Turns a progress state into the bar and speed a list item shows. Finished, canceled and failed
 * states set a fixed bar. Running, paused or waiting tasks are looked up by id, and their stored
 * downloaded size, total size and last update time are passed to the item.
 */
package com.talratix.soft.tdm.view;

import com.talratix.soft.tdm.sdk.dm.core.DownloadState;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTaskDao;

class ProgressUpdater {

    static void updateProgress(long taskId, final IProgressItem item, IProgressItem.ProgressState state) {
        switch (state) {
            // COMPLETED fills the bar. CANCELED and ERROR reset it to empty.
            case COMPLETED:
                item.updateProgress(100, 100);
                break;
            case CANCELED:
                item.updateProgress(0, 100);
                break;
            case ERROR:
                item.updateProgress(0, 100);
                break;
            case PROGRESS:
            case PAUSED:
            case WAIT_FOR_CONNECT:
                // Ids of zero or below skip the lookup, so the item keeps whatever it showed
                // before.
                if (taskId > 0) {
                    DownloadTask task = DownloadTaskDao.getInstance().findTaskById(taskId);
                    // The stored task is checked again, so a missing task, or one whose stored
                    // state is none of these three, leaves the item unchanged.
                    if(task != null && (task.isActive() || task.isPaused()
                            || task.getDownloadState() == DownloadState.WAIT_FOR_CONNECT)){
                        long downloadedSize = DownloadTaskDao.getInstance().getLoadedSize(taskId);
                        item.updateProgress(downloadedSize, task.getSize());
                        item.updateProgressSpeed(downloadedSize, task.getSize(), task.getLastUpdatedTime());
                    }
                }
                break;
            default:
                break;
        }
    }
}
