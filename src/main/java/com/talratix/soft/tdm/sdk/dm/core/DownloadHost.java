package com.talratix.soft.tdm.sdk.dm.core;

/**
 * Used for passing the task monitor.
 */
public interface DownloadHost {
}
