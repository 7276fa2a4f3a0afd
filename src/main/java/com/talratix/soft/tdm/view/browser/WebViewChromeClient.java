/*
 * Relays WebView chrome events to the TDWebView's BrowserWebListener: page progress, new titles
 * (reported as the current URL), custom full-screen views, file choosers and new-window requests.
 * Geolocation requests are answered through a confirmation dialog built with the web view's
 * context.
 */
package com.talratix.soft.tdm.view.browser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebViewChromeClient extends WebChromeClient {

  private final TDWebView webView;
  
  public WebViewChromeClient(TDWebView webView) {
    this.webView = webView;
  }
  
  @Override
  public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
    this.webView.getListener().openNewWindow(view, resultMsg);
    // The return value tells WebView whether the host will create the window. It is true only for
    // windows opened by a user gesture.
    return isUserGesture;
  }
  
  @Override
  public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
    super.onGeolocationPermissionsShowPrompt(origin, callback);
    new AlertDialog.Builder(this.webView.getContext())
        .setMessage(origin + " wants to use your location")
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Grants access for this request only; the last argument, false, means the choice is
            // not remembered.
            callback.invoke(origin, true, false);
          }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            callback.invoke(origin, false, false);
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Closing the dialog without pressing a button counts as a denial, so the page's
            // request always gets an answer.
            callback.invoke(origin, false, false);
          }
        })
        .show();
  }
  
  @Override
  public void onHideCustomView() {
    this.webView.getListener().isAdBlockEnabled();
    super.onHideCustomView();
  }
  
  @Override
  public void onProgressChanged(WebView view, int newProgress) {
    super.onProgressChanged(view, newProgress);
    this.webView.getListener().setProgress(newProgress);
  }
  
  @Override
  public void onReceivedTitle(WebView view, String title) {
    super.onReceivedTitle(view, title);
    // The title itself is not passed on; its arrival is used as the moment to refresh the shown
    // URL.
    this.webView.getListener().updateUrl(view.getUrl());
  }
  
  @Override
  public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
    this.webView.getListener().showCustomView(view, callback);
    super.onShowCustomView(view, callback);
  }
  
  @Override
  public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
    this.webView.getListener().showFileChooser(filePathCallback, fileChooserParams);
    // Returning true keeps the request open, so the listener has to call filePathCallback in the
    // end, passing null to cancel.
    return true;
  }
}
