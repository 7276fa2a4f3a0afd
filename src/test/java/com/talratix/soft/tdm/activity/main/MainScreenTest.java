/*
 * Runs MainActivity end to end on a fixed 360x640dp xhdpi screen with native graphics, so that
 * pictures and drawing-driven animations work. Each test gets a fresh MainScreen in setUp and
 * closes it in tearDown. Real downloads flow from the local TestServer into the store and on into
 * both tabs, and the tests also check task-screen requests, drawer items, the rating card and
 * RatingManager rules, the started-download counter, and TabSelectRunnable's tab choice. store
 * inserts tasks straight into the DAO to set up states without any network.
 */
package com.talratix.soft.tdm.activity.main;

import static com.talratix.soft.tdm.activity.main.MainScreen.text;
import static com.talratix.soft.tdm.activity.main.MainScreen.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RatingBar;

import com.talratix.soft.tdm.AppHost;
import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.TestServer;
import com.talratix.soft.tdm.activity.browser.WebBrowser;
import com.talratix.soft.tdm.activity.settings.Preferences;
import com.talratix.soft.tdm.activity.settings.SettingsActivity;
import com.talratix.soft.tdm.activity.task.CreateTaskActivity;
import com.talratix.soft.tdm.models.DownloadInfo;
import com.talratix.soft.tdm.sdk.dm.core.DownloadState;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTaskDao;
import com.talratix.soft.tdm.util.AppContext;
import com.talratix.soft.tdm.view.ratebar.RatingBarView;
import com.talratix.soft.tdm.view.ratebar.RatingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {
    private MainScreen s;

    @Before
    public void setUp() throws Exception {
        s = new MainScreen();
    }

    @After
    public void tearDown() throws Exception {
        s.close();
    }

    /** The task screen the activity asked for, with its request code. */
    private ShadowActivity.IntentForResult asked() {
        // A for-result start is also queued as an ordinary started activity; popping that first
        // keeps later getNextStartedActivity checks, which expect null, from seeing it again.
        shadowOf(s.activity).getNextStartedActivity();
        return shadowOf(s.activity).getNextStartedActivityForResult();
    }

    private TabLayout tabs() {
        return s.activity.findViewById(R.id.tabs);
    }

    /** Job 1: the lists follow the store, rows show the download, pictures of both tabs. */
    @Test
    public void listsFollowTheStore() throws Exception {
        s.open(null);
        // With an empty store both pages show their placeholders.
        assertEquals(View.VISIBLE, s.placeHolder(0).getVisibility());
        assertEquals(View.VISIBLE, s.placeHolder(1).getVisibility());
        s.serve("/old.bin", 100_000, 0);
        s.start("/old.bin");
        // old.bin has no delay, so it completes into page 1 before movie.mp4 starts, leaving movie
        // as the only active row.
        waitFor(() -> s.list(1).getChildCount() == 1);
        // 3,000,000 bytes in 64 KB pieces is about 46 pieces, which at 150 ms each is roughly 7
        // seconds of active download to observe.
        TestServer.Served movie = s.serve("/movie.mp4", 3_000_000, 150);
        s.start("/movie.mp4");
        // The status must show a nonzero amount "of 3.00 MB", a per-second speed and a percentage
        // from 1 to 99, which proves the row is updating mid-download.
        waitFor(() -> s.list(0).getChildCount() == 1
                && text(s.row(0, 0), R.id.download_status).matches(".*[1-9].* of 3.00 MB, .*/s, [1-9]\\d?%"));
        View row = s.row(0, 0);
        assertEquals("movie.mp4", text(row, R.id.download_name));
        assertEquals(Preferences.getDownloadFolderFile().getPath(), text(row, R.id.download_path));
        assertEquals(View.GONE, s.placeHolder(0).getVisibility());
        // Each download keeps its own notification: none stands for the group of the others.
        for (Notification n : shadowOf(s.activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Fails if any posted notification carries the group-summary bit.
            assertEquals(0, n.flags & Notification.FLAG_GROUP_SUMMARY);
        }
        AppHost.picture(s.activity, "main-active");

        // Lowering the delay on the live Served lets movie finish quickly; both then sit on page 1
        // with the newest first, movie in row 0 and old.bin in row 1.
        movie.chunkDelayMillis = 0;
        waitFor(() -> s.list(0).getChildCount() == 0 && s.list(1).getChildCount() == 2);
        assertEquals(View.VISIBLE, s.placeHolder(0).getVisibility());
        assertEquals(View.GONE, s.placeHolder(1).getVisibility());
        tabs().getTabAt(1).select();
        MainScreen.idle();
        row = s.row(1, 0);
        assertEquals("movie.mp4", text(row, R.id.download_name));
        assertEquals("old.bin", text(s.row(1, 1), R.id.download_name));
        assertEquals("Completed", text(row, R.id.download_status));
        assertEquals(100, ((ProgressBar) row.findViewById(R.id.download_progress)).getProgress());
        AppHost.picture(s.activity, "main-completed");

        // A fresh launch with nothing active opens on the completed tab.
        ActivityController<MainActivity> again = AppHost.launchMain();
        assertEquals(1, ((TabLayout) again.get().findViewById(R.id.tabs)).getSelectedTabPosition());
        again.pause().stop().destroy();
    }

    /** Job 1: a screen the system recreates keeps the completed downloads on the completed page. */
    @Test
    public void recreatedScreenKeepsItsPages() {
        s.open(null);
        store(DownloadState.COMPLETED);
        // recreate replaces the activity and its pager fragments are restored under the pager's
        // "android:switcher:<pager id>:<position>" tag, so page 1 is looked up by that tag.
        s.activity = s.controller.recreate().get();
        MainScreen.idle();
        View page = s.activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":1").getView();
        assertEquals(1, ((RecyclerView) page.findViewById(R.id.list_item)).getChildCount());
    }

    /** Job 4: the floating button asks for a task; its RESULT_OK starts the download on the active tab. */
    @Test
    public void floatingButtonAddsADownload() throws Exception {
        // The KEY_SELECTED_TAB extra opens the completed tab; after the result the download starts
        // and the selection moves to tab 0.
        s.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("KEY_SELECTED_TAB", 1));
        assertEquals(1, tabs().getSelectedTabPosition());
        s.activity.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult asked = asked();
        assertEquals(CreateTaskActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(1, asked.requestCode);
        // The floating button passes an empty URL to the task screen.
        assertEquals("", asked.intent.getStringExtra("PARAM_URL"));

        s.serve("/song.mp3", 200_000, 0);
        DownloadInfo info = new DownloadInfo(s.server.url("/song.mp3"));
        info.setFileName("song.mp3");
        info.setMimeType("audio/mpeg");
        info.setContentLength(200_000);
        // The RESULT_OK data carries the DownloadInfo under PARAM_FILE_INFO, and the saved file is
        // later compared byte for byte with the served data.
        shadowOf(s.activity).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra("PARAM_FILE_INFO", info));
        MainScreen.idle();
        assertEquals(0, tabs().getSelectedTabPosition());
        waitFor(() -> s.list(1).getChildCount() == 1);
        assertArrayEquals(TestServer.data(200_000),
                Files.readAllBytes(new File(Preferences.getDownloadFolderFile(), "song.mp3").toPath()));
    }

    /** Job 4: a VIEW intent with a URL opens the task screen with it, once, at launch and on a new intent. */
    @Test
    public void urlIntentsOpenTheTaskScreenOnce() {
        String url = "http://127.0.0.1:9/file.zip";
        s.open(new Intent(Intent.ACTION_VIEW, Uri.parse(url), RuntimeEnvironment.getApplication(), MainActivity.class));
        ShadowActivity.IntentForResult asked = asked();
        assertEquals(CreateTaskActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(1, asked.requestCode);
        assertEquals(url, asked.intent.getStringExtra("PARAM_URL"));
        // A pause and resume must not ask for the task screen again for the same intent.
        s.controller.pause().resume();
        MainScreen.idle();
        assertNull(shadowOf(s.activity).getNextStartedActivity());

        // A new VIEW intent with a different URL asks again, still with request code 1, and
        // exactly once.
        s.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url + "?2")));
        MainScreen.idle();
        asked = asked();
        assertEquals(url + "?2", asked.intent.getStringExtra("PARAM_URL"));
        assertEquals(1, asked.requestCode);
        assertNull(shadowOf(s.activity).getNextStartedActivity());
    }

    /** Lets a second of frames pass, drawn as the screen would (animations step as they are drawn). */
    private void settle() {
        // The bitmap is sized from the decor view, so the window must already be laid out, because
        // createBitmap rejects a zero width or height; 60 rounds of 17 ms make about one second.
        View root = s.activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            root.draw(new Canvas(frame));
        }
    }

    /** Job 5: drawer items open the tutorial, sharing and settings and close it; the browser button; back. */
    @Test
    public void drawerAndBrowser() {
        s.open(null);
        DrawerLayout drawer = s.activity.findViewById(R.id.drawer_layout);
        NavigationView nav = s.activity.findViewById(R.id.navigation_view);
        int[] items = {R.id.video_tutorial, R.id.share, R.id.settings};
        Intent[] seen = new Intent[3];
        // Each round opens the drawer, fires one item and expects the drawer closed and one
        // started intent recorded.
        for (int i = 0; i < 3; i++) {
            drawer.openDrawer(GravityCompat.START);
            settle();
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            nav.getMenu().performIdentifierAction(items[i], 0);
            settle();
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            seen[i] = shadowOf(s.activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, seen[0].getAction());
        assertEquals("https://youtu.be/QIwXh2Lsz6k", seen[0].getDataString());
        assertEquals(Intent.ACTION_CHOOSER, seen[1].getAction());
        // Share is a chooser that wraps an ACTION_SEND of plain text ending in the app's store
        // details id.
        Intent share = seen[1].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.talratix.soft.tdm"));
        assertEquals(SettingsActivity.class.getName(), seen[2].getComponent().getClassName());

        s.activity.findViewById(R.id.browser).performClick();
        assertEquals(WebBrowser.class.getName(),
                shadowOf(s.activity).getNextStartedActivity().getComponent().getClassName());
        // With the drawer open, back only closes it; a second back finishes the activity.
        drawer.openDrawer(GravityCompat.START);
        settle();
        s.activity.onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(s.activity.isFinishing());
        s.activity.onBackPressed();
        assertTrue(s.activity.isFinishing());
    }

    private void resume() {
        s.controller.pause().resume();
    }

    /** Job 6: with downloads active and the rules met the card shows on resume; close delays it, rating ends it. */
    @Test
    public void ratingCard() throws Exception {
        SharedPreferences prefs = AppContext.getInstance().getPreferences();
        // A start time three minutes back satisfies the two-minute rule before the screen opens.
        prefs.edit().putLong("rating_start_time", System.currentTimeMillis() - 180_000).commit();
        s.open(null);
        RatingBarView card = s.activity.findViewById(R.id.rating_bar_layout);
        RatingBar stars = card.findViewById(R.id.rating_bar);
        // Forcing the card visible and resuming with nothing active shows that resume hides it.
        card.setVisibility(View.VISIBLE);
        resume();
        waitFor(() -> card.getVisibility() == View.GONE);
        // At 1000 ms per 64 KB piece the download stays active for the rest of the test.
        s.serve("/long.bin", 3_000_000, 1000);
        s.start("/long.bin");
        resume();
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        // Close delays the card, so a forced-visible card is hidden again on the next resume.
        card.findViewById(R.id.close_rating).performClick();
        settle();
        assertEquals(View.GONE, card.getVisibility());
        card.setVisibility(View.VISIBLE);
        resume();
        waitFor(() -> card.getVisibility() == View.GONE);

        // Clearing rating_delayed lets the card return on resume.
        prefs.edit().putBoolean("rating_delayed", false).commit();
        resume();
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        stars.setRating(5);
        settle();
        assertEquals(View.GONE, card.getVisibility());
        assertEquals(s.activity.getString(R.string.rate_app_hint), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("rating_done", false));

        prefs.edit().putBoolean("rating_done", false).commit();
        resume();
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        // After 2 stars the card hides and rating_done is set, but the toast count stays at the 1
        // left by the 5-star rating, so a low rating shows no toast.
        stars.setRating(2);
        settle();
        assertEquals(View.GONE, card.getVisibility());
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(prefs.getBoolean("rating_done", false));
    }

    /** RatingManager's rules: 2 minutes of use, not done, not delayed within 3 days. */
    @Test
    public void ratingRules() {
        RatingManager rating = RatingManager.getInstance();
        SharedPreferences prefs = AppContext.getInstance().getPreferences();
        long now = System.currentTimeMillis();
        // On fresh preferences the first check stores a start time of now or later, so nothing
        // shows yet.
        assertFalse(rating.shouldShowRating());
        assertTrue(prefs.getLong("rating_start_time", 0) >= now);
        // One minute of use is too short; three minutes passes.
        prefs.edit().putLong("rating_start_time", now - 60_000).commit();
        assertFalse(rating.shouldShowRating());
        prefs.edit().putLong("rating_start_time", now - 180_000).commit();
        assertTrue(rating.shouldShowRating());
        rating.markRatingDelayed();
        assertFalse(rating.shouldShowRating());
        // A last time four days back lies outside the three-day delay, so the card is allowed
        // again until it is marked done.
        prefs.edit().putLong("rating_last_time", now - TimeUnit.DAYS.toMillis(4)).commit();
        assertTrue(rating.shouldShowRating());
        rating.markRatingDone();
        assertFalse(rating.shouldShowRating());
    }

    /** Job 7: each started download counts 1, 2, 3 and holds; the ad stand-in shows nothing. */
    @Test
    public void adCounter() {
        s.open(null);
        SharedPreferences prefs = AppContext.getInstance().getPreferences();
        // Expects 1, 2, 3, 3: the counter rises once per started download and stops at 3.
        for (int i = 1; i <= 4; i++) {
            s.serve("/f" + i, 1000, 0);
            DownloadInfo info = new DownloadInfo(s.server.url("/f" + i));
            info.setFileName("f" + i);
            MainNavigator.startDownload(s.activity, info);
            assertEquals(Math.min(i, 3), prefs.getInt("download_key_count", 0));
        }
    }

    /** TabSelectRunnable: a KEY_SELECTED_TAB extra wins; else completed only while nothing is active. */
    @Test
    public void tabChoice() {
        // With only completed tasks, the choice is 1; once a paused task exists, a null intent
        // gives 0, an extra of 1 wins anyway, and after the paused task is deleted an extra of 0
        // still wins.
        s.open(null);
        store(DownloadState.COMPLETED);
        assertEquals(1, choose(null));
        tabs().getTabAt(0).select();
        long paused = store(DownloadState.PAUSED);
        assertEquals(0, choose(null));
        assertEquals(1, choose(new Intent().putExtra("KEY_SELECTED_TAB", 1)));
        DownloadTaskDao.getInstance().deleteTask(paused);
        assertEquals(0, choose(new Intent().putExtra("KEY_SELECTED_TAB", 0)));
    }

    private int choose(Intent intent) {
        // Runs the runnable on the test thread and reads the resulting selection immediately.
        new TabSelectRunnable(s.activity, intent).run();
        return tabs().getSelectedTabPosition();
    }

    private long store(DownloadState state) {
        // The name is "x" plus the state, such as "xCOMPLETED", and the id insertTask returns is
        // what deleteTask takes later.
        DownloadTask task = new DownloadTask(s.server.url("/x"), Preferences.getDownloadFolderFile().getPath(), "x" + state, 0);
        task.updateState(state);
        return DownloadTaskDao.getInstance().insertTask(task);
    }
}
