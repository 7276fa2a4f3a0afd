/*
 * Handles one local broadcast, run through AppExecutors.postToMain by UpdateProgressReceiver. It
 * reads the file id, timestamp and status from the intent extras, then passes either a progress
 * update or a state change to the receiver. Broadcasts for any file other than the receiver's
 * tracked one are dropped.
 */
package com.talratix.soft.tdm.view.progress;

import android.content.Intent;

import com.talratix.soft.tdm.utils.DownloadUtils;
import com.talratix.soft.tdm.sdk.dm.core.DownloadState;

class ProgressBroadcastTask implements Runnable {
    final UpdateProgressReceiver receiver;
    final Intent intent;

    ProgressBroadcastTask(UpdateProgressReceiver receiver, Intent intent) {
        this.receiver = receiver;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Missing extras default to 0, so an intent without dm_file_id still passes the tracking
        // check when the receiver keeps its default tracked id of 0.
        long progressItemId = intent.getLongExtra("dm_file_id", 0);
        long lastUpdate = intent.getLongExtra("last_update", 0);
        int status = intent.getIntExtra("status", 0);
        DownloadState state = DownloadState.getDownloadState(status);

        // skip, another file is tracked
        if (!receiver.isTrackingFile(progressItemId)) {
            return;
        }
        // DOWNLOADING sends sizes through onProgressUpdate and skips onStateChanged below, while
        // COMPLETED also logs a custom event before its state is reported.
        switch (state) {
            case DOWNLOADING:
                long loaded = intent.getLongExtra("loaded_size", 0);
                long max = intent.getLongExtra("max_size", 0);
                receiver.onProgressUpdate(loaded, max, lastUpdate);
                break;
            case COMPLETED:
                DownloadUtils.logCustomEvent("EVENT_COMPLETED_DOWNLOAD");
                break;
        }

        if (state != DownloadState.DOWNLOADING) {
            // update progress Item state
            receiver.onStateChanged(DownloadStateMapper.toProgressState(state));
        }

    }
}
