/*
 * Lazily created singleton that binds to DownloadService through the context held by AppContext.
 * It stores the service object once onServiceConnected delivers a DownloadBinder. Each accessor
 * that needs the service polls every 50 ms until that field is set, so callers block until binding
 * completes. Binding callbacks arrive on the main thread, so these calls must be made from another
 * thread. bindOrResume rebinds after a disconnect or, when already connected, resumes waiting
 * tasks.
 */
package com.talratix.soft.tdm.sdk.dm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.talratix.soft.tdm.sdk.dm.core.DownloadHost;
import com.talratix.soft.tdm.sdk.dm.core.DownloadManager;
import com.talratix.soft.tdm.sdk.dm.core.DownloadState;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;
import com.talratix.soft.tdm.util.AppContext;

public class DownloadServiceConnector {

    private static final String TAG = "com.talratix.soft.tdm.sdk.dm.b";

    private static DownloadServiceConnector instance;

    private final DownloadConnection connection;
    /**
     * Marked volatile so that the value written by the connection callback becomes visible to
     * threads polling it.
     */
    private volatile DownloadService service = null;

    private DownloadServiceConnector() {
        connection = new DownloadConnection();
        bindToService();
    }

    /**
     * Creates the connector on the first call, which also starts the bind.
     */
    public static DownloadServiceConnector getInstance() {
        if (instance == null) {
            synchronized (DownloadServiceConnector.class) {
                if (instance == null) {
                    instance = new DownloadServiceConnector();
                }
            }
        }
        return instance;
    }

    private void bindToService() {
        if (service == null) {
            Intent intent = new Intent(AppContext.getInstance().getAppContext(), DownloadService.class);
            AppContext.getInstance().getAppContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    public boolean stopTask(final long taskId) {
        boolean result = false;
        DownloadManager downloader = (DownloadManager) getDownloader();
        final DownloadTask task = downloader.getTask(taskId);
        // Returns true only when a known task is neither STOPPED nor completed; in every other
        // case nothing changes and false is returned.
        if (task != null && task.getDownloadState() != DownloadState.STOPPED && !task.isCompleted()) {
            downloader.setTaskState(task, DownloadState.STOPPED, null);
            result = true;
        }
        return result;
    }

    public DownloadService getService() {
        // An interrupt is swallowed and the loop keeps waiting, so there is no timeout.
        while (service == null) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ignored) {
            }
        }
        return service;
    }

    public void bindOrResume() {
        if (service == null) {
            bindToService();
        } else {
            ((DownloadManager) getDownloader()).resumeWaitingTasks();
        }
    }

    public DownloadTask getTask(long taskId) {
        DownloadTask task = ((DownloadManager) getDownloader()).getTask(taskId);
        // Hands out a copy rather than the manager's own task object; returns null when the id is
        // unknown.
        return task != null ? task.copy() : null;
    }

    public DownloadHost getDownloader() {
        while (service == null) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
        }
        while (service == null) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
        }
        // Returns whatever the service holds now, which is null after DownloadService.onDestroy.
        return service.getDownloader();
    }

    private class DownloadConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only the first binder of the expected type is taken; later calls while a service is
            // held change nothing.
            if (binder != null && service == null && (binder instanceof DownloadService.DownloadBinder)) {
                DownloadService.DownloadBinder downloadBinder = (DownloadService.DownloadBinder) binder;
                service = downloadBinder.getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the field makes the accessors block again and lets bindOrResume bind anew.
            service = null;
        }
    }
}
