/*
 * Runs the download engine end to end under Robolectric. The DownloadService is started through
 * AppHost, and DownloadManager is taken from the bound DownloadServiceConnector. A local
 * TestServer serves files, and each test sets its status, chunk delay, gzip, length or range
 * handling. Tests start, pause, stop, resume and remove tasks, then check the stored task and
 * segments from DownloadTaskDao and SegmentManager, the downloaded files, the Range headers the
 * server saw, the local status and progress broadcasts, the notifications, and the JSON store read
 * back after a simulated restart. Every wait goes through await, which idles the main looper
 * between polls so main-thread callbacks run while download threads work.
 */
package com.talratix.soft.tdm.sdk.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;

import com.talratix.soft.tdm.AppHost;
import com.talratix.soft.tdm.TestServer;
import com.talratix.soft.tdm.activity.main.MainActivity;
import com.talratix.soft.tdm.activity.settings.Preferences;
import com.talratix.soft.tdm.download.DownloadNotifier;
import com.talratix.soft.tdm.sdk.client.CookieStore;
import com.talratix.soft.tdm.sdk.connection.NetworkMonitor;
import com.talratix.soft.tdm.sdk.dm.core.DownloadManager;
import com.talratix.soft.tdm.sdk.dm.core.DownloadState;
import com.talratix.soft.tdm.sdk.dm.core.task.TaskError;
import com.talratix.soft.tdm.sdk.dm.exception.ContentLengthException;
import com.talratix.soft.tdm.sdk.dm.exception.StorageIOException;
import com.talratix.soft.tdm.sdk.dm.exception.UnAuthorizedException;
import com.talratix.soft.tdm.sdk.dm.store.DownloadSegment;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTaskDao;
import com.talratix.soft.tdm.sdk.dm.store.SegmentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The download engine as the app joins it: DownloadManager reached through the bound service. */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list, so the loops over it never fail if a broadcast is added while they
     * run.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Replaced in restartFinishesStoredTasksWithTheirCookie when a new service is started after
     * the simulated restart.
     */
    private DownloadService service;
    private DownloadManager dm;
    private TestServer server;
    private String folder;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1,048,576 total, free and available blocks for external storage so space
        // checks pass. errorsEndAsTheRetryRulesSay later shrinks this to 10 available blocks to
        // force a StorageIOException.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        service = AppHost.start();
        dm = (DownloadManager) connect().getDownloader();
        // No download starts until NetworkMonitor reports a connection.
        await(NetworkMonitor::isConnected);
        server = new TestServer();
        folder = Preferences.getDownloadFolderFile().getAbsolutePath();
        // As on a device, the download folder exists before downloads start in it.
        new File(folder).mkdirs();
        // Only the two actions the tests read are received: "download_status" for statuses and
        // "download_progress" for the progress check.
        IntentFilter filter = new IntentFilter("download_status");
        filter.addAction("download_progress");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() throws Exception {
        // Unregistered so a later test's receiver is the only one filling its list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        AppHost.stop(service);
        server.stop();
    }

    @Test
    public void downloadsInPageAlignedParallelSegments() throws Exception {
        // Three files: 6 MiB (6,291,456 bytes) slowed by 10 ms per chunk so several segments run
        // at once, 100,000 bytes with no delay, and a gzip-encoded body of repeated text.
        byte[] big = TestServer.data(6 << 20);
        server.serve("/big.bin", big).chunkDelayMillis = 10;
        byte[] small = TestServer.data(100_000);
        server.serve("/small.bin", small);
        byte[] text = "gzip me, ".repeat(40_000).getBytes();
        server.serve("/text.txt", text).gzip = true;

        // Until the service connection arrives the runner waits, so the stored row shows IN_QUEUE.
        AppHost.setStatic(DownloadServiceConnector.class, "instance", null);
        DownloadServiceConnector.getInstance();
        long id = dm.startDownload(server.url("/big.bin"), "big.bin", folder, 0);
        assertEquals(DownloadState.IN_QUEUE, stored(id).getDownloadState());
        // Starting the same url, name and folder again returns the existing id rather than adding
        // a second task.
        assertEquals(id, dm.startDownload(server.url("/big.bin"), "big.bin", folder, 0));
        // Loaded sizes are saved per segment while the segments run side by side.
        await(() -> SegmentManager.getInstance().getSegments(id).stream()
                .filter(s -> s.getLoadedSize() > 0 && s.getLoadedSize() <= s.getEnd() - s.getBegin()).count() > 1);
        // Each segment starts on a 4096-byte boundary, and the last one ends at length minus one:
        // 6,291,455 here. The recorded ranges must later equal the server's sorted Range headers,
        // one GET per segment.
        List<DownloadSegment> segments = SegmentManager.getInstance().getSegments(id);
        assertTrue(segments.size() > 1);
        List<String> ranges = new ArrayList<>();
        for (DownloadSegment s : segments) {
            assertEquals(0, s.getBegin() % 4096);
            ranges.add("bytes=" + s.getBegin() + "-" + s.getEnd());
        }
        assertEquals(big.length - 1, segments.get(segments.size() - 1).getEnd());
        awaitState(id, DownloadState.COMPLETED);
        assertArrayEquals(big, read("big.bin"));
        assertEquals(ranges, ranges("/big.bin"));
        // Waits until status 8 is broadcast for this task, then checks the whole sequence of
        // statuses it sent.
        await(() -> statuses(id).contains(8));
        assertEquals(List.of(2, 3, 4, 7, 8), statuses(id));
        // Keeps the last progress broadcast. It must carry the task id, url, name, folder, the
        // full size as max_size and a positive loaded size.
        Intent progress = null;
        for (Intent b : broadcasts) {
            if (b.getAction().equals("download_progress")) {
                progress = b;
            }
        }
        assertEquals(id, progress.getLongExtra("dm_file_id", 0));
        assertEquals(server.url("/big.bin"), progress.getStringExtra("url"));
        assertEquals("big.bin", progress.getStringExtra("filename"));
        assertEquals(folder, progress.getStringExtra("destination"));
        assertEquals(big.length, progress.getLongExtra("max_size", 0));
        assertTrue(progress.getLongExtra("loaded_size", 0) > 0);

        long smallId = dm.startDownload(server.url("/small.bin"), "small.bin", folder, 0);
        awaitState(smallId, DownloadState.COMPLETED);
        assertArrayEquals(small, read("small.bin"));
        // The 100,000-byte file was fetched with one request for its whole range, 0 to 99999.
        assertEquals(List.of("bytes=0-99999"), ranges("/small.bin"));

        // The known length of the unpacked text is passed as size. The saved file must equal the
        // original bytes, not the gzip stream.
        long textId = dm.startDownload(server.url("/text.txt"), "text.txt", folder, text.length);
        awaitState(textId, DownloadState.COMPLETED);
        assertArrayEquals(text, read("text.txt"));
    }

    @Test
    public void pauseKeepsPartsAndResumeContinuesWhereEachSegmentStopped() throws Exception {
        byte[] big = TestServer.data(6 << 20);
        TestServer.Served served = server.serve("/p.bin", big);
        served.chunkDelayMillis = 10;
        long id = dm.startDownload(server.url("/p.bin"), "p.bin", folder, 0);
        await(() -> DownloadTaskDao.getInstance().getLoadedSize(id) > 0);
        // The first 300 ms lets in-flight work settle. Over the next 300 ms no request may arrive
        // and the stored segments must not change, so the pause halts every segment and keeps its
        // progress and the partial file.
        assertTrue(dm.setStateById(id, DownloadState.PAUSED));
        Thread.sleep(300);
        int requests = server.requests.size();
        List<DownloadSegment> kept = SegmentManager.getInstance().getSegments(id);
        Thread.sleep(300);
        assertEquals(requests, server.requests.size());
        assertEquals(kept.toString(), SegmentManager.getInstance().getSegments(id).toString());
        assertTrue(new File(folder, "p.bin").exists());
        assertEquals(DownloadState.PAUSED, stored(id).getDownloadState());

        served.chunkDelayMillis = 0;
        assertTrue(dm.resumeTask(id));
        awaitState(id, DownloadState.COMPLETED);
        assertArrayEquals(big, read("p.bin"));
        // Only requests made after the pause are read. Each kept segment must resume at begin plus
        // loaded size; for example, a segment 0-1048575 that had loaded 40,960 bytes asks for
        // bytes=40960-1048575. There is exactly one request per kept segment.
        List<String> later = ranges("/p.bin", requests);
        for (DownloadSegment s : kept) {
            assertTrue(later.contains("bytes=" + (s.getBegin() + s.getLoadedSize()) + "-" + s.getEnd()));
        }
        assertEquals(kept.size(), later.size());
    }

    @Test
    public void stopDeletesPartsForceResumeStartsOverRemoveDeletesTask() throws Exception {
        TestServer.Served served = server.serve("/s.bin", TestServer.data(6 << 20));
        served.chunkDelayMillis = 10;
        long id = dm.startDownload(server.url("/s.bin"), "s.bin", folder, 0);
        await(() -> DownloadTaskDao.getInstance().getLoadedSize(id) > 0);
        // Stop, unlike pause, leaves STOPPED with no stored segments and no partial file.
        assertTrue(DownloadServiceConnector.getInstance().stopTask(id));
        assertEquals(DownloadState.STOPPED, stored(id).getDownloadState());
        assertTrue(SegmentManager.getInstance().getSegments(id).isEmpty());
        assertFalse(new File(folder, "s.bin").exists());
        // The 200 ms lets straggling requests land before the baseline count is taken.
        Thread.sleep(200);
        int requests = server.requests.size();

        // forceResume starts over: the ranges requested after the baseline are exactly the new
        // segments' full begin-end spans.
        dm.forceResume(id);
        await(() -> DownloadTaskDao.getInstance().getLoadedSize(id) > 0);
        List<String> fresh = new ArrayList<>();
        for (DownloadSegment s : SegmentManager.getInstance().getSegments(id)) {
            fresh.add("bytes=" + s.getBegin() + "-" + s.getEnd());
        }
        assertEquals(fresh, ranges("/s.bin", requests));

        // While s.bin runs, a task stopped, started again and completed leaves the session open.
        served.chunkDelayMillis = 1000;
        TestServer.Served quick = server.serve("/q.bin", TestServer.data(300_000));
        quick.chunkDelayMillis = 500;
        long q = dm.startDownload(server.url("/q.bin"), "q.bin", folder, 0);
        awaitState(q, DownloadState.DOWNLOADING);
        assertTrue(DownloadServiceConnector.getInstance().stopTask(q));
        quick.chunkDelayMillis = 0;
        dm.forceResume(q);
        awaitState(q, DownloadState.COMPLETED);
        // The stored "session_id" is read after q completes. Starting another task must leave it
        // unchanged.
        int session = PreferenceManager.getDefaultSharedPreferences(app).getInt("session_id", 0);
        dm.startDownload(server.url("/q.bin"), "q2.bin", folder, 0);
        assertEquals(session, PreferenceManager.getDefaultSharedPreferences(app).getInt("session_id", 0));

        // Removing a paused task deletes both its stored row and its segments.
        assertTrue(dm.setStateById(id, DownloadState.PAUSED));
        dm.removeTask(id);
        assertNull(stored(id));
        assertTrue(SegmentManager.getInstance().getSegments(id).isEmpty());
    }

    @Test
    public void errorsEndAsTheRetryRulesSay() throws Exception {
        // Three failures run at once: 401 must end as UnAuthorizedException, a response without
        // length as ContentLengthException, and 500 as an IOException whose message ends ": 500".
        // The server sees exactly two GETs for /500.
        byte[] body = TestServer.data(300_000);
        server.serve("/401", body).status = 401;
        server.serve("/nolength", body).noLength = true;
        server.serve("/500", body).status = 500;
        long unauthorized = dm.startDownload(server.url("/401"), "a", folder, 0);
        long noLength = dm.startDownload(server.url("/nolength"), "b", folder, 0);
        long failing = dm.startDownload(server.url("/500"), "c", folder, body.length);
        awaitState(unauthorized, DownloadState.STOPPED);
        assertEquals(UnAuthorizedException.class, stored(unauthorized).getErrorInfo().getExceptionClass());
        awaitState(noLength, DownloadState.STOPPED);
        assertEquals(ContentLengthException.class, stored(noLength).getErrorInfo().getExceptionClass());
        awaitState(failing, DownloadState.STOPPED);
        TaskError error = stored(failing).getErrorInfo();
        assertEquals(IOException.class, error.getExceptionClass());
        assertTrue(error.getMessage().endsWith(": 500"));
        assertEquals(2, ranges("/500", 0).size());

        // 429: the segments are dropped and the task starts again as one segment.
        byte[] big = TestServer.data(6 << 20);
        TestServer.Served busy = server.serve("/429", big);
        busy.status = 429;
        long many = dm.startDownload(server.url("/429"), "d", folder, big.length);
        // The status is switched back to 200 only once the task is stored as single-segment. The
        // finished download then includes a request for the whole range, bytes=0-6291455.
        await(() -> stored(many).isSingleSegment());
        busy.status = 200;
        awaitState(many, DownloadState.COMPLETED);
        assertArrayEquals(big, read("d"));
        assertTrue(ranges("/429").contains("bytes=0-" + (big.length - 1)));
        // A server that ignores ranges answers each segment with the whole file: it too ends as one segment.
        server.serve("/whole", big).noRange = true;
        long whole = dm.startDownload(server.url("/whole"), "w", folder, 0);
        awaitState(whole, DownloadState.COMPLETED);
        assertArrayEquals(big, read("w"));

        // Leaves 10 available blocks, so the next download stops with StorageIOException.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        long full = dm.startDownload(server.url("/429"), "e", folder, 0);
        awaitState(full, DownloadState.STOPPED);
        assertEquals(StorageIOException.class, stored(full).getErrorInfo().getExceptionClass());
    }

    @Test
    public void waitsForConnectionAndResumesWhenItComesBack() throws Exception {
        byte[] big = TestServer.data(6 << 20);
        TestServer.Served served = server.serve("/n.bin", big);
        served.chunkDelayMillis = 10;
        byte[] small = TestServer.data(5000);
        server.serve("/n2.bin", small);
        long id = dm.startDownload(server.url("/n.bin"), "n.bin", folder, 0);
        await(() -> DownloadTaskDao.getInstance().getLoadedSize(id) > 0);
        // Binding a socket to an ephemeral port and closing it yields a port with no listener.
        // With tdm.probe.port set to it, the network callback below leaves running tasks in
        // WAIT_FOR_CONNECT.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        System.setProperty("tdm.probe.port", String.valueOf(closed.getLocalPort()));
        networkAvailable();
        awaitState(id, DownloadState.WAIT_FOR_CONNECT);
        // A task started while the engine waits for a connection waits too, and the running task's
        // notification says so.
        long other = dm.startDownload(server.url("/n2.bin"), "n2.bin", folder, 0);
        awaitState(other, DownloadState.WAIT_FOR_CONNECT);
        await(() -> "Waiting for connection".equals(notice("n.bin")));

        served.chunkDelayMillis = 0;
        // A listening socket on a new port. After the next network callback, accept must see a
        // connection within 10 s, and then both tasks finish. try-with-resources closes the
        // socket.
        try (ServerSocket probe = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("tdm.probe.port", String.valueOf(probe.getLocalPort()));
            probe.setSoTimeout(10_000);
            networkAvailable();
            probe.accept().close();
            awaitState(id, DownloadState.COMPLETED);
            awaitState(other, DownloadState.COMPLETED);
        }
        assertArrayEquals(big, read("n.bin"));
        assertArrayEquals(small, read("n2.bin"));
    }

    @Test
    public void restartFinishesStoredTasksWithTheirCookie() throws Exception {
        byte[] big = TestServer.data(6 << 20);
        TestServer.Served served = server.serve("/r.bin", big);
        served.chunkDelayMillis = 10;
        String url = server.url("/r.bin");
        // The cookie stored for the url must be persisted with each task and sent on every request
        // after the restart.
        CookieStore.getInstance().putCookie(url, "session=42");
        // Two runners take the scheduler's two threads; the third task waits IN_QUEUE.
        long[] ids = new long[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = dm.startDownload(url, "r" + i, folder, 0);
        }
        await(() -> DownloadTaskDao.getInstance().getLoadedSize(ids[0]) > 0
                && DownloadTaskDao.getInstance().getLoadedSize(ids[1]) > 0);
        assertEquals(DownloadState.IN_QUEUE, stored(ids[2]).getDownloadState());
        // The process ends: its threads stop and write nothing more.
        for (long id : ids) {
            // Sets the state only on the in-memory tasks, with no service call.
            dm.getTask(id).updateState(DownloadState.PAUSED);
        }
        // The 300 ms gives the runners time to stop, so the segments kept here are final.
        Thread.sleep(300);
        List<DownloadSegment> kept = SegmentManager.getInstance().getSegments(ids[0]);

        // A new process: the cookie store starts empty and the store is read back from its one file.
        AppHost.setStatic(CookieStore.class, "instance", null);
        app.onCreate();
        String[] files = app.getFilesDir().list();
        // The whole store lives in one file in the files directory, written at schema version 3.
        assertEquals(1, files.length);
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), files[0]).toPath())).contains("\"schemaVersion\":3"));
        // The store still says DOWNLOADING: the in-memory PAUSED never reached it. The cookie and
        // segments come back as they were.
        assertEquals(DownloadState.DOWNLOADING, stored(ids[0]).getDownloadState());
        assertEquals("session=42", stored(ids[0]).getCookie());
        assertEquals(kept.toString(), SegmentManager.getInstance().getSegments(ids[0]).toString());
        served.chunkDelayMillis = 0;
        // A fresh service and connection pick up all three stored tasks, including the one that
        // was IN_QUEUE. Every request the server saw carried the cookie.
        service = AppHost.start();
        connect();
        for (int i = 0; i < 3; i++) {
            awaitState(ids[i], DownloadState.COMPLETED);
            assertArrayEquals(big, read("r" + i));
        }
        for (TestServer.Seen seen : server.requests) {
            assertEquals("session=42", seen.header("Cookie"));
        }
    }

    @Test
    public void bootAndConnectivityBroadcastsBindTheService() throws Exception {
        // For each broadcast, clears the connector singleton, counts bound connections and sends
        // the broadcast. It then waits for a new binding whose connector must reach the running
        // service's downloader.
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, ConnectivityManager.CONNECTIVITY_ACTION}) {
            AppHost.setStatic(DownloadServiceConnector.class, "instance", null);
            int bound = shadowOf(app).getBoundServiceConnections().size();
            app.sendBroadcast(new Intent(action));
            await(() -> shadowOf(app).getBoundServiceConnections().size() > bound);
            Thread.sleep(50);
            assertEquals(service.getDownloader(), connect().getDownloader());
        }
    }

    @Test
    public void olderStoreFilesGainTheNewFieldsAndTheNewVersion() throws Exception {
        File file = new File(app.getFilesDir(), "default.realm.json");
        String fields = "\"id\",\"url\",\"folderPath\",\"name\",\"size\",\"downloadStateInt\",\"startedTime\","
                + "\"lastUpdatedTime\",\"errorInfoStr\",\"extraParamsStr\"";
        String row = "{\"id\":7,\"url\":\"http://127.0.0.1/x\",\"folderPath\":\"/f\",\"name\":\"x\",\"size\":10,"
                + "\"downloadStateInt\":8,\"startedTime\":1,\"lastUpdatedTime\":2,\"errorInfoStr\":null,\"extraParamsStr\":null";
        // Writes a store file at version 1, then at version 2. Version 2 adds a singleSegment
        // field, set to true in the row.
        for (int version = 1; version < 3; version++) {
            String more = version == 2 ? ",\"singleSegment\"" : "";
            Files.write(file.toPath(), ("{\"schemaVersion\":" + version + ",\"tables\":{\"DownloadTask\":{\"fields\":["
                    + fields + more + "],\"rows\":[" + row + (version == 2 ? ",\"singleSegment\":true}" : "}")
                    + "]}}}").getBytes());
            // Reloading the store must keep the row, take singleSegment only from version 2, leave
            // the cookie null, and rewrite the file at version 3 with a cookie field.
            app.onCreate();
            DownloadTask task = stored(7);
            assertEquals("x", task.getName());
            assertEquals(version == 2, task.isSingleSegment());
            assertNull(task.getCookie());
            String saved = new String(Files.readAllBytes(file.toPath()));
            assertTrue(saved, saved.contains("\"schemaVersion\":3") && saved.contains("\"cookie\""));
        }
    }

    @Test
    public void notificationsFollowTheTask() throws Exception {
        byte[] body = TestServer.data(3 << 20);
        TestServer.Served a = server.serve("/a.bin", body);
        a.chunkDelayMillis = 20;
        server.serve("/b.bin", body).chunkDelayMillis = 20;
        long first = dm.startDownload(server.url("/a.bin"), "a.bin", folder, 0);
        // Formatted with the platform formatter so the expected " of <size>" text matches what the
        // notification shows.
        String size = Formatter.formatFileSize(app, body.length);
        await(() -> notice("a.bin") != null && notice("a.bin").contains(" of " + size));
        long second = dm.startDownload(server.url("/b.bin"), "b.bin", folder, 0);
        await(() -> notice("b.bin") != null);

        a.chunkDelayMillis = 0;
        await(() -> "Download complete".equals(notice("a.bin")));
        // Tapping the completion notification opens MainActivity with KEY_SELECTED_TAB set to 1.
        Intent tap = shadowOf(notification("a.bin").contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(1, tap.getIntExtra("KEY_SELECTED_TAB", 0));
        // Removing it as the list does leaves no notification for it.
        DownloadServiceConnector.getInstance().stopTask(first);
        dm.removeTask(first);
        DownloadNotifier.getInstance().cancelNotification(first);
        assertNull(notification("a.bin"));

        // A stopped task keeps its notification, with the text "Download canceled".
        assertTrue(DownloadServiceConnector.getInstance().stopTask(second));
        await(() -> "Download canceled".equals(notice("b.bin")));

        // With notifications turned off, c.bin gets no notification, even 300 ms after status 8 is
        // broadcast.
        Preferences.setShowNotifications(false);
        server.serve("/c.bin", body);
        long third = dm.startDownload(server.url("/c.bin"), "c.bin", folder, 0);
        await(() -> statuses(third).contains(8));
        Thread.sleep(300);
        assertNull(notification("c.bin"));
    }

    private void networkAvailable() {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Calls onAvailable, with a null Network, on every callback registered with the
        // ConnectivityManager shadow, as if a network came up.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
    }

    /**
     * First posted notification whose title equals the given one, or null if none matches.
     */
    private Notification notification(String title) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    private String notice(String title) {
        Notification n = notification(title);
        // Null when no such notification exists. String.valueOf turns a missing text into "null".
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private DownloadServiceConnector connect() {
        DownloadServiceConnector connector = DownloadServiceConnector.getInstance();
        // Idling the main looper delivers the service binding before the connector is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return connector;
    }

    private static DownloadTask stored(long id) {
        return DownloadTaskDao.getInstance().findTaskById(id);
    }

    private byte[] read(String name) throws Exception {
        return Files.readAllBytes(new File(folder, name).toPath());
    }

    private List<String> ranges(String path) {
        return ranges(path, 0);
    }

    /** The Range headers of the GET requests for a path from the given request on, sorted. */
    private List<String> ranges(String path, int from) {
        List<String> list = new ArrayList<>();
        // Reads only requests at index from onward. The list is sorted, so comparisons do not
        // depend on the order in which segments sent their requests.
        for (TestServer.Seen seen : server.requests.subList(from, server.requests.size())) {
            if (seen.path.equals(path) && seen.method.equals("GET")) {
                list.add(seen.header("Range"));
            }
        }
        list.sort(null);
        return list;
    }

    /**
     * Status codes broadcast for the task, in arrival order. A broadcast without a status adds -1.
     */
    private List<Integer> statuses(long id) {
        List<Integer> list = new ArrayList<>();
        for (Intent b : broadcasts) {
            if (b.getAction().equals("download_status") && b.getLongExtra("dm_file_id", 0) == id) {
                list.add(b.getIntExtra("status", -1));
            }
        }
        return list;
    }

    private static void awaitState(long id, DownloadState state) throws InterruptedException {
        await(() -> stored(id) != null && stored(id).getDownloadState() == state);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds. Each pass idles the main looper first, so
        // main-thread callbacks run, and a missed deadline fails with "timed out".
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
