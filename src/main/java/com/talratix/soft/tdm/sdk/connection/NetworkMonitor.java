/*
 * Tracks the last seen network type and subtype in static atomics and asks the download service to
 * resume downloads whenever either changes. checkNetwork reads the active network, treats a
 * connected network whose probe socket fails as none, and passes the result to updateConnection;
 * scheduleCheck runs it on a background pool.
 */
package com.talratix.soft.tdm.sdk.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talratix.soft.tdm.util.AppContext;
import com.talratix.soft.tdm.util.ThreadPools;
import com.talratix.soft.tdm.sdk.dm.DownloadServiceConnector;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class NetworkMonitor {

    private static final String TAG = "com.talratix.soft.tdm.sdk.connection.b";
    // -2 means not checked yet, -3 means no usable connection
    private static final AtomicInteger lastType = new AtomicInteger(-2);
    private static final AtomicInteger lastSubtype = new AtomicInteger(-2);
    /**
     * Set while a check runs; a second caller that finds it set returns at once without checking.
     */
    private static final AtomicBoolean updating = new AtomicBoolean(false);

    public static boolean isConnected() {
        return lastType.get() != -3 && lastType.get() != -2;
    }

    public static void checkNetwork() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) AppContext.getInstance().getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (updating.compareAndSet(false, true)) {
            try {
                int type = -3;
                int subType = -3;
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    if (networkInfo.isConnected()) {
                        type = networkInfo.getType();
                        subType = networkInfo.getSubtype();
                        // The socket probe can block for up to 3 seconds, so checkNetwork belongs
                        // off the main thread.
                        if (!InternetChecker.hasInternetAccess()) {
                            type = -3;
                            subType = -3;
                        }
                    }
                }
                updateConnection(type, subType);
            } finally {
                updating.set(false);
            }
        }
    }

    public static void scheduleCheck() {
        ThreadPools.executeBackground(new CheckNetworkTask());
    }

    /**
     * Returns true only on a change: moving from type 1 (Wi-Fi) to -3 stores -3 and resumes
     * downloads, while a repeated -3 does nothing.
     */
    static boolean updateConnection(int type, int subType) {
        boolean isUpdated = false;
        if (lastType.get() != type || lastSubtype.get() != subType) {
            lastType.set(type);
            lastSubtype.set(subType);
            DownloadServiceConnector.getInstance().getService().resumeDownloads();
            isUpdated = true;
        }
        return isUpdated;
    }

}
