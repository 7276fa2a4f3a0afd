/*
 * Contract for views that show download progress. It holds the ProgressState enum of download
 * states and a ProgressCallback for objects that receive progress and state updates together with
 * the item they concern.
 */
package com.talratix.soft.tdm.view;

import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.util.AppContext;

public interface IProgressItem {
    enum ProgressState {
        NONE, IN_QUEUE, PROGRESS, PAUSED, COMPLETED, CANCELED, WAIT_FOR_CONNECT, ERROR;

        /**
         * Each state maps to one string resource, and IN_QUEUE, PROGRESS and NONE all share the
         * in-queue text. The string is read through the AppContext singleton, so no view context
         * is needed.
         */
        static String getString(ProgressState state) {
            final int stringId;
            switch (state) {
                case ERROR:
                    stringId = R.string.download_status_error;
                    break;
                case PAUSED:
                    stringId = R.string.download_status_paused;
                    break;
                case CANCELED:
                    stringId = R.string.download_status_canceled;
                    break;
                case COMPLETED:
                    stringId = R.string.download_status_completed;
                    break;
                case WAIT_FOR_CONNECT:
                    stringId = R.string.waiting_for_connection;
                    break;
                case IN_QUEUE:
                case PROGRESS:
                case NONE:
                default:
                    stringId = R.string.download_status_in_queue;
                    break;
            }
            return AppContext.getInstance().getString(stringId);
        }
    }

    interface ProgressCallback {
        /**
         * loaded and max are byte counts, passed along with the time of the last update, as in
         * updateProgressSpeed.
         */
        void updateProgress(IProgressItem view, long loaded, long max, long lastUpdateTime);

        void updateState(IProgressItem progressView, ProgressState state);
    }

    /**
     * 设置该item的进度不确定
     */
    void setIndeterminate(boolean indeterminate);

    /**
     * 更新进度
     */
    void updateProgress(long progress, long total);

    /**
     * 更新下载进度和速度
     */
    void updateProgressSpeed(long progress, long total, long lastUpdateTime);
}
