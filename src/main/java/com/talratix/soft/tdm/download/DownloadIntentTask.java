/*
 * Background job that turns one download broadcast into a notification update for the download id
 * in its dm_file_id extra. It does nothing when notifications are turned off in Preferences.
 */
package com.talratix.soft.tdm.download;

import android.content.Intent;

import com.talratix.soft.tdm.activity.settings.Preferences;

class DownloadIntentTask
  implements
    Runnable
{
  final Intent intent;
  final DownloadNotifier owner;

  DownloadIntentTask (DownloadNotifier owner, Intent intent)
  {
    this.owner = owner;
    this.intent = intent;
  }

  @Override
  public void run ()
  {
    if (!Preferences.isShowNotifications ())
    {
      return;
    }

    // A missing extra yields 0, which is still passed on as a download id.
    long downloadId = intent.getLongExtra ("dm_file_id", 0L);
    switch (intent.getAction ())
    {
      // Status changes are never throttled; only progress broadcasts are.
      case "download_status":
        owner.updateNotification (downloadId);
        break;
      case "download_progress":
        // Throttle progress updates to at most one per second
        if (System.currentTimeMillis () - owner.lastProgressTime > 1000)
        {
          owner.updateNotification (downloadId);
          owner.lastProgressTime = System.currentTimeMillis ();
        }
        break;
    }
  }
}
