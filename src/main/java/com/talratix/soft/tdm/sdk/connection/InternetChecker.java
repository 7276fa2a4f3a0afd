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
            socket.connect(new InetSocketAddress("8.8.8.8", 53), 3000);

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
