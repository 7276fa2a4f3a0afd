/*
 * Background job that only calls DownloadServiceConnector.getService and discards the result; the
 * receiver passed in is not kept.
 */
package com.talratix.soft.tdm.sdk.connection;

import com.talratix.soft.tdm.sdk.dm.DownloadServiceConnector;

class ServiceStateTask implements Runnable {

    ServiceStateTask(ServiceStateReceiver receiver) {
    }

    @Override
    public void run() {
        DownloadServiceConnector serviceConnector = DownloadServiceConnector.getInstance();
        serviceConnector.getService();
    }

}
