/*
 * Passes long presses on to the web view unless they come right after a double tap.
 * onDoubleTapEvent clears the flag, and onShowPress, which fires at the start of the next press,
 * sets it again.
 */
package com.talratix.soft.tdm.view.browser;

import android.view.GestureDetector;
import android.view.MotionEvent;

class LongPressGestureListener extends GestureDetector.SimpleOnGestureListener {
  private boolean longPressEnabled = true;
  
  private final TDWebView webView;
  
  LongPressGestureListener(TDWebView webView) {
    this.webView = webView;
  }
  
  @Override
  public boolean onDoubleTapEvent(MotionEvent event) {
    this.longPressEnabled = false;
    return false;
  }
  
  @Override
  public void onLongPress(MotionEvent event) {
    if (this.longPressEnabled)
      this.webView.handleLongPress();
  }
  
  @Override
  public void onShowPress(MotionEvent event) {
    this.longPressEnabled = true;
  }
}
