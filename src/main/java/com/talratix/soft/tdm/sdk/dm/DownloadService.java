/*
 * Android service that owns the download host for the process. onCreate enters the foreground,
 * publishes itself through the static instance and creates a DownloadManager. On API 21 and later
 * it also registers a cellular/Wi-Fi internet callback that triggers NetworkMonitor.scheduleCheck.
 * Clients reach the service either through getInstance() or by binding and calling
 * DownloadBinder.getService(). onDestroy undoes these steps, marking every task PAUSED before
 * dropping the manager and the instance. Methods that cast getDownloader() need the service to be
 * between onCreate and onDestroy, because downloader is null otherwise.
 */
package com.talratix.soft.tdm.sdk.dm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.sdk.connection.NetworkMonitor;
import com.talratix.soft.tdm.sdk.dm.core.DownloadHost;
import com.talratix.soft.tdm.sdk.dm.core.DownloadManager;
import com.talratix.soft.tdm.sdk.dm.core.DownloadState;
import com.talratix.soft.tdm.sdk.dm.core.TaskStopListener;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTaskDao;
import com.talratix.soft.tdm.util.AppHelper;
import com.talratix.soft.tdm.util.AppContext;

public class DownloadService extends Service {

    private static final String TAG = DownloadService.class.getName();

    /**
     * Set in onCreate and cleared in onDestroy; the methods that cast it expect the concrete
     * DownloadManager type.
     */
    private DownloadHost downloader;

    private final IBinder binder = new DownloadBinder();
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance() returns null while no service
     * object exists.
     */
    private static DownloadService instance;
    /**
     * Kept so that onDestroy can unregister the exact object registered in onCreate.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    public static DownloadService getInstance() {
        return instance;
    }

    public void setTaskStopListener(TaskStopListener listener) {
        ((DownloadManager) getDownloader()).setListener(listener);
    }

    public DownloadHost getDownloader() {
        return downloader;
    }

    //检测网络状态
    public boolean isConnected() {
        return NetworkMonitor.isConnected();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, without
        // redelivering the start intent.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        String channelName = getString(R.string.default_notification_channel_name);
        String channelId = getString(R.string.default_notification_channel_id);

        // The channel is created before the notification that uses its id is posted.
        AppHelper.createNotificationChannel(this, channelId, channelName);

        startForeground(10012, new NotificationCompat.Builder(this, channelId).build());

        AppContext.getInstance().setAppContext(this);
        instance = this;
        AppHelper.init(this);
        downloader = new DownloadManager();
        // Callback registration needs API 21; older devices rely only on the scheduleCheck call
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            networkCallback = new NetworkChangeCallback(this);
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
        }
        // Runs on every API level, so a check happens at startup even if no network change is
        // reported.
        NetworkMonitor.scheduleCheck();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }

    @Override
    public void onDestroy() {
        // Passing false keeps the notification posted after the service leaves the foreground
        // state.
        stopForeground(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Uses the same version test as onCreate, so networkCallback here is the registered
            // object and not null.
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        ((DownloadManager) downloader).updateAllStatus(DownloadState.PAUSED);
        downloader = null;
        instance = null;
        super.onDestroy();
    }

    public void resumeDownloads() {
        // Without a connection, all tasks are set to WAIT_FOR_CONNECT instead of being resumed.
        if (!isConnected()) {
            ((DownloadManager) getDownloader()).updateAllStatus(DownloadState.WAIT_FOR_CONNECT);
            return;
        }
        ((DownloadManager) getDownloader()).resumeWaitingTasks();
    }

    public boolean hasActiveTasks() {
        // Queries the task store directly, so it does not depend on the downloader being set.
        return DownloadTaskDao.getInstance().countActiveTasks() > 0;
    }

    /**
     * Returned from onBind; DownloadServiceConnector casts the binder to this type to get the
     * service object in the same process.
     */
    public class DownloadBinder extends Binder {

        public DownloadService getService() {
            return DownloadService.this;
        }
    }
}
