/*
 * A per-test fixture around the main screen: the constructor mounts storage, registers StatFs
 * sizes for it, starts the service through AppHost and idles. open launches MainActivity either
 * through AppHost or with a given intent, and close has to run after every test so that the
 * activity, then the service, then the local server are shut down. waitFor polls a condition while
 * pumping the main looper, because downloads run on other threads and reach the views only through
 * posted work. The page, list and row helpers reach into the ViewPager's fragments, and manager,
 * start and task go through the downloader and the task store.
 */
package com.talratix.soft.tdm.activity.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talratix.soft.tdm.AppHost;
import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.TestServer;
import com.talratix.soft.tdm.activity.settings.Preferences;
import com.talratix.soft.tdm.sdk.dm.DownloadService;
import com.talratix.soft.tdm.sdk.dm.DownloadServiceConnector;
import com.talratix.soft.tdm.sdk.dm.core.DownloadManager;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTaskDao;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.Callable;

/**
 * The main screen as a user meets it in the tests: the host started with a mounted disk, the
 * service bound, downloads served from 127.0.0.1, and helpers to read its lists.
 */
public class MainScreen {
    /**
     * One server per fixture; it serves the paths registered with serve and is stopped in close.
     */
    public final TestServer server = new TestServer();
    public final DownloadService service;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    public MainScreen() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers block counts for the external storage directory, so code that reads StatFs for
        // that path gets these sizes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        service = AppHost.start();
        idle();
    }

    public MainActivity open(Intent intent) {
        // A null intent uses AppHost.launchMain; otherwise the activity is built with the intent
        // and setup() runs it through resume.
        controller = intent == null ? AppHost.launchMain()
                : Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        activity = controller.get();
        return activity;
    }

    public void close() throws Exception {
        // controller is null when open was never called, but the service and the server are still
        // stopped.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AppHost.stop(service);
        server.stop();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The deadline is 30 seconds of nanoTime; each round sleeps 20 ms and idles so that
     * main-thread posts from the download threads are applied before the condition is checked
     * again, and the assertion fails with "timed out".
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.nanoTime() + 30_000_000_000L;
        while (!done.call()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Returns the view of the fragment the pager's adapter gives for that page; the tests use 0
     * for active downloads and 1 for completed ones.
     */
    private View page(int page) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        return ((MainPagerAdapter) pager.getAdapter()).getItem(page).getView();
    }

    public RecyclerView list(int page) {
        return page(page).findViewById(R.id.list_item);
    }

    /**
     * The index counts attached children, meaning visible rows.
     */
    public View row(int page, int index) {
        return list(page).getChildAt(index);
    }

    public View placeHolder(int page) {
        return page(page).findViewById(R.id.place_holder);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public DownloadManager manager() {
        return (DownloadManager) DownloadServiceConnector.getInstance().getDownloader();
    }

    /** Serves SIZE bytes at PATH, a 64 KB piece every PIECEMILLIS. */
    public TestServer.Served serve(String path, int size, int chunkDelayMillis) {
        TestServer.Served served = server.serve(path, TestServer.data(size));
        // The delay lives on the returned Served, so a test can lower it later, to 0 for example,
        // to let a slow download finish.
        served.chunkDelayMillis = chunkDelayMillis;
        return served;
    }

    /** Starts downloading what PATH serves into the download folder. */
    public long start(String path) {
        // The file name is the path without its leading slash, so "/movie.mp4" is saved as
        // "movie.mp4" in the folder Preferences names.
        return manager().startDownload(server.url(path), path.substring(1),
                Preferences.getDownloadFolderFile().getPath(), 0);
    }

    public static DownloadTask task(long id) {
        return DownloadTaskDao.getInstance().findTaskById(id);
    }
}
