/*
 * Click handler that logs a browser-open event and then launches the WebBrowser screen from the
 * MainActivity it was given; MainActivity attaches it to its browser button.
 */
package com.talratix.soft.tdm.activity.main;

import android.content.Intent;
import android.view.View;

import com.talratix.soft.tdm.activity.browser.WebBrowser;
import com.talratix.soft.tdm.utils.DownloadUtils;

class BrowserClickListener implements View.OnClickListener {

  final MainActivity activity;

  BrowserClickListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    DownloadUtils.logCustomEvent("EVENT_OPEN_BROWSER");
    Intent intent = new Intent(activity, WebBrowser.class);
    activity.startActivity(intent);
  }
}
