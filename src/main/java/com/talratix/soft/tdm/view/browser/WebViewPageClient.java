/*
 * Bridges the web engine's page callbacks to TDWebView. Each start and finish first updates the
 * view's load flag and then sends the URL to the listener, and each resource request is checked
 * against the ad blocker.
 */
package com.talratix.soft.tdm.view.browser;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;

/**
 * Keeps TDWebView's load state, reports the page URL to its listener and answers requests to
 * blocked hosts with an empty response.
 */
class WebViewPageClient extends WebViewClient {

  private final TDWebView webView;

  WebViewPageClient(TDWebView webView) {
    this.webView = webView;
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    super.onPageStarted(view, url, favicon);
    webView.setLoadFinished(false);
    // The listener is called without a null check, so it must be set before the first page starts
    // loading.
    webView.getListener().updateUrl(url);
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    // The flag is set before the listener runs, so the listener already sees isLoadFinished as
    // true.
    webView.setLoadFinished(true);
    webView.getListener().updateUrl(url);
  }

  /**
   * The platform's request-based variant calls this one, so it covers every API level.
   */
  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    if (webView.isBlocked(url)) {
      // The blocked request never reaches the network, and the empty stream reads -1 at once.
      return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
    }
    // The default answer lets the engine load the resource itself.
    return super.shouldInterceptRequest(view, url);
  }
}
