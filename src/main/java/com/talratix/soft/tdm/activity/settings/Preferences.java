/*
 * Static getters and setters over the shared preferences that AppContext supplies, with one key
 * per setting. Each getter returns its own default when the key is absent. Each setter writes with
 * apply, so a read right after a write in the same process already sees the new value.
 */
package com.talratix.soft.tdm.activity.settings;

import android.content.SharedPreferences;
import android.os.Environment;

import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.util.AppContext;

import java.io.File;

/**
 * The user's settings, kept in the app's default shared preferences.
 */
public class Preferences {

    /**
     * Always returns the same style; no stored theme setting is read.
     */
    public static int getTheme() {
        return R.style.AppTheme;
    }

    /**
     * Defaults to the Download folder of the primary external storage, the volume the file
     * provider and FileUtils.getStorageRoot count as primary.
     */
    public static File getDownloadFolderFile() {
        String defaultFolder = new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        // A stored path is returned as it is, with no check that it exists or can be written.
        return new File(getPreferences().getString("download_folder", defaultFolder));
    }

    public static void setDownloadFolder(String path) {
        getPreferences().edit().putString("download_folder", path).apply();
    }

    public static boolean isConfirmRemoveDownloading() {
        return getPreferences().getBoolean("confirm_remove_downloading", true);
    }

    public static void setConfirmRemoveDownloading(boolean confirm) {
        getPreferences().edit().putBoolean("confirm_remove_downloading", confirm).apply();
    }

    public static boolean isRemoveFileWithTask() {
        // Defaults differ by key: this one is false, while the notification and confirmation keys
        // default to true.
        return getPreferences().getBoolean("remove_file_with_task", false);
    }

    public static void setRemoveFileWithTask(boolean remove) {
        getPreferences().edit().putBoolean("remove_file_with_task", remove).apply();
    }

    public static boolean isShowNotifications() {
        return getPreferences().getBoolean("show_notifications", true);
    }

    public static void setShowNotifications(boolean show) {
        getPreferences().edit().putBoolean("show_notifications", show).apply();
    }

    private static SharedPreferences getPreferences() {
        return AppContext.getInstance().getPreferences();
    }
}
