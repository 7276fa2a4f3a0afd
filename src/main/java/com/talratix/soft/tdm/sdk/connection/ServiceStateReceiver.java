/*
 * On any broadcast, hands work to a background executor that calls DownloadServiceConnector's
 * getService, keeping onReceive short.
 */
package com.talratix.soft.tdm.sdk.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talratix.soft.tdm.util.AppExecutors;

public class ServiceStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppExecutors.executeBackground(new ServiceStateTask(this));
    }

}
