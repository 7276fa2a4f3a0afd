/*
 * These tests pin down the download engine's rules. They cover how SegmentManager splits a task's
 * byte range, which state DownloadManager.retryTask picks from the error a task last failed with,
 * and that DAO inserts from several threads get distinct ids. They also check that
 * AdaptiveRandomAccessFile keeps bytes it seeks over and that ResponseStreams inflates only gzip
 * bodies. The retry helpers build a stored three-MiB task with segments, mark it ERROR with a
 * TaskError, call retryTask, then compare the in-memory task with its stored copy. SegmentManager
 * and the DAO are shared singletons, so each task gets its own id.
 */
package com.talratix.soft.tdm.sdk.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talratix.soft.tdm.AppHost;
import com.talratix.soft.tdm.sdk.client.ResponseStreams;
import com.talratix.soft.tdm.sdk.dm.core.DownloadConfig;
import com.talratix.soft.tdm.sdk.dm.core.DownloadManager;
import com.talratix.soft.tdm.sdk.dm.core.DownloadState;
import com.talratix.soft.tdm.sdk.dm.core.task.TaskError;
import com.talratix.soft.tdm.sdk.dm.exception.CreateFileException;
import com.talratix.soft.tdm.sdk.dm.exception.ManyRequestException;
import com.talratix.soft.tdm.sdk.dm.store.DownloadSegment;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTaskDao;
import com.talratix.soft.tdm.sdk.dm.store.SegmentManager;
import com.talratix.soft.tdm.storage.seekable.AdaptiveRandomAccessFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** The rules the download jobs rest on: the segment split, retryTask's branches, gzip bodies. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
    /**
     * Set only by the retry test, which starts the service host; tearDown stops it so the next
     * test starts without a running service.
     */
    private DownloadService service;

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            AppHost.stop(service);
        }
    }

    @Test
    public void filesAreSplitIntoContiguousPageAlignedSegments() {
        // The pool size caps how many segments a large file gets, so the expected counts for the
        // bigger rows are derived from it.
        int pool = DownloadConfig.getSegmentPoolSize();
        long mib = 1 << 20;
        // Each row is a file size and the segment count expected for it; -1 skips the count check.
        // A size of 2 MiB + 1 still gives one segment, since a split would leave a one-byte piece
        // under the 2 MiB minimum. A 6 MiB file gives three 2 MiB segments, or fewer when the pool
        // is smaller.
        long[][] sizeAndCount = {{mib, 1}, {2 * mib, 1}, {2 * mib + 1, 1},
                {6 * mib, Math.min(pool, 3)}, {100 * mib, Math.max(pool, 4)}, {100 * mib + 123, -1}};
        for (int i = 0; i < sizeAndCount.length; i++) {
            long size = sizeAndCount[i][0];
            DownloadTask task = new DownloadTask("http://127.0.0.1/x", "/f", "x", size);
            // Ids 100 and up keep each row's segments apart from other rows and tests in the
            // shared SegmentManager.
            task.setId(100 + i);
            SegmentManager.getInstance().createSegments(task);
            List<DownloadSegment> segments = SegmentManager.getInstance().getSegments(task.getId());
            if (sizeAndCount[i][1] > 0) {
                assertEquals("segments of " + size, sizeAndCount[i][1], segments.size());
            }
            long next = 0;
            for (DownloadSegment s : segments) {
                assertEquals(next, s.getBegin());
                // Every segment begins on a 4096-byte boundary.
                assertEquals(0, s.getBegin() % 4096);
                // Only the final segment, the one ending at the last byte, may be shorter than 2
                // MiB.
                assertTrue(s.getEnd() - s.getBegin() + 1 >= 2 * mib || s.getEnd() == size - 1);
                assertEquals(DownloadState.IN_QUEUE, s.getDownloadState());
                next = s.getEnd() + 1;
            }
            // After the loop, next must equal the file size, so the segments cover every byte
            // once, with no gap or overlap.
            assertEquals(size, next);
        }
        DownloadTask single = new DownloadTask("http://127.0.0.1/y", "/f", "y", 7 * mib);
        single.setId(200);
        // A single segment ignores the pool and the minimum size: it spans 0 to size - 1, here 7
        // MiB - 1.
        SegmentManager.getInstance().createSingleSegment(single);
        DownloadSegment one = SegmentManager.getInstance().getSegments(200).get(0);
        assertEquals(0, one.getBegin());
        assertEquals(7 * mib - 1, one.getEnd());
    }

    @Test
    public void retryTaskPausesResumesOrStopsByTheLastError() throws Exception {
        service = AppHost.start();
        DownloadServiceConnector connector = DownloadServiceConnector.getInstance();
        // Robolectric leaves the main looper's queued work pending until idled, so it is run
        // before the downloader is read.
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager dm = (DownloadManager) connector.getDownloader();
        List<DownloadTask> told = new ArrayList<>();
        // Collects each task the service reports as stopped, so the test can tell which stops
        // reach the listener.
        service.setTaskStopListener(told::add);

        // An interrupted download is only paused.
        assertEquals(DownloadState.PAUSED, retry(dm, new InterruptedException()).getDownloadState());
        // File-creation and file-not-found errors stop the task and keep its error info. An empty
        // message stays empty rather than being replaced, and none of these stops reach the
        // listener.
        DownloadTask stopped = retry(dm, new CreateFileException());
        assertEquals(DownloadState.STOPPED, stopped.getDownloadState());
        assertEquals(CreateFileException.class, stopped.getErrorInfo().getExceptionClass());
        assertEquals(DownloadState.STOPPED, retry(dm, new FileNotFoundException("gone")).getDownloadState());
        assertEquals("", retry(dm, new FileNotFoundException("")).getErrorInfo().getMessage());
        assertTrue(told.isEmpty());

        // A network error resumes once; the second of its class stops the task and tells the listener.
        DownloadTask network = retry(dm, new IOException("reset"));
        // The first network error resumes the task and keeps its segments, so the download
        // continues from them.
        assertEquals(DownloadState.RESUME, network.getDownloadState());
        assertTrue(SegmentManager.getInstance().getSegments(network.getId()).size() > 0);
        fail(network, new TaskError(new IOException("reset")));
        // A second failure of the same exception class stops the task, keeps the message, and is
        // the first stop passed to the listener.
        dm.retryTask(network);
        assertEquals(DownloadState.STOPPED, stored(network).getDownloadState());
        assertEquals("reset", stored(network).getErrorInfo().getMessage());
        assertEquals(List.of(network), told);

        // These two errors resume the task after clearing its segments, so it restarts from
        // scratch. Only ManyRequestException also switches it to a single segment.
        for (Exception restart : new Exception[] {new IllegalStateException(), new ManyRequestException()}) {
            DownloadTask task = retry(dm, restart);
            assertEquals(DownloadState.RESUME, task.getDownloadState());
            assertTrue(SegmentManager.getInstance().getSegments(task.getId()).isEmpty());
            assertEquals(restart instanceof ManyRequestException, task.isSingleSegment());
        }

        DownloadTask unknown = task();
        // An error whose exception class name cannot be resolved stops the task and is reported,
        // making the listener's second call.
        fail(unknown, new TaskError("com.example.Gone", "?"));
        dm.retryTask(unknown);
        assertEquals(DownloadState.STOPPED, stored(unknown).getDownloadState());
        assertEquals(2, told.size());
    }

    @Test
    public void tasksInsertedAtOnceGetTheirOwnIds() throws Exception {
        // A concurrent set, because four threads add to it at once.
        Set<Long> ids = ConcurrentHashMap.newKeySet();
        List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            threads.add(new Thread(() -> {
                for (int i = 0; i < 25; i++) {
                    ids.add(DownloadTaskDao.getInstance().insertTask(new DownloadTask("http://127.0.0.1/i", "/f", "i", 1)));
                }
            }));
        }
        threads.forEach(Thread::start);
        for (Thread thread : threads) {
            thread.join();
        }
        // Four threads insert 25 tasks each. Any id handed out twice would collapse in the set and
        // leave fewer than 100.
        assertEquals(100, ids.size());
    }

    @Test
    public void segmentWriterKeepsTheBytesItSeeksOver() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "w.bin");
        Files.write(file.toPath(), "abcdefghij".getBytes());
        // An 8-byte buffer: "XY" goes to offset 0, then a seek to 5 and "Z". The bytes "cde"
        // between them and "ghij" after must survive the flush.
        AdaptiveRandomAccessFile out = new AdaptiveRandomAccessFile(file, "rw", 8);
        out.write("XY".getBytes(), 0, 2);
        out.seek(5);
        out.write("Z".getBytes(), 0, 1);
        out.close();
        assertEquals("XYcdeZghij", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void gzipBodiesAreInflatedOthersPassAsTheyCame() throws Exception {
        // Highly repetitive text, so the gzip stream is far smaller than the input and a
        // pass-through would be obvious.
        byte[] text = "inflate me ".repeat(1000).getBytes();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(text);
        }
        // With a gzip Content-Encoding the stream yields the original text. Without one it yields
        // the compressed bytes unchanged.
        assertArrayEquals(text, body(zipped.toByteArray(), "gzip"));
        assertArrayEquals(zipped.toByteArray(), body(zipped.toByteArray(), null));
    }

    private static byte[] body(byte[] bytes, String encoding) throws IOException {
        // Builds a minimal in-memory 200 response around the bytes, with no media type and no
        // network.
        Response.Builder builder = new Response.Builder()
                .request(new Request.Builder().url("http://127.0.0.1/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(null, bytes));
        if (encoding != null) {
            builder.header("Content-Encoding", encoding);
        }
        try (InputStream in = ResponseStreams.openBodyStream(builder.build())) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            in.transferTo(all);
            return all.toByteArray();
        }
    }

    /** A stored task whose segments failed with the given error, then retryTask. */
    private static DownloadTask retry(DownloadManager dm, Exception error) {
        DownloadTask task = task();
        fail(task, new TaskError(error));
        dm.retryTask(task);
        // The stored copy must match the in-memory state, showing that retryTask wrote its
        // decision to the store.
        assertEquals(task.getDownloadState(), stored(task).getDownloadState());
        return task;
    }

    /** As the runner marks a task whose last segment failed. */
    private static void fail(DownloadTask task, TaskError error) {
        // The error info is set before the state moves to ERROR, matching how a failed task is
        // marked.
        task.setErrorInfo(error);
        task.updateState(DownloadState.ERROR);
    }

    private static DownloadTask task() {
        // 3 << 20 is 3 MiB, large enough for createSegments to produce segments, so a test can see
        // whether retryTask keeps or clears them.
        DownloadTask task = new DownloadTask("http://127.0.0.1/r", "/nowhere", "r", 3 << 20);
        DownloadTaskDao.getInstance().insertTask(task);
        SegmentManager.getInstance().createSegments(task);
        return task;
    }

    private static DownloadTask stored(DownloadTask task) {
        return DownloadTaskDao.getInstance().findTaskById(task.getId());
    }
}
