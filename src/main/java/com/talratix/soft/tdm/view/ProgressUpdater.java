package com.talratix.soft.tdm.view;

import com.talratix.soft.tdm.sdk.dm.core.DownloadState;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTaskDao;

class ProgressUpdater {

    /**
     * The switch keys on ordinal positions, so reordering or inserting ProgressState constants
     * changes which branch runs.
     */
    static void updateProgress(long taskId, final IProgressItem item, IProgressItem.ProgressState state) {
        // cases are ordinals of IProgressItem.ProgressState
        switch (state.ordinal()) {
            // Ordinal 4 fills the bar. Ordinals 5 and 7 reset it to empty.
            case 4:
                item.updateProgress(100, 100);
                break;
            case 5:
                item.updateProgress(0, 100);
                break;
            case 7:
                item.updateProgress(0, 100);
                break;
            // Live progress is read only for a positive id whose task is active, paused or waiting
            // to connect. Otherwise the item is left unchanged.
            case 2:
            case 3:
            case 6:
                if (taskId > 0) {
                    DownloadTask task = DownloadTaskDao.getInstance().findTaskById(taskId);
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
