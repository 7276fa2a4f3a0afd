/*
 * Translates the download engine's DownloadState into the progress view's ProgressState, which
 * ProgressBroadcastTask passes to the receiver's onStateChanged.
 */
package com.talratix.soft.tdm.view.progress;

import com.talratix.soft.tdm.sdk.dm.core.DownloadState;
import com.talratix.soft.tdm.view.IProgressItem;

public class DownloadStateMapper {

    public static IProgressItem.ProgressState toProgressState(DownloadState downloadState) {
        switch (downloadState) {

            case WAIT_FOR_CONNECT:
                return IProgressItem.ProgressState.WAIT_FOR_CONNECT;
            case COMPLETED:
                return IProgressItem.ProgressState.COMPLETED;
            // DOWNLOAD_FINISHED still shows as PROGRESS, because only COMPLETED maps to the
            // COMPLETED state.
            case DOWNLOADING:
            case DOWNLOAD_FINISHED:
                return IProgressItem.ProgressState.PROGRESS;
            case ERROR:
                return IProgressItem.ProgressState.ERROR;
            case STOPPED:
                return IProgressItem.ProgressState.CANCELED;
            // Each state before or between active downloading, including RESUME, collapses to
            // IN_QUEUE.
            case IN_QUEUE:
            case INIT:
            case READY:
            case RESUME:
                return IProgressItem.ProgressState.IN_QUEUE;
            case PAUSED:
                return IProgressItem.ProgressState.PAUSED;
        }
        // A state without a case falls through to NONE, while a null argument throws on the
        // switch.
        return IProgressItem.ProgressState.NONE;
    }
}
