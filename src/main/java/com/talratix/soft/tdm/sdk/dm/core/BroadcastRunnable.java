/*
 * Carries one task Intent from DownloadManager's serial executor to a local broadcast.
 */
package com.talratix.soft.tdm.sdk.dm.core;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.talratix.soft.tdm.sdk.dm.DownloadService;

class BroadcastRunnable implements Runnable {
    final Intent intent;

    /**
     * Constructor.
     *
     * @param manager {@link DownloadManager}
     * @param intent  {@link Intent}
     */
    BroadcastRunnable(DownloadManager manager, Intent intent) {
        this.intent = intent;
    }

    @Override
    public void run() {
        // The context comes from the download service instance at the moment run executes, not
        // when the runnable is built.
        LocalBroadcastManager.getInstance(DownloadService.getInstance()).sendBroadcast(intent);
    }
}
