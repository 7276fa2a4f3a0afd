/*
 * Checked exception with no message; WaitForWiFiConnectionException extends it.
 */
package com.talratix.soft.tdm.sdk.connection;

public class ConnectionException extends Exception {
   
}
