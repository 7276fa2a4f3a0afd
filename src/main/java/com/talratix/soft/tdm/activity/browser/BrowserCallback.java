/*
 * Receives the web view's events for WebBrowser and mirrors them into its progress bar, URL field,
 * title and options menu. It also opens the long-press link menu, whose choices go to a
 * LinkActionListener. Ad blocking is reported as off, and new windows, custom views and file
 * choosers are ignored.
 */
package com.talratix.soft.tdm.activity.browser;

import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.talratix.soft.tdm.view.browser.BrowserWebListener;
import com.talratix.soft.tdm.view.browser.LinkMenuDialog;

class BrowserCallback implements BrowserWebListener {

    final WebBrowser browser;

    BrowserCallback(WebBrowser context){
        browser = context;
    }

    @Override
    public boolean isAdBlockEnabled(){
        return false;
    }

    @Override
    public void openNewWindow(WebView view, Message resultMsg) {}

    @Override
    public void setProgress(int progress) {
        // Both branches invalidate the options menu, so onPrepareOptionsMenu can switch the
        // refresh item between its stop and reload icons. The bar stays visible below 100 and is
        // hidden at 100 or more.
        browser.progressBar.setProgress(progress);
        if (progress < 100) {
            browser.supportInvalidateOptionsMenu();
            browser.progressBar.setVisibility(View.VISIBLE);
        } else {
            browser.supportInvalidateOptionsMenu();
            browser.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {}

    @Override
    public void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {}

    @Override
    public void showLinkMenu(String url){
        // The dialog is bound to the activity, and each menu opens with its own listener that
        // holds the long-pressed URL.
        LinkMenuDialog dialog = new LinkMenuDialog(browser);
        dialog.setListener(new LinkActionListener(this, url));
        dialog.show();
    }

    @Override
    public void updateUrl(String url) {
        // A null URL empties the field.
        if (url != null) {
            browser.searchField.setText(url);
        } else {
            browser.searchField.setText(null);
        }
        // The title is refreshed here, and the field loses focus so that UrlFocusListener shows
        // the title again.
        browser.titleView.setText(browser.webView.getTitle());
        browser.searchField.clearFocus();
    }
}
