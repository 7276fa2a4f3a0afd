/*
 * Takes messages whose data bundle holds a "url" string and asks the web view's listener to show
 * the link menu for it.
 */
package com.talratix.soft.tdm.view.browser;

import android.os.Handler;
import android.os.Message;

class UrlMessageHandler extends Handler {
  private final TDWebView webView;
  
  public UrlMessageHandler(TDWebView webView) {
    this.webView = webView;
  }
  
  @Override
  public void handleMessage(Message message) {
    super.handleMessage(message);
    this.webView.getListener().showLinkMenu(message.getData().getString("url"));
  }
}
