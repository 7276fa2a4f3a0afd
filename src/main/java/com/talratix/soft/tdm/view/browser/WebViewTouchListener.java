/*
 * Feeds every touch on the web view to its gesture detector and returns false, so the view still
 * handles the touch itself.
 */
package com.talratix.soft.tdm.view.browser;

import android.view.MotionEvent;
import android.view.View;

class WebViewTouchListener implements View.OnTouchListener {

  final TDWebView webView;
  
  WebViewTouchListener(TDWebView webView) {
    this.webView = webView;
  }
  
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    this.webView.gestureDetector.onTouchEvent(event);
    return false;
  }
}
