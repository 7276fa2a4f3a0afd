/*
 * Picks the status text for a download row. run reads the stored task by id. If the task has error
 * info, the text becomes a specific error string. Otherwise a StatusUpdateRunnable, built from
 * this updater and the given state, is used. Both outcomes are posted to the main thread through
 * AppExecutors.postToMain, so run itself does not touch the view.
 */
package com.talratix.soft.tdm.view;

import android.support.annotation.StringRes;
import android.support.v7.widget.AppCompatTextView;

import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.sdk.dm.core.task.TaskError;
import com.talratix.soft.tdm.sdk.dm.exception.CreateFileException;
import com.talratix.soft.tdm.sdk.dm.exception.StorageIOException;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTaskDao;
import com.talratix.soft.tdm.util.AppExecutors;

final class StatusTextUpdater implements Runnable {

    private final long taskId;
    final AppCompatTextView statusView;
    private final IProgressItem.ProgressState state;

    StatusTextUpdater(IProgressItem.ProgressState state, long taskId, AppCompatTextView statusView) {
        this.state = state;
        this.taskId = taskId;
        this.statusView = statusView;
    }

    @Override
    public void run() {
        DownloadTask task = DownloadTaskDao.getInstance().findTaskById(taskId);
        if (task != null && task.getErrorInfo() != null) {
            // The string resource is resolved before posting, so the main-thread runnable only has
            // to set a ready id.
            final int message = getErrorMsg(task.getErrorInfo());
            // The view is set on the main thread, as in the state update below.
            AppExecutors.postToMain(new Runnable() {
                @Override
                public void run() {
                    statusView.setText(message);
                }
            });
        } else {
            AppExecutors.postToMain(new StatusUpdateRunnable(this, state));
        }
    }

    @StringRes
    private int getErrorMsg(TaskError info) {
        try {
            if (info.getExceptionClass().equals(StorageIOException.class))
                return R.string.not_enough_disk;
            if (info.getExceptionClass().equals(CreateFileException.class))
                return R.string.error_create_file;

            return R.string.download_status_error;
        } catch (ClassNotFoundException ignore) {
            return R.string.download_status_error;
        }
    }
}
