/*
 * Shows the bundled privacy policy HTML asset in a TDWebView below a toolbar whose navigation
 * button finishes the activity. The back key leaves only when the web view reports its first page.
 * The web view is paused and resumed along with the activity.
 */
package com.talratix.soft.tdm.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.activity.browser.NoopBrowserListener;
import com.talratix.soft.tdm.view.browser.TDWebView;

/**
 * Activity that displays the privacy and policy information.
 */
public class PrivacyAndPolicyActivity extends BaseActivity
{
  private TDWebView webView;

  @Override
  public void onBackPressed ()
  {
    // On any later page the press is consumed and the activity stays open.
    if (webView.isFirstPage ())
    {
      super.onBackPressed ();
    }
  }

  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    super.onCreate (savedInstanceState);
    setContentView (R.layout.activity_privacy_policy);

    Toolbar toolbar = findViewById (R.id.toolbar);
    setSupportActionBar (toolbar);
    toolbar.setNavigationOnClickListener (new PrivacyBackClickListener (this));
    webView = findViewById (R.id.web_view);
    webView.setListener (new NoopBrowserListener ());
    webView.loadUrl ("file:///android_asset/privacy_policy.html");
  }

  @Override
  protected void onPause ()
  {
    // The web view pauses before the activity does and resumes after it.
    webView.onPause ();
    super.onPause ();
  }

  @Override
  protected void onResume ()
  {
    super.onResume ();
    webView.onResume ();
  }
}
