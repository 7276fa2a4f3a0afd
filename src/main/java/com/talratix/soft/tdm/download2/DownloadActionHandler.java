/*
 * Routes the actions of a download row to the download service and to the menu sheet. Stop and
 * pause clicks pass a task id to background runnables, and each runnable looks the task up itself.
 * Remove goes through the shared confirmation flow in DownloadMenuActions. A click on the row
 * opens the menu sheet only for completed tasks and shows a short message for other tasks.
 */
package com.talratix.soft.tdm.download2;

import android.content.Context;
import android.view.View;

import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTaskDao;
import com.talratix.soft.tdm.util.AppHelper;
import com.talratix.soft.tdm.util.AppExecutors;
import com.talratix.soft.tdm.view.IProgressItem;
import com.talratix.soft.tdm.view.ItemDownloadView;
import com.talratix.soft.tdm.view.progress.DownloadStateMapper;

class DownloadActionHandler implements ItemDownloadView.DownloadActionListener {

    /**
     * Context and view are read from the fragment at each click rather than stored here.
     */
    final DownloadsFragment fragment;

    DownloadActionHandler(DownloadsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStop(long id) {
        // PauseResumeTask toggles the task: a running, paused or waiting task is stopped, and a
        // completed, stopped or failed one is force-resumed.
        AppExecutors.executeBackground(new PauseResumeTask(id));
    }

    @Override
    public void onItemClick(long id) {
        Context context = fragment.getContext();
        View view = fragment.getView();
        // Looked up by id on the calling thread; a missing record ends in the unknown-error
        // message.
        DownloadTask downloadTask = DownloadTaskDao.getInstance().findTaskById(id);
        if (downloadTask != null) {
            if (downloadTask.isCompleted()) {
                // The sheet is built from the view's context and filled from the task's mapped
                // progress state before its callback is set and it is shown.
                DownloadMenuSheet sheet = new DownloadMenuSheet(view.getContext());
                IProgressItem.ProgressState progressState = DownloadStateMapper.toProgressState(downloadTask.getDownloadState());
                sheet.updateState(progressState);
                sheet.setCallback(new MenuItemCallback(context, downloadTask, view));
                sheet.show();
            } else if (downloadTask.isActive()) {
                AppHelper.showMessage(view, R.string.file_not_downloaded);
            } else if (downloadTask.isError()) {
                AppHelper.showMessage(view, R.string.download_error_title);
            }
        } else {
            AppHelper.showMessage(view, R.string.unknown_error_title);
        }
    }

    @Override
    public void onRemove(long id) {
        Context context = fragment.getContext();
        DownloadMenuActions.confirmRemove(context, id);
    }

    @Override
    public void onPause(long id) {
        // StopDownloadTask pauses an active task and resumes a paused one, so this call acts as a
        // pause/resume toggle.
        AppExecutors.executeBackground(new StopDownloadTask(id));
    }
}
