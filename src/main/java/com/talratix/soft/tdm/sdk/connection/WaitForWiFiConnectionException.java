/*
 * ConnectionException subtype with no extra state, catchable on its own.
 */
package com.talratix.soft.tdm.sdk.connection;

public class WaitForWiFiConnectionException extends ConnectionException {
    
}
