/*
 * UpdateProgressReceiver tied to one ItemDownloadView that forwards state changes and byte
 * progress to that row.
 */
package com.talratix.soft.tdm.view;

import com.talratix.soft.tdm.view.progress.ProgressItemUpdater;
import com.talratix.soft.tdm.view.progress.UpdateProgressReceiver;

class ItemProgressReceiver extends UpdateProgressReceiver {
    final ItemDownloadView item;

    ItemProgressReceiver(ItemDownloadView downloadView) {
        super();
        this.item = downloadView;
    }

    @Override
    public void onStateChanged(IProgressItem.ProgressState newState) {
        item.updateState(newState);
    }

    @Override
    public void onProgressUpdate(long soFarBytes, long totalBytes, long lastUpdateTime) {
        // Each progress callback first switches the row to PROGRESS, then sets the bar percent,
        // then hands the bytes and timestamp to the shared ProgressItemUpdater.
        item.updateState(IProgressItem.ProgressState.PROGRESS);
        item.updateProgress(soFarBytes, totalBytes);
        ProgressItemUpdater.getInstance().updateProgress(item, soFarBytes, totalBytes, lastUpdateTime);
    }
}
