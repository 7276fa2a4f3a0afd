package com.talratix.soft.tdm.sdk.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.talratix.soft.tdm.AppHost;
import com.talratix.soft.tdm.TestServer;
import com.talratix.soft.tdm.activity.settings.Preferences;
import com.talratix.soft.tdm.sdk.connection.NetworkMonitor;
import com.talratix.soft.tdm.sdk.dm.core.DownloadManager;
import com.talratix.soft.tdm.sdk.dm.core.DownloadState;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The download engine as the app joins it: DownloadManager reached through the bound service. */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private DownloadService service;
    private DownloadManager dm;
    private TestServer server;
    private String folder;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        service = AppHost.start();
        dm = (DownloadManager) connect().getDownloader();
        await(NetworkMonitor::isConnected);
        server = new TestServer();
        folder = Preferences.getDownloadFolderFile().getAbsolutePath();
        IntentFilter filter = new IntentFilter("download_status");
        filter.addAction("download_progress");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        service.onDestroy();
        server.stop();
    }

    @Test
    public void downloadsInPageAlignedParallelSegments() throws Exception {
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
        assertEquals(id, dm.startDownload(server.url("/big.bin"), "big.bin", folder, 0));
        // Loaded sizes are saved per segment while the segments run side by side.
        await(() -> SegmentManager.getInstance().getSegments(id).stream()
                .filter(s -> s.getLoadedSize() > 0 && s.getLoadedSize() <= s.getEnd() - s.getBegin()).count() > 1);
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
        await(() -> statuses(id).contains(8));
        assertEquals(List.of(2, 3, 4, 7, 8), statuses(id));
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
        assertEquals(List.of("bytes=0-99999"), ranges("/small.bin"));

        long textId = dm.startDownload(server.url("/text.txt"), "text.txt", folder, text.length);
        awaitState(textId, DownloadState.COMPLETED);
        assertArrayEquals(text, read("text.txt"));
    }

    private DownloadServiceConnector connect() {
        DownloadServiceConnector connector = DownloadServiceConnector.getInstance();
        shadowOf(Looper.getMainLooper()).idle();
        return connector;
    }

    private static DownloadTask stored(long id) {
        return DownloadTaskDao.getInstance().findTaskById(id);
    }

    private byte[] read(String name) throws Exception {
        return Files.readAllBytes(new File(folder, name).toPath());
    }

    /** The Range headers of the GET requests for a path, in the order they came. */
    private List<String> ranges(String path) {
        List<String> list = new ArrayList<>();
        for (TestServer.Seen seen : server.requests) {
            if (seen.path.equals(path) && seen.method.equals("GET")) {
                list.add(seen.header("Range"));
            }
        }
        list.sort(null);
        return list;
    }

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
