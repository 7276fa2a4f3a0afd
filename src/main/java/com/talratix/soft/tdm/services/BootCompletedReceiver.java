/*
 * Receiver that calls bindOrResume on the DownloadServiceConnector singleton for every broadcast
 * it gets; the intent's action is never checked.
 */
package com.talratix.soft.tdm.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talratix.soft.tdm.sdk.dm.DownloadServiceConnector;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadServiceConnector.getInstance().bindOrResume();
    }
}
