/*
 * Static helpers for the app's views, file sharing, notifications and download progress. The view
 * helpers switch visibility, enabled state and progress mode, and getFileUri picks a content URI
 * from Nougat on and a plain file URI before it. formatSpeed and formatRemainingTime both get an
 * average rate from bytesPerSecond, so they use the same formula for loaded bytes against a start
 * time. init makes the download notifier exist, and prepare creates the download folder from the
 * preferences. The class keeps no state of its own.
 */
package com.talratix.soft.tdm.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ProgressBar;

import com.talratix.soft.tdm.activity.settings.Preferences;
import com.talratix.soft.tdm.download.DownloadNotifier;
import com.talratix.soft.tdm.storage.CompatFileAccess;

import java.io.File;

/**
 * Small static helpers shared by the screens, the notifier and the download service.
 */
public class AppHelper {

    public static void showMessage(View view, int resId) {
        Snackbar.make(view, resId, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * GONE rather than INVISIBLE, so a hidden view also gives up its space in the layout.
     */
    public static void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Only delegates to setVisible, so both names behave the same.
     */
    public static void setViewVisible(View view, boolean visible) {
        setVisible(view, visible);
    }

    public static void setPlaceHolderVisibility(View placeHolder, boolean visible) {
        setVisible(placeHolder, visible);
    }

    public static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
    }

    /**
     * An image button draws its icon alike in both states, so a disabled one is also dimmed.
     */
    public static void setButtonEnabled(View button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.5f);
    }

    public static void setIndeterminate(ProgressBar progressBar, boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }

    /**
     * From Nougat a file:// URI may not leave the app, so the file is shared through the
     * FileProvider the manifest declares.
     */
    public static Uri getFileUri(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The application context from AppContext is used, not a caller's context, so the
            // method needs no Context argument.
            Context context = AppContext.getInstance().getAppContext();
            return FileProvider.getUriForFile(context, "com.talratix.soft.tdm.fileprovider", file);
        }
        // Before Nougat the plain file URI is returned unchanged.
        return Uri.fromFile(file);
    }

    /**
     * Channels exist from Oreo. Low importance, so the frequent progress updates make no sound.
     */
    public static void createNotificationChannel(Context context, String channelId, String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The same id may be passed again on each start, because the platform keeps one
            // channel per id.
            manager.createNotificationChannel(
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * The callers pass the task's last state change as the time: the speed is the bytes loaded
     * per second since then, e.g. 2 MB in 4 s gives "500 kB/s".
     */
    public static String formatSpeed(Context context, long loaded, long total, long since) {
        return Formatter.formatFileSize(context, bytesPerSecond(loaded, since)) + "/s";
    }

    /**
     * The bytes still to load at the speed of formatSpeed, as "MM:SS" or "H:MM:SS"; "--:--" while
     * no speed is known.
     */
    public static String formatRemainingTime(Context context, long loaded, long total, long since) {
        long speed = bytesPerSecond(loaded, since);
        if (speed <= 0) {
            return "--:--";
        }
        // Worked example: total 10,000,000 and loaded 2,000,000 after 4,000 ms gives 500,000 B/s,
        // and 8,000,000 / 500,000 = 16 s, shown as "00:16". Math.max turns loaded above total into
        // 0, shown as "00:00".
        return DateUtils.formatElapsedTime(Math.max(total - loaded, 0) / speed);
    }

    private static long bytesPerSecond(long loaded, long since) {
        long elapsed = System.currentTimeMillis() - since;
        // Integer arithmetic: 2,000,000 * 1000 / 4000 = 500,000. An elapsed time of 0 or less, as
        // in the same millisecond, gives 0 instead of dividing by zero, and formatRemainingTime
        // then shows "--:--".
        return elapsed > 0 ? loaded * 1000 / elapsed : 0;
    }

    /**
     * Called by the service as it starts: creating the notifier registers its receiver, so every
     * status broadcast from then on reaches the notification area.
     */
    public static void init(Context context) {
        DownloadNotifier.getInstance();
    }

    /**
     * Makes sure the download folder of the preferences exists before a download is handed over.
     */
    public static void prepare() {
        File folder = Preferences.getDownloadFolderFile();
        if (!FileUtils.exists(folder)) {
            CompatFileAccess.getInstance().mkdirs(folder);
        }
    }
}
