/*
 * Network callback that asks NetworkMonitor to schedule a connectivity check each time a network
 * matching the registered request becomes available.
 */
package com.talratix.soft.tdm.sdk.dm;

import android.net.ConnectivityManager;
import android.net.Network;

import com.talratix.soft.tdm.sdk.connection.NetworkMonitor;

class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {

    NetworkChangeCallback(DownloadService downloadService) {
    }

    @Override
    public void onAvailable(final Network network) {
        NetworkMonitor.scheduleCheck();
    }
}
