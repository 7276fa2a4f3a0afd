/*
 * Drives the settings screen under Robolectric on a fixed 360x640dp screen. Rows are read through
 * their inner title, sub_title or action views, clicked, and checked against the stored
 * Preferences values, against a second screen built afterwards, and against the
 * remove-confirmation flow that follows the confirm switch. The second test installs a small
 * documents provider so the folder row's tree picker can be answered, first cancelled and then
 * with a tree, and checks that the picked tree becomes the download folder. Within a test the
 * stored values outlive the first screen, so a second open() reads them back.
 */
package com.talratix.soft.tdm.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.support.v7.widget.SwitchCompat;
import android.webkit.WebView;
import android.widget.TextView;

import com.talratix.soft.tdm.AppHost;
import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.activity.PrivacyAndPolicyActivity;
import com.talratix.soft.tdm.activity.tutorial.TutorialActivity;
import com.talratix.soft.tdm.download2.DownloadMenuActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsActivityTest {

    /**
     * Builds the activity through its full setup and then idles the main looper, so anything
     * posted during setup has run before the caller reads any view.
     */
    private static SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Several rows share the same inner ids, so the row is found first and the inner view is
     * looked up inside it; a wrong row id fails with a NullPointerException here.
     */
    private static String text(Activity activity, int rowId, int viewId) {
        return ((TextView) activity.findViewById(rowId).findViewById(viewId)).getText().toString();
    }

    /**
     * The switch of a row carries the shared id action; a row without a SwitchCompat there fails
     * with a ClassCastException.
     */
    private static boolean checked(Activity activity, int rowId) {
        return ((SwitchCompat) activity.findViewById(rowId).findViewById(R.id.action)).isChecked();
    }

    @Test
    public void rowsShowAndChangeTheStoredSettings() throws Exception {
        SettingsActivity activity = open();
        assertEquals("Download folder", text(activity, R.id.setting_download_folder, R.id.title));
        assertEquals(Preferences.getDownloadFolderFile().getAbsolutePath(),
                text(activity, R.id.setting_download_folder, R.id.sub_title));
        assertEquals("Show notifications", text(activity, R.id.setting_show_notifications, R.id.title));
        assertEquals("Ask before a download is removed",
                text(activity, R.id.setting_confirm_remove, R.id.sub_title));
        // Before any click, notifications and confirm-remove are on and remove-file is off.
        assertTrue(checked(activity, R.id.setting_show_notifications));
        assertTrue(checked(activity, R.id.setting_confirm_remove));
        assertFalse(checked(activity, R.id.setting_remove_file));
        AppHost.picture(activity, "settings");

        // the list asks before removing while the switch is on, and not once it is off
        DownloadMenuActions.confirmRemove(activity, 7L);
        // Dismissing and resetting ShadowDialog clears the latest dialog, so the assertNull at the
        // end sees only a dialog that the second confirmRemove would create.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();

        // Clicking the whole row, not the switch, must flip the stored value; each click toggles
        // once, so the three rows go from on, on, off to off, off, on.
        activity.findViewById(R.id.setting_show_notifications).performClick();
        activity.findViewById(R.id.setting_confirm_remove).performClick();
        activity.findViewById(R.id.setting_remove_file).performClick();
        assertFalse(Preferences.isShowNotifications());
        assertFalse(Preferences.isConfirmRemoveDownloading());
        assertTrue(Preferences.isRemoveFileWithTask());
        assertFalse(checked(activity, R.id.setting_show_notifications));
        assertTrue(checked(activity, R.id.setting_remove_file));

        // A second activity built from scratch can only get these states from storage, not from
        // the first screen's views.
        SettingsActivity again = open();
        assertFalse(checked(again, R.id.setting_show_notifications));
        assertFalse(checked(again, R.id.setting_confirm_remove));
        assertTrue(checked(again, R.id.setting_remove_file));

        // getNextStartedActivity takes started intents in order, so the tutorial intent and then
        // the policy intent come off the same shadow one after the other.
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.setting_tutorial).performClick();
        assertEquals(TutorialActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.setting_privacy_policy).performClick();
        Intent policy = shadow.getNextStartedActivity();
        assertEquals(PrivacyAndPolicyActivity.class.getName(), policy.getComponent().getClassName());
        // The policy intent is replayed into a real PrivacyAndPolicyActivity to check which
        // bundled asset page its web view loads.
        WebView page = Robolectric.buildActivity(PrivacyAndPolicyActivity.class, policy).setup().get()
                .findViewById(R.id.web_view);
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(page).getLastLoadedUrl());
        // posts the removal (not run here: it needs the service) and asks nothing
        DownloadMenuActions.confirmRemove(activity, 7L);
        // With confirm-remove now off no dialog is created after the reset, so the latest dialog
        // is still null.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Answers for a documents tree: a folder that takes new documents. */
    public static class Tree extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query, whatever its URI, answers one row: the MIME type column says directory, the
         * flags column says it accepts new documents, and every other requested column gets the
         * document id parsed from the queried URI.
         */
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = Document.COLUMN_MIME_TYPE.equals(columns[i]) ? Document.MIME_TYPE_DIR
                        : Document.COLUMN_FLAGS.equals(columns[i]) ? Document.FLAG_DIR_SUPPORTS_CREATE
                        : DocumentsContract.getDocumentId(uri);
            }
            cursor.addRow(row);
            return cursor;
        }
        /**
         * Every URI reports the directory type, matching the row that query answers.
         */
        @Override public String getType(Uri uri) { return Document.MIME_TYPE_DIR; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void folderRowTakesTheFolderChosenInThePicker() {
        // Registering Tree under the system's external-storage documents authority sends queries
        // about the picked tree to Tree.
        String authority = "com.android.externalstorage.documents";
        Robolectric.setupContentProvider(Tree.class, authority);
        SettingsActivity activity = open();
        String before = Preferences.getDownloadFolderFile().getAbsolutePath();

        activity.findViewById(R.id.setting_download_folder).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());

        // A cancelled pick must leave the folder row showing the folder it had before.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(before, text(activity, R.id.setting_download_folder, R.id.sub_title));

        // The answer imitates the picker: a tree URI for the Movies folder of the primary volume,
        // with read and write grants; the screen is expected to map it to the Movies directory
        // under external storage, which both the stored folder and the row then show.
        Intent answer = new Intent().setData(DocumentsContract.buildTreeDocumentUri(authority, "primary:Movies"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, answer);
        String movies = new File(Environment.getExternalStorageDirectory(), "Movies").getAbsolutePath();
        assertEquals(movies, Preferences.getDownloadFolderFile().getAbsolutePath());
        assertEquals(movies, text(activity, R.id.setting_download_folder, R.id.sub_title));
    }
}
