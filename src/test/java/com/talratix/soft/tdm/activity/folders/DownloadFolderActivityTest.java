/*
 * Exercises the download-folder picker under Robolectric against mounted external storage that
 * holds a fixed tree under Download. Setup creates the folders Zeta, alpha, Beta/inner and
 * .hidden, plus one plain file, so the tests can check sort order, hidden-entry filtering and that
 * files never appear. The helpers open the activity and idle the main looper so posted work has
 * run, read the subtitle path and the visible row names, and find and confirm the latest
 * AlertDialog. The tests cover browsing, creating a folder, picking a volume, handing the path
 * back through LegacyFolderPicker, refusing a folder that can't be written, and closing without a
 * result.
 */
package com.talratix.soft.tdm.activity.folders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talratix.soft.tdm.AppHost;
import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.activity.settings.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadFolderActivityTest {
    private File storage;
    private File base;

    @Before
    public void makeFolders() throws Exception {
        // Storage must be marked mounted before its directory is used, so that the folders below
        // are created on storage the activity also treats as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory();
        base = new File(storage, "Download");
        // The mixed-case names pin the listing order, since the rows expected later are Beta,
        // Zeta, alpha with uppercase first, and .hidden must never be listed; mkdirs on Beta/inner
        // also creates Beta, and the assertion fails setup if a folder already existed, because
        // mkdirs returns false then.
        for (String name : new String[] {"Zeta", "alpha", "Beta/inner", ".hidden"}) {
            assertTrue(new File(base, name).mkdirs());
        }
        // The file sits beside the folders so the row checks prove that only directories are
        // listed.
        assertTrue(new File(base, "file.txt").createNewFile());
    }

    /**
     * Uses the intent the activity builds for itself with a null second argument; the tests that
     * call this set Preferences.setDownloadFolder first, and the starting folder then follows that
     * preference.
     */
    private static DownloadFolderActivity open() {
        return open(DownloadFolderActivity.createIntent(RuntimeEnvironment.getApplication(), null));
    }

    private static DownloadFolderActivity open(Intent intent) {
        // setup() drives the activity through create, start and resume, and the idle that follows
        // lets posted list loads finish before anything is read.
        DownloadFolderActivity activity = Robolectric.buildActivity(DownloadFolderActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String shown(Activity activity) {
        return ((TextView) activity.findViewById(R.id.sub_title)).getText().toString();
    }

    /**
     * Idles first so pending adapter changes are laid out; it reads only attached children, so it
     * sees on-screen rows, which covers every row in these short lists.
     */
    private static List<String> rows(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.folder_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.download_folder_name)).getText().toString());
        }
        return names;
    }

    private static void tap(Activity activity, int row) {
        AppHost.tap(activity.findViewById(R.id.folder_list), row);
    }

    /**
     * A depth-first search that tests the view itself before its children and returns the first
     * match, or null; it reaches the dialog EditText and ListView and the toolbar's navigation
     * ImageButton, which are found here without ids.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Requiring the positive button to be visible makes a dialog without an OK button fail here
     * rather than ignore the click, and the idle afterwards lets the click's posted work settle.
     */
    private static void ok() {
        View button = dialog().getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browsesCreatesJumpsAndSelectsFolders() {
        // A plain Activity acts as the caller so that LegacyFolderPicker's startActivityForResult
        // can be captured; its request code 1 is passed back to onActivityResult at the end.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        LegacyFolderPicker picker = new LegacyFolderPicker();
        picker.attachActivity(caller);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        DownloadFolderActivity activity = open(started.intent);
        assertEquals(base.getAbsolutePath(), shown(activity));
        // Row 0, "...", is the up entry; .hidden and file.txt are left out.
        assertEquals(List.of("...", "Beta", "Zeta", "alpha"), rows(activity));

        // Row 1 is Beta and row 0 goes up; back at base, onBackPressed climbs to the storage root
        // instead of finishing.
        tap(activity, 1);
        assertEquals(new File(base, "Beta").getAbsolutePath(), shown(activity));
        assertEquals(List.of("...", "inner"), rows(activity));
        tap(activity, 0);
        assertEquals(base.getAbsolutePath(), shown(activity));
        activity.onBackPressed();
        assertEquals(storage.getAbsolutePath(), shown(activity));
        assertTrue(rows(activity).contains("Download"));

        shadowOf(activity).clickMenuItem(R.id.new_folder);
        // named like the path's first part: the colour still starts at the last part
        String name = storage.getAbsolutePath().split("/")[1];
        find(dialog().getWindow().getDecorView(), EditText.class).setText(name);
        ok();
        File created = new File(storage, name);
        assertTrue(created.isDirectory());
        assertEquals(created.getAbsolutePath(), shown(activity));
        Spanned title = (Spanned) ((TextView) activity.findViewById(R.id.sub_title)).getText();
        ForegroundColorSpan colour = title.getSpans(0, title.length(), ForegroundColorSpan.class)[0];
        // The span must start at the last path segment even though the same name occurs earlier:
        // for a shown path "/a/b/a" and name "a", the first match is at index 1, but the span
        // starts at 6 - 1 = 5.
        assertEquals(title.length() - name.length(), title.getSpanStart(colour));
        // The new folder is empty, so only the up entry remains.
        assertEquals(List.of("..."), rows(activity));

        // The storage menu lists volumes with "Internal SD card" first, and confirming it returns
        // to the storage root.
        shadowOf(activity).clickMenuItem(R.id.storage);
        ListView volumes = find(dialog().getWindow().getDecorView(), ListView.class);
        assertEquals("Internal SD card", volumes.getAdapter().getItem(0).toString());
        ok();
        assertEquals(storage.getAbsolutePath(), shown(activity));

        // Select finishes with RESULT_OK, and the picker turns that result intent back into the
        // chosen path.
        activity.findViewById(R.id.select_download_folder).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(storage.getAbsolutePath(),
                picker.onActivityResult(1, Activity.RESULT_OK, shadowOf(activity).getResultIntent()));
    }

    @Test
    public void warnsOnAFolderItCannotWriteAndClosesWithoutAnswer() {
        // A folder that doesn't exist lists only the up entry, and select is refused with a dialog
        // while the activity stays open.
        Preferences.setDownloadFolder(new File(base, "missing").getAbsolutePath());
        DownloadFolderActivity activity = open();
        assertEquals(List.of("..."), rows(activity));
        activity.findViewById(R.id.select_download_folder).performClick();
        assertFalse(activity.isFinishing());
        assertTrue(dialog().isShowing());
        assertEquals(activity.getString(R.string.folder_cant_write), shadowOf(dialog()).getMessage());

        // Both the close button and the toolbar navigation button finish without setting a result
        // intent.
        activity.findViewById(R.id.close_download_folder).performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());

        DownloadFolderActivity other = open();
        Toolbar toolbar = other.findViewById(R.id.toolbar);
        find(toolbar, ImageButton.class).performClick();
        assertTrue(other.isFinishing());
        assertNull(shadowOf(other).getResultIntent());

        // back climbs one folder at a time and leaves only from the root
        Preferences.setDownloadFolder(base.getAbsolutePath());
        DownloadFolderActivity third = open();
        int presses = 0;
        // The cap of 100 makes a back that never finishes fail instead of looping; a press that
        // finishes stops the loop before presses is counted again, so for "/x/y/Download", which
        // splits into four parts counting the leading empty one, three presses reach "/" and the
        // fourth finishes.
        while (!third.isFinishing() && presses++ < 100) {
            assertTrue(shown(third), base.getAbsolutePath().startsWith(shown(third)));
            third.onBackPressed();
        }
        assertEquals("/", shown(third));
        assertEquals(base.getAbsolutePath().split("/").length, presses);
    }
}
