package com.talratix.soft.tdm.download;

/*
  Monitor used to guard the creation of the DownloadNotifier instance.
*/
public class DownloadLock
{
    /**
     * Never instantiated; only the class object serves as the lock monitor.
     */
    private DownloadLock()
    {
    }
}
