/*
 * Two-valued connection setting with constants ALL and WIFI_ONLY.
 */
package com.talratix.soft.tdm.sdk.connection;

public enum LoadConnectionType {
    ALL, WIFI_ONLY
}
