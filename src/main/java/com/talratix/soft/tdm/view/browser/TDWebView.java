/*
 * A WebView that wires itself up on construction with a long-press gesture detector, a chrome
 * client, a page client, an ad blocker and JavaScript. WebViewPageClient flips loadFinished as
 * pages start and finish, reports URLs to the listener and asks isBlocked for every request. A
 * long press on a link goes from handleLongPress to requestFocusNodeHref, whose reply arrives at
 * urlHandler. release must be the last call made on the view.
 */
package com.talratix.soft.tdm.view.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import com.talratix.soft.tdm.util.AppContext;

/**
 * The app's WebView: forwards page events to a BrowserWebListener, shows a link menu on a long
 * press and, while ad blocking is on, answers requests to listed hosts with an empty response.
 */
public class TDWebView extends WebView {

  /**
   * Fed every touch by WebViewTouchListener; its LongPressGestureListener calls handleLongPress.
   */
  GestureDetector gestureDetector;

  /**
   * Created with the field, before any constructor body, so the handler exists before the first
   * touch can reach handleLongPress.
   */
  private final UrlMessageHandler urlHandler = new UrlMessageHandler(this);

  private AdBlocker adBlocker;

  private BrowserWebListener listener;

  /**
   * Starts true, so before any page has started the view counts as finished; the page client sets
   * false on start and true on finish.
   */
  private boolean loadFinished = true;

  public TDWebView(Context context) {
    super(context);
    init(context);
  }

  public TDWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(Context context) {
    // Created before the clients are set, because every intercepted request reaches adBlocker
    // through isBlocked.
    adBlocker = new AdBlocker(context);
    gestureDetector = new GestureDetector(context, new LongPressGestureListener(this));
    setOnTouchListener(new WebViewTouchListener(this));
    setWebChromeClient(new WebViewChromeClient(this));
    setWebViewClient(new WebViewPageClient(this));
    getSettings().setJavaScriptEnabled(true);
  }

  public BrowserWebListener getListener() {
    return listener;
  }

  public void setListener(BrowserWebListener listener) {
    this.listener = listener;
  }

  public void setBrowserListener(BrowserWebListener listener) {
    setListener(listener);
  }

  /**
   * True when there is no earlier page in this view's history.
   */
  public boolean isFirstPage() {
    return !canGoBack();
  }

  /**
   * Goes one page back when it can and then returns false; returns true when the caller should
   * handle the press itself.
   */
  public boolean handleBackPressed() {
    if (canGoBack()) {
      goBack();
      return false;
    }
    return true;
  }

  public boolean isLoadFinished() {
    return loadFinished;
  }

  void setLoadFinished(boolean loadFinished) {
    this.loadFinished = loadFinished;
  }

  public boolean isAdBlockEnabled() {
    return adBlocker.isAdBlockEnabled();
  }

  /**
   * Flips the stored "ad_block" setting; pages loaded from now on follow it.
   */
  public void toggleAdBlock() {
    AppContext.getInstance().getPreferences().edit()
        .putBoolean("ad_block", !isAdBlockEnabled())
        .apply();
  }

  boolean isBlocked(String url) {
    // The enabled check comes first, so while blocking is off no host is looked up at all.
    return isAdBlockEnabled() && adBlocker.isBlockedHost(url);
  }

  /**
   * On a link, asks the page for its address; UrlMessageHandler then opens the link menu.
   */
  void handleLongPress() {
    HitTestResult result = getHitTestResult();
    if (result == null) {
      return;
    }
    int type = result.getType();
    // Every other hit type, such as text or an image without a link, opens nothing.
    if (type == HitTestResult.SRC_ANCHOR_TYPE || type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
      requestFocusNodeHref(urlHandler.obtainMessage());
    }
  }

  /**
   * Stops the page, drops pending link messages, detaches the view and destroys it. The view must
   * not be used afterwards.
   */
  public void release() {
    stopLoading();
    // A null token removes every pending message, so a late href reply cannot open a menu for a
    // destroyed view.
    urlHandler.removeCallbacksAndMessages(null);
    ViewParent parent = getParent();
    // The view is detached before destroy, as WebView.destroy expects a view that is no longer in
    // a hierarchy.
    if (parent instanceof ViewGroup) {
      ((ViewGroup) parent).removeView(this);
    }
    destroy();
  }
}
