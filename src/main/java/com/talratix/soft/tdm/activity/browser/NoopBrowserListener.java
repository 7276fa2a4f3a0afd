/*
 * BrowserWebListener whose methods all do nothing. isAdBlockEnabled reports false, so it can stand
 * in wherever a listener is needed but no screen must react.
 */
package com.talratix.soft.tdm.activity.browser;

import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.talratix.soft.tdm.view.browser.BrowserWebListener;

public class NoopBrowserListener implements BrowserWebListener {

    @Override
    public boolean isAdBlockEnabled() {
        // Reports ad blocking as off, the same as BrowserCallback.
        return false;
    }

    @Override
    public void openNewWindow(WebView view, Message resultMsg) {}

    @Override
    public void setProgress(int progress) {}

    @Override
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {}

    @Override
    public void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {}

    @Override
    public void showLinkMenu(String url) {}

    @Override
    public void updateUrl(String url) {}
}
