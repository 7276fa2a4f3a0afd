/*
 * Drives the main screen under Robolectric against a local test server and checks what download
 * rows do: the pause/resume and stop/replay buttons, the remove button with its confirm dialog and
 * file setting, the menu sheet of a completed row, and the snackbar messages for rows that cannot
 * open. Each test opens a fresh MainScreen in setUp and closes it in tearDown. Rows are read by
 * page and position: page 0 holds rows still running and page 1 rows that completed, as the waits
 * show. Downloads run off the main thread, so every step waits through waitFor before asserting.
 */
package com.talratix.soft.tdm.download2;

import static com.talratix.soft.tdm.activity.main.MainScreen.idle;
import static com.talratix.soft.tdm.activity.main.MainScreen.task;
import static com.talratix.soft.tdm.activity.main.MainScreen.text;
import static com.talratix.soft.tdm.activity.main.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.talratix.soft.tdm.AppHost;
import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.TestServer;
import com.talratix.soft.tdm.activity.main.MainScreen;
import com.talratix.soft.tdm.activity.settings.Preferences;
import com.talratix.soft.tdm.sdk.dm.core.DownloadState;
import com.talratix.soft.tdm.sdk.dm.core.task.TaskError;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTaskDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fixes the device to 360dp by 640dp at xhdpi density, so every run lays the rows out on the same
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DownloadRowsTest {
    /**
     * Rebuilt in setUp for every test, so no rows, dialogs or tasks shown by one test carry into
     * the next.
     */
    private MainScreen s;

    @Before
    public void setUp() throws Exception {
        s = new MainScreen();
        s.open(null);
    }

    @After
    public void tearDown() throws Exception {
        s.close();
    }

    /**
     * Status text of the first row on page 0. Tests compare it to "Paused", "Canceled" or "Error",
     * or check that it ends in a percent sign while running.
     */
    private String status() {
        return text(s.row(0, 0), R.id.download_status);
    }

    /**
     * Always acts on the first row of the page, so callers keep exactly one row of interest at
     * position 0.
     */
    private void click(int page, int id) {
        s.row(page, 0).findViewById(id).performClick();
    }

    /**
     * Reads back the resource id the button's drawable was created from, via its shadow, so a test
     * can tell which icon a button shows without comparing images.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) s.row(0, 0).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Job 2: pause/play pauses and resumes; stop stops and replays. */
    @Test
    public void pauseAndStopButtons() throws Exception {
        TestServer.Served served = s.serve("/big.iso", 3_000_000, 150);
        long id = s.start("/big.iso");
        // A percentage in the status proves the task is really downloading before pause is
        // pressed.
        waitFor(() -> s.list(0).getChildCount() == 1 && status().endsWith("%"));
        // The same button pauses and then resumes. After the pause, the status text, the stored
        // state and the play icon must all agree.
        click(0, R.id.download_resume_pause);
        waitFor(() -> "Paused".equals(status()));
        assertEquals(DownloadState.PAUSED, task(id).getDownloadState());
        assertEquals(R.drawable.ic_play_arrow_black, icon(R.id.download_resume_pause));
        click(0, R.id.download_resume_pause);
        // The resume is checked on the stored state, since the status text shows no fixed word
        // while running.
        waitFor(() -> task(id).getDownloadState() == DownloadState.DOWNLOADING);
        // Stop turns the row to "Canceled", the stored state to STOPPED and the button to the
        // replay icon. A second press of the same button replays the download.
        click(0, R.id.download_stop);
        waitFor(() -> "Canceled".equals(status()));
        assertEquals(DownloadState.STOPPED, task(id).getDownloadState());
        assertEquals(R.drawable.ic_replay_black, icon(R.id.download_stop));
        // Dropping the chunk delay to 0 before the replay lets the restarted download finish and
        // move to page 1.
        served.chunkDelayMillis = 0;
        click(0, R.id.download_stop);
        waitFor(() -> s.list(1).getChildCount() == 1);
        File file = task(id).getFile();
        // The whole 3,000,000 bytes are on disk, so the replay wrote the full file.
        assertEquals(3_000_000, file.length());
        // On a completed row the stop button replays too. With a 1-second delay the row is seen
        // back on page 0; with no delay it completes again, and the file is still exactly
        // 3,000,000 bytes, not appended to.
        served.chunkDelayMillis = 1000;
        click(1, R.id.download_stop);
        waitFor(() -> s.list(0).getChildCount() == 1);
        served.chunkDelayMillis = 0;
        waitFor(() -> s.list(1).getChildCount() == 1);
        assertEquals(3_000_000, file.length());
    }

    /** Every view under ROOT. */
    private static List<View> all(View root) {
        // Breadth-first walk: the list grows while the loop reads it, so each ViewGroup's children
        // are appended and visited later by the same loop. For example, a root with two children,
        // one of which has a child, yields four views in level order, with root first.
        List<View> views = new ArrayList<>(Collections.singletonList(root));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int c = 0; c < group.getChildCount(); c++) {
                    views.add(group.getChildAt(c));
                }
            }
        }
        return views;
    }

    /**
     * Joins the titles of all posted notifications with '|' so a test can check that a file name
     * appears. StringBuilder writes a missing title as "null".
     */
    private String notifications() {
        NotificationManager manager = (NotificationManager) s.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        StringBuilder all = new StringBuilder();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            all.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append('|');
        }
        return all.toString();
    }

    /** Job 2: remove asks first ("don't show again" turns that off), then the task, its notification and, by setting, its file go. */
    @Test
    public void removeButton() throws Exception {
        // First round, with confirmation on: the zero delay lets a.zip complete at once, and the
        // wait also needs its notification to be up before remove.
        s.serve("/a.zip", 100_000, 0);
        long a = s.start("/a.zip");
        waitFor(() -> s.list(1).getChildCount() == 1 && notifications().contains("a.zip"));
        File file = task(a).getFile();
        click(1, R.id.download_remove);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks every CheckBox in the dialog. The dialog's only checkbox is the "don't show
        // again" box, so the confirm preference is off before OK is pressed.
        for (View view : all(dialog.getWindow().getDecorView())) {
            if (view instanceof CheckBox) {
                view.performClick();
            }
        }
        assertFalse(Preferences.isConfirmRemoveDownloading());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> s.list(1).getChildCount() == 0);
        assertNull(task(a));
        assertFalse(notifications().contains("a.zip"));
        // Without setRemoveFileWithTask the file outlives its task.
        assertTrue(file.exists());

        // Second round: the file goes with the task. Confirmation is now off, so no new dialog
        // appears; the latest dialog is still the first one.
        Preferences.setRemoveFileWithTask(true);
        s.serve("/b.zip", 100_000, 0);
        long b = s.start("/b.zip");
        waitFor(() -> s.list(1).getChildCount() == 1);
        File fileB = task(b).getFile();
        click(1, R.id.download_remove);
        waitFor(() -> s.list(1).getChildCount() == 0);
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertNull(task(b));
        assertFalse(fileB.exists());
    }

    /** Taps entry INDEX of the menu sheet of the completed row, as a finger does. */
    private void tapMenu(int index) {
        // Clicking the completed row opens the DownloadMenuSheet, which becomes the latest dialog
        // once the main looper is idle.
        s.row(1, 0).performClick();
        idle();
        DownloadMenuSheet sheet = (DownloadMenuSheet) ShadowDialog.getLatestDialog();
        AppHost.tap(sheet.findViewById(R.id.app_layout), index);
        idle();
        // A tap must close the sheet, so each call opens a new one.
        assertFalse(sheet.isShowing());
    }

    /** Job 3: a completed row opens the menu sheet; open, open with, share and delete act. */
    @Test
    public void menuOfACompletedDownload() throws Exception {
        s.serve("/doc.pdf", 100_000, 0);
        long id = s.start("/doc.pdf");
        waitFor(() -> s.list(1).getChildCount() == 1);
        s.row(1, 0).performClick();
        idle();
        // Collects the title of each menu entry. An entry without an app_name view adds "-", which
        // puts Open at 0, Open with at 1, Share at 2, Reload at 4 and Delete at 5.
        RecyclerView menu = ShadowDialog.getLatestDialog().findViewById(R.id.app_layout);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View title = menu.getChildAt(i).findViewById(R.id.app_name);
            titles.append(title == null ? "-" : ((TextView) title).getText()).append('|');
        }
        assertEquals("Open|Open with web_browser|Share|-|Reload|Delete|", titles.toString());
        // Dismissed so that each tapMenu call below starts from a closed sheet.
        ShadowDialog.getLatestDialog().dismiss();
        // The content URI that every open, open-with and share intent must carry for doc.pdf in
        // the download folder.
        String uri = "content://com.talratix.soft.tdm.fileprovider/external/Download/doc.pdf";

        tapMenu(0);
        // Open starts ACTION_VIEW directly, with the MIME type taken from the .pdf name and a read
        // grant on the URI.
        Intent open = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(uri, open.getDataString());
        assertEquals("application/pdf", open.getType());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        tapMenu(1);
        // Open with and Share arrive wrapped in the started intent's EXTRA_INTENT, as a chooser
        // is; the inner intent is the one checked.
        Intent with = shadowOf(s.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, with.getAction());
        assertEquals(uri, with.getDataString());

        tapMenu(2);
        Intent share = shadowOf(s.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals("doc.pdf", share.getStringExtra(Intent.EXTRA_TEXT));

        // Entry 5 is Delete. It asks first, and OK removes both the row and the stored task.
        tapMenu(5);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> s.list(1).getChildCount() == 0);
        assertNull(task(id));
    }

    /**
     * Joins with '|' the text of every snackbar_text view in the activity window, so all snackbars
     * currently in the view tree are found.
     */
    private String messages() {
        StringBuilder texts = new StringBuilder();
        for (View view : all(s.activity.getWindow().getDecorView())) {
            if (view.getId() == android.support.design.R.id.snackbar_text) {
                texts.append(((TextView) view).getText()).append('|');
            }
        }
        return texts.toString();
    }

    /** Job 3: a running, a failed and a vanished row each tell why nothing opens; status texts change on the main thread only. */
    @Test
    public void clickMessages() throws Exception {
        s.serve("/run.bin", 3_000_000, 150);
        s.start("/run.bin");
        // A running row cannot open: clicking it must show a message that the file has not
        // finished.
        waitFor(() -> s.list(0).getChildCount() == 1 && status().endsWith("%"));
        s.row(0, 0).performClick();
        waitFor(() -> messages().contains("The file has not finished downloading yet"));
        // A one-element array so the anonymous watcher can set it. Only rows attached after this
        // listener is added get the TextWatcher, which records any status change made off the main
        // looper.
        boolean[] offMain = {false};
        s.list(0).addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View row) {
                ((TextView) row.findViewById(R.id.download_status)).addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence t, int start, int count, int after) {}
                    public void onTextChanged(CharSequence t, int start, int before, int count) {}
                    public void afterTextChanged(Editable t) {
                        offMain[0] |= !Looper.getMainLooper().isCurrentThread();
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View row) {}
        });

        // A failed task inserted straight into the store, never started. The wait shows the list
        // picks it up and places it at position 0 with status "Error".
        DownloadTask failed = new DownloadTask(s.server.url("/gone.bin"), Preferences.getDownloadFolderFile().getPath(), "gone.bin", 0);
        failed.updateState(DownloadState.ERROR);
        failed.setErrorInfo(new TaskError(new IOException("reset")));
        long failedId = DownloadTaskDao.getInstance().insertTask(failed);
        waitFor(() -> s.list(0).getChildCount() == 2 && "Error".equals(status()));
        s.row(0, 0).performClick();
        waitFor(() -> messages().contains("The download failed"));
        // No status text changed off the main thread during both runs.
        assertFalse(offMain[0]);

        // Row 0 is clicked right after its task is deleted, without waiting for the list. With no
        // task behind the row, the click reports "Unknown error".
        DownloadTaskDao.getInstance().deleteTask(failedId);
        s.row(0, 0).performClick();
        waitFor(() -> messages().contains("Unknown error"));
    }
}
