/*
 * Click handler for MainActivity's floating button that logs the click and opens task creation
 * with an empty URL and request code 1, which MainActivity.onActivityResult handles.
 */
package com.talratix.soft.tdm.activity.main;

import android.view.View;

import com.talratix.soft.tdm.utils.DownloadUtils;

class DownloadClickListener implements View.OnClickListener {

  final MainActivity activity;

  DownloadClickListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    DownloadUtils.logCustomEvent("EVENT_CLICK_DOWNLOAD");
    MainNavigator.startCreateTask(activity, "", 1);
  }
}
