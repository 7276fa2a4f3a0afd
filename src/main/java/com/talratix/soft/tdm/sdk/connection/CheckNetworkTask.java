/*
 * Runnable that performs NetworkMonitor.checkNetwork on whatever thread runs it.
 */
package com.talratix.soft.tdm.sdk.connection;

final class CheckNetworkTask implements Runnable {

    @Override
    public void run() {
        NetworkMonitor.checkNetwork();
    }

}
