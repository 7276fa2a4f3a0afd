/*
 * Removes a download once the user presses the confirmation dialog's positive button.
 */
package com.talratix.soft.tdm.download2;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.talratix.soft.tdm.util.AppExecutors;

final class RemoveConfirmListener implements MaterialDialog.SingleButtonCallback {
    final long downloadId;

    RemoveConfirmListener(long downloadId) {
        this.downloadId = downloadId;
    }

    @Override
    public void onClick(MaterialDialog d, DialogAction which) {
        // Only the id is captured; the task is looked up again when RemoveDownloadTask runs after
        // being posted through postToMain.
        AppExecutors.postToMain(new RemoveDownloadTask(downloadId));
    }
}
