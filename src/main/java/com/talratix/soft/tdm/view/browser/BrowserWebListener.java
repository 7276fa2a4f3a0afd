/*
 * Callbacks a hosting screen implements so the browser web view can report page progress, URL
 * changes, full-screen views, file chooser and new-window requests, and link long-presses.
 */
package com.talratix.soft.tdm.view.browser;

import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public interface BrowserWebListener {

  void setProgress(int progress);
  
  void showCustomView(View view, WebChromeClient.CustomViewCallback callback);
  
  void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
  
  void openNewWindow(WebView webView, Message resultMsg);
  
  void updateUrl(String url);
  
  boolean isAdBlockEnabled();
  
  void showLinkMenu(String url);
}
