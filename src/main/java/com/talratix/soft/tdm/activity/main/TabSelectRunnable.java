/*
 * Chooses MainActivity's tab from the intent's explicit tab index or, if there is none, from
 * stored task counts.
 */
package com.talratix.soft.tdm.activity.main;

import android.content.Intent;

import com.talratix.soft.tdm.sdk.dm.store.DownloadTaskDao;

class TabSelectRunnable implements Runnable {

  final MainActivity activity;
  final Intent intent;

  TabSelectRunnable(MainActivity activity, Intent intent) {
    this.activity = activity;
    this.intent = intent;
  }

  @Override
  public void run() {
    long completedCount = DownloadTaskDao.getInstance().countCompletedTasks();
    long downloadingCount = DownloadTaskDao.getInstance().countActiveTasks();
    // An explicit KEY_SELECTED_TAB extra wins. Otherwise tab 1 (completed) is chosen only when
    // completed tasks exist and none are active: 3 completed and 0 active selects tab 1, while 3
    // and 2 leave the current tab.
    if (this.intent != null && this.intent.hasExtra("KEY_SELECTED_TAB")) {
      activity.tabLayout.getTabAt(this.intent.getIntExtra("KEY_SELECTED_TAB", 0)).select();
    } else if (completedCount > 0 && downloadingCount == 0) {
      activity.tabLayout.getTabAt(1).select();
    }
  }
}
