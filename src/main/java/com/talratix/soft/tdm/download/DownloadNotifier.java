/*
 * Keeps one system notification per download in step with the download service's task state. The
 * constructor registers a DownloadStatusReceiver for local download_status and download_progress
 * broadcasts. Each broadcast goes through handleIntent to a background DownloadIntentTask, which
 * calls updateNotification. That method reads the task, reuses or creates the builder for the
 * download's notification id, and then shows or cancels the notification. Two static maps are
 * shared by every instance: download id to notification id, and notification id to builder.
 */
package com.talratix.soft.tdm.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.activity.main.MainActivity;
import com.talratix.soft.tdm.util.AppHelper;
import com.talratix.soft.tdm.sdk.dm.DownloadServiceConnector;
import com.talratix.soft.tdm.sdk.dm.core.task.TaskError;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;
import com.talratix.soft.tdm.util.AppContext;
import com.talratix.soft.tdm.util.AppExecutors;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/*
 * This class is responsible for displaying the download notifications in the
 * notification center.
 */
public class DownloadNotifier
{

  private static final String TAG = "com.talratix.soft.tdm.a.d";
  /**
   * Entries are added by getNotificationId and are only removed when finalize clears the map, so a
   * finished download keeps its id and new ids keep rising.
   */
  private static final Map <Long, Integer> downloadToNotificationId = new ConcurrentHashMap <> ();
  /**
   * One builder per notification id, reused across progress updates and dropped when the download
   * is canceled, fails, completes or is removed.
   */
  private static final Map <Integer, NotificationCompat.Builder> notificationBuilders = new ConcurrentHashMap <> ();
  /**
   * Created lazily by getInstance under the DownloadLock class monitor.
   */
  private static DownloadNotifier instance;

  /**
   * Registered with LocalBroadcastManager in the constructor and unregistered in finalize.
   */
  private final BroadcastReceiver receiver;

  /**
   * Time in milliseconds of the last progress update shown; DownloadIntentTask reads and writes it
   * to throttle download_progress broadcasts. It starts at 0, so the first progress update passes.
   */
  long lastProgressTime;

  private DownloadNotifier ()
  {
    // The receiver holds this notifier and forwards every broadcast to handleIntent.
    receiver = new DownloadStatusReceiver (this);
    Context context = AppContext.getInstance ().getAppContext ();

    IntentFilter filter = new IntentFilter ();
    filter.addAction ("download_status");
    filter.addAction ("download_progress");
    // Only local broadcasts within this app with one of these two actions reach the receiver.
    LocalBroadcastManager.getInstance (context).registerReceiver (receiver, filter);
  }

  /**
   * The first null check avoids taking the lock once the instance exists. The second stops two
   * threads that both saw null from creating two notifiers, and with them two registered
   * receivers.
   */
  public static DownloadNotifier getInstance ()
  {
    if (instance == null)
    {
      synchronized (DownloadLock.class)
      {
        if (instance == null)
        {
          instance = new DownloadNotifier ();
        }
      }
    }

    return instance;
  }

  /**
   * Cancels every notification the app has posted, not only download ones, and leaves both maps as
   * they are, so later updates reuse the cached builders and ids.
   */
  public void cancelAll ()
  {
    final Context context = AppContext.getInstance ().getAppContext ();
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from (context);
    notificationManager.cancelAll ();
  }

  public void cancelNotification (long downloadId)
  {
    // A download with no id yet gets a new one here, so cancelling an unknown download uses up an
    // id and removes nothing.
    int notificationId = getNotificationId (downloadId);
    Context context = AppContext.getInstance ().getAppContext ();
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from (context);
    notificationManager.cancel (notificationId);
  }

  /**
   * Shows the notification for the task's current state. Canceled, error, completed and removed
   * drop the builder afterwards, so a later update starts a fresh builder; the download keeps its
   * notification id, so cancelNotification still finds a finished download's notification.
   * Updates run one at a time, so one that read an older state cannot be shown after a newer one.
   */
  final synchronized void updateNotification (long downloadId)
  {
    // Only the id comes from the broadcast; the task state is read fresh on each call.
    DownloadTask task = DownloadServiceConnector.getInstance ().getTask (downloadId);

    // Set the default builder values
    NotificationCompat.Builder builder = getOrCreateBuilder (getNotificationId (task.getId ()), task.getId ());
    switch (task.getDownloadState ())
    {
      case STOPPED:
      case ERROR:
        // This is the default for an ERROR that matches nothing below; STOPPED always ends as
        // download_canceled.
        String failedMessage = AppContext.getInstance ().getString (R.string.download_unsuccessful);
        switch (task.getDownloadState ())
        {
          case STOPPED:
            failedMessage = AppContext.getInstance ().getString (R.string.download_canceled);
            break;
          case ERROR:
            TaskError taskError = task.getErrorInfo ();
            try
            {
              // An InterruptedException or any subclass counts as a cancel; this break leaves the
              // inner switch and skips the error message.
              if (taskError != null && InterruptedException.class.isAssignableFrom (taskError.getExceptionClass ()))
              {
                failedMessage = AppContext.getInstance ().getString (R.string.download_canceled);
                break;
              }
            }
            catch (ClassNotFoundException e)
            {
              // The class of the error is unknown; fall back to its message
              e.getMessage ();
            }
            // Example: an error with message "Disk full" replaces the default text, while a null
            // error or an empty message keeps download_unsuccessful.
            if (taskError != null && !TextUtils.isEmpty (taskError.getMessage ()))
            {
              failedMessage = taskError.getMessage ();
            }
            break;
        }
        // setProgress(0, 0, false) removes the bar. Of the two setAutoCancel calls the later true
        // takes effect, so a tap dismisses the notification, and since it is not ongoing it can be
        // swiped away.
        builder.setContentText (failedMessage)
               .setSmallIcon (android.R.drawable.stat_sys_warning)
               .setProgress (0, 0, false)
               .setAutoCancel (false)
               .setOngoing (false)
               .setAutoCancel (true)
               .setContentTitle (task.getName ());
        // It is shown before removeMapping, which drops only the builder, so the notification id
        // stays reserved for this download.
        showNotification (builder.build (), getNotificationId (task.getId ()));
        removeMapping (task.getId ());
        break;
      case WAIT_FOR_CONNECT:
        // Max 0 with indeterminate true gives an animated bar with no value while waiting.
        builder.setContentTitle (task.getName ())
               .setSmallIcon (android.R.drawable.stat_sys_download)
               .setAutoCancel (true)
               .setOngoing (false)
               .setProgress (0, 0, true);
        builder.setContentText (AppContext.getInstance ().getString (R.string.waiting_for_connection));
        showNotification (builder.build (), getNotificationId (task.getId ()));
        break;
      case DOWNLOADING:
      case DOWNLOAD_FINISHED:
        // Show the progress of a running download
        int progress = task.getSize () > 0 ? Math.round (task.getLoadedSize () * 100 / task.getSize ()) : 0;
        // The progress above is computed in long arithmetic before rounding: 250 of 1000 bytes
        // gives 25, and a size of 0 or less gives 0 instead of dividing by zero. Ongoing keeps the
        // notification from being swiped away while the download runs.
        builder.setContentTitle (task.getName ())
               .setSmallIcon (android.R.drawable.stat_sys_download)
               .setAutoCancel (false)
               .setOngoing (true)
               .setProgress (100, progress, false);
        long downloaded = task.getLoadedSize ();
        long total = task.getSize ();
        Context context = AppContext.getInstance ().getAppContext ();
        String downloadedText = Formatter.formatFileSize (context, downloaded);
        String totalText = Formatter.formatFileSize (context, total);
        // This gives the same whole percent as the bar, for example 512 of 2048 gives "25%"; a
        // total of 0 shows "0%".
        String percentage = total > 0 ? String.valueOf (downloaded * 100 / total) + "%" : "0%";
        // The four format arguments are the downloaded size, the total size, the remaining time
        // that AppHelper derives from the task's last update time, and the percentage text.
        builder.setContentText (context.getString (R.string.download_status_size, downloadedText, totalText, AppHelper.formatRemainingTime (context, downloaded, total, task.getLastUpdatedTime ()), percentage));
        showNotification (builder.build (), getNotificationId (task.getId ()));
        break;
      case COMPLETED:
        // Tapping opens MainActivity with tab 1 through a fresh PendingIntent that replaces the
        // builder's default tab-0 intent.
        builder.setContentText (AppContext.getInstance ().getString (R.string.download_complete))
               .setSmallIcon (android.R.drawable.stat_sys_download_done)
               .setProgress (0, 0, false)
               .setShowWhen (true)
               .setAutoCancel (true)
               .setContentIntent (createContentPendingIntent (1))
               .setOngoing (false);
        builder.setContentTitle (task.getName ());
        showNotification (builder.build (), getNotificationId (task.getId ()));
        // The builder is dropped after showing, as in the failure case.
        removeMapping (task.getId ());
        break;
      case NONE:
        // Remove the download notification and its mapping
        cancelNotificationById (getNotificationId (task.getId ()));
        removeMapping (task.getId ());
        break;
    }
  }

  /**
   * Clears both static maps, which also empties them for any notifier created later, then
   * unregisters the receiver when a context is available.
   */
  @Override
  protected void finalize () throws Throwable
  {
    if (notificationBuilders != null)
    {
      notificationBuilders.clear ();
    }
    if (downloadToNotificationId != null)
    {
      downloadToNotificationId.clear ();
    }
    Context context = AppContext.getInstance ().getAppContext ();
    if (receiver != null && context != null)
    {
      LocalBroadcastManager.getInstance (context).unregisterReceiver (receiver);
    }
    super.finalize ();
  }

  /**
   * Drops only the builder and keeps the download-to-id entry. Each caller has just obtained the
   * id through getNotificationId, so the entry exists.
   */
  private void removeMapping (long downloadId)
  {
    int notificationId = downloadToNotificationId.get (downloadId);
    notificationBuilders.remove (notificationId);
  }

  /**
   * tabId goes into the KEY_SELECTED_TAB extra: 0 for the builder's default intent, 1 for a
   * completed download.
   */
  private PendingIntent createContentPendingIntent (int tabId)
  {
    Context context = AppContext.getInstance ().getAppContext ();
    Intent intent = new Intent (context, MainActivity.class);
    intent.putExtra ("KEY_SELECTED_TAB", tabId);
    // A random request code below 543254 keeps PendingIntents apart. Equal codes would share one
    // PendingIntent, and FLAG_UPDATE_CURRENT would then overwrite its tab extra.
    return PendingIntent.getActivity (context, new Random ().nextInt (543254), intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  // This method is called when a download status broadcast is received.
  void handleIntent (Intent intent)
  {
    // onReceive returns at once and the notification work runs on the background executor.
    AppExecutors.executeBackground (new DownloadIntentTask (this, intent));
  }

  private void showNotification (Notification notification, int notificationId)
  {
    Context context = AppContext.getInstance ().getAppContext ();
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from (context);
    notificationManager.notify (notificationId, notification);
  }

  /**
   * The next id is the largest assigned id plus one, starting at 1: with ids 1 and 2 in use, a new
   * download gets 3. Ids are not reused even after their builders are dropped.
   */
  private int getNotificationId (long downloadId)
  {
    if (!downloadToNotificationId.containsKey (downloadId))
    {
      int notificationId;
      Collection <Integer> values = downloadToNotificationId.values ();
      if (!values.isEmpty ())
      {
        notificationId = Collections.max (values);
      }
      else
      {
        notificationId = 0;
      }
      notificationId++;
      downloadToNotificationId.put (downloadId, notificationId);
    }

    return downloadToNotificationId.get (downloadId);
  }

  private void cancelNotificationById (int notificationId)
  {
    Context context = AppContext.getInstance ().getAppContext ();
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from (context);
    notificationManager.cancel (notificationId);
  }

  private NotificationCompat.Builder getOrCreateBuilder (int notificationId, long downloadId)
  {
    // Builders are keyed by notification id. When none exists, the id is looked up again from the
    // download id, which gives the same value as the caller's argument.
    if (!notificationBuilders.containsKey (notificationId))
    {
      notificationId = getNotificationId (downloadId);

      Context context = AppContext.getInstance ().getAppContext ();
      String channelId = context.getString (R.string.default_notification_channel_id);
      String channelName = context.getString (R.string.default_notification_channel_name);
      // The channel is set up before the builder that names it, each time a new builder is made.
      AppHelper.createNotificationChannel (context, channelId, channelName);
      NotificationCompat.Builder builder = new NotificationCompat.Builder (context, channelId);
      // The default tap target is tab 0; a COMPLETED download replaces it with tab 1.
      builder.setContentIntent (createContentPendingIntent (0));
      // All download notifications share one group; none is its summary, so each stays shown.
      builder.setGroupSummary (false);
      builder.setGroup ("downloading");
      notificationBuilders.put (notificationId, builder);
    }

    return notificationBuilders.get (notificationId);
  }
}
