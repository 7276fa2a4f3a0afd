/*
 * Abstract local broadcast receiver for the download_status and download_progress actions. It
 * hands each intent to a ProgressBroadcastTask posted to the main thread. Subclasses implement the
 * two callbacks and set a tracked file id, so only that file's broadcasts reach them. register and
 * unregister add it to and remove it from the application-wide LocalBroadcastManager.
 */
package com.talratix.soft.tdm.view.progress;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.talratix.soft.tdm.util.AppContext;
import com.talratix.soft.tdm.util.AppExecutors;
import com.talratix.soft.tdm.view.IProgressItem;

public abstract class UpdateProgressReceiver extends BroadcastReceiver {
    private static final String TAG = UpdateProgressReceiver.class.getName();
    /**
     * Shared by all instances and filled once in the static block below.
     */
    private static final IntentFilter statusFilter = new IntentFilter();

    static {
        statusFilter.addAction("download_status");
        statusFilter.addAction("download_progress");
    }

    /**
     * Starts at 0, which also matches intents lacking a dm_file_id extra because the task defaults
     * that extra to 0.
     */
    private long trackedFileId = 0L;

    /**
     * ProgressBroadcastTask passes the intent's "last_update" extra as lastUpdateTime.
     */
    public abstract void onProgressUpdate(long loaded, long max, long lastUpdateTime);

    /**
     * Receives every non-DOWNLOADING status, already mapped by DownloadStateMapper.
     */
    public abstract void onStateChanged(IProgressItem.ProgressState state);

    public UpdateProgressReceiver() {

    }

    public void register() {
        LocalBroadcastManager.getInstance(AppContext.getInstance().getAppContext())
                .registerReceiver(this, statusFilter);
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(AppContext.getInstance().getAppContext())
                .unregisterReceiver(this);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The task reads trackedFileId when it runs rather than when the broadcast arrives, so a
        // setTrackedFileId call made in between already applies to it.
        AppExecutors.postToMain(new ProgressBroadcastTask(this, intent));
    }

    protected boolean isTrackingFile(long id) {
        return trackedFileId == id;
    }

    public void setTrackedFileId(long trackedFileId) {
        this.trackedFileId = trackedFileId;
    }
}
