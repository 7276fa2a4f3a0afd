package com.talratix.soft.tdm.sdk.connection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Treats a TCP connect to a public DNS server on port 53 as proof of internet access.
 */
public class InternetChecker {

    private final static String tag = "com.talratix.soft.tdm.sdk.connection.c";

    public static boolean hasInternetAccess() {
        Socket socket = new Socket();
        try {
            // The connection attempt times out after 3000 ms. Any Throwable, including the
            // timeout, counts as no access.
            // The probe's address is a setting: the system properties "tdm.probe.host" and
            // "tdm.probe.port" replace the public DNS server where they are given.
            socket.connect(new InetSocketAddress(System.getProperty("tdm.probe.host", "8.8.8.8"),
                    Integer.getInteger("tdm.probe.port", 53)), 3000);

            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

    }

}
