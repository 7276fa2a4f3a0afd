/*
 * Receives each local download_status or download_progress broadcast and forwards it to its
 * notifier, which hands it to a background task; onReceive does no other work.
 */
package com.talratix.soft.tdm.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//  Receiver for events concerning the download progress.

class DownloadStatusReceiver
  extends
    BroadcastReceiver
{
  final DownloadNotifier notifier;

  DownloadStatusReceiver (DownloadNotifier notifier)
  {
    this.notifier = notifier;
  }

  @Override
  public void onReceive (Context context, Intent intent)
  {
    this.notifier.handleIntent (intent);
  }
}
