package com.talratix.soft.tdm.activity.main;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.talratix.soft.tdm.activity.settings.Preferences;
import com.talratix.soft.tdm.activity.task.CreateTaskActivity;
import com.talratix.soft.tdm.util.AppHelper;
import com.talratix.soft.tdm.utils.DownloadUtils;
import com.talratix.soft.tdm.models.DownloadInfo;
import com.talratix.soft.tdm.sdk.dm.DownloadServiceConnector;
import com.talratix.soft.tdm.sdk.dm.core.DownloadManager;

/**
 * Helper for MainActivity navigations
 */
public class MainNavigator {

  public static void openVideoTutorial(Context context) {
    try {
      // NEW_TASK lets a non-activity Context start the viewer; with no app to handle the link, the
      // click does nothing.
      Intent youtubeIntent = new Intent(Intent.ACTION_VIEW)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      youtubeIntent.setData(Uri.parse("https://youtu.be/QIwXh2Lsz6k"));
      context.startActivity(youtubeIntent);
    } catch (ActivityNotFoundException e) {
      // do nothing
    }
  }

  public static void startCreateTask(AppCompatActivity activity, String url, int requestCode) {
    activity.startActivityForResult(CreateTaskActivity.createIntent(activity, url), requestCode);
  }

  public static void startDownload(Context context, DownloadInfo file) {
    DownloadUtils.logCustomEvent("EVENT_CLICK_START_DOWNLOAD");
    Uri uri = Uri.parse(file.getUrl());
    String site = uri.getScheme() + "://" + uri.getHost();
    Bundle bundle = new Bundle();
    bundle.putString("url", site);
    AppHelper.prepare();
    ((DownloadManager) DownloadServiceConnector.getInstance()
        .getDownloader())
        .startDownload(file.getUrl(), file.getFileName(), Preferences.getDownloadFolderFile().getPath(), file.getContentLength());
    // The ad check comes only after the download has been handed off.
    DownloadUtils.maybeShowAd(context);
  }
}
