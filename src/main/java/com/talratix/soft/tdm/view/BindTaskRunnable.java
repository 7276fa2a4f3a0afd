/*
 * Runnable posted to the main thread by ItemDownloadView.bind that copies a DownloadTask's name,
 * folder path and mapped progress state into that row's views.
 */
package com.talratix.soft.tdm.view;

import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;
import com.talratix.soft.tdm.view.progress.DownloadStateMapper;

class BindTaskRunnable implements Runnable {
    final ItemDownloadView view;
    final DownloadTask task;

    BindTaskRunnable(ItemDownloadView view, DownloadTask task) {
        this.view = view;
        this.task = task;
    }

    @Override
    public void run() {
        // For an invalid task nothing is written, so the row keeps whatever name, path and state
        // it showed before.
        if (task.isValid()) {//task有效
            view.nameView.setSafeText(task.getName());
            view.pathView.setSafeText(task.getFolderPath());

            view.updateState(DownloadStateMapper.toProgressState(task.getDownloadState()));
        }
    }
}
