/*
 * WebView download hook. It works out a file name from the URL, the Content-Disposition header and
 * the MIME type, then asks WebBrowser to confirm the download.
 */
package com.talratix.soft.tdm.activity.browser;

import android.webkit.DownloadListener;

import com.talratix.soft.tdm.utils.DownloadUtils;

class DownloadStartListener implements DownloadListener {

    final WebBrowser browser;

    DownloadStartListener(WebBrowser browser){
        this.browser = browser;
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
            String contentDisposition, String mimetype, long contentLength){
        String fileName = DownloadUtils.getFileName(url,
                contentDisposition, mimetype);
        browser.showDownloadDialog(url, fileName);
    }
}
