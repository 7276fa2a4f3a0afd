/*
 * Runs the task screen end to end against a local TestServer that serves 100000 bytes at /file.bin
 * and a running DownloadService, and checks the header errors of MediaInfoLoader directly. setUp
 * mounts emulated external storage with registered block stats, starts the service, the server and
 * the main screen; tearDown stops the service and the server. The flows share helpers that must be
 * used in order: open records the started-for-result intent in the started field, type submits a
 * URL and waits for the loader, start presses start and hands the result back against that same
 * intent, and finished polls the task store until the file is complete.
 */
package com.talratix.soft.tdm.activity.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.talratix.soft.tdm.AppHost;
import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.TestServer;
import com.talratix.soft.tdm.activity.browser.WebBrowser;
import com.talratix.soft.tdm.activity.main.MainActivity;
import com.talratix.soft.tdm.activity.settings.Preferences;
import com.talratix.soft.tdm.models.DownloadInfo;
import com.talratix.soft.tdm.sdk.dm.DownloadService;
import com.talratix.soft.tdm.sdk.dm.core.DownloadState;
import com.talratix.soft.tdm.sdk.dm.exception.BadRequestException;
import com.talratix.soft.tdm.sdk.dm.exception.PrivacyException;
import com.talratix.soft.tdm.sdk.dm.exception.UnAuthorizedException;
import com.talratix.soft.tdm.sdk.dm.exception.UnsupportedFormatException;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTaskDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The task screen, opened as the app opens it (floating button, VIEW intent, the browser's
 * download dialog) on files served from 127.0.0.1, through to the finished download.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CreateTaskTest {
    /**
     * One body shared by every test; its 100000 bytes are what the screen shows as 100 kB and what
     * each finished download must match byte for byte.
     */
    private static final byte[] BODY = TestServer.data(100000);
    private DownloadService service;
    private TestServer server;
    private MainActivity main;
    /**
     * Set by open and read by start and by the permission test, so in each test an open must come
     * before the result is handed back.
     */
    private Intent started;

    @Before
    public void setUp() throws Exception {
        // Storage is marked mounted and its directory gets stats of 1000 blocks, all free and
        // available, so space checks on external storage have numbers to read before the service
        // and main screen start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        // Started before the main screen is launched and stopped in tearDown; the test's downloads
        // complete through it.
        service = AppHost.start();
        server = new TestServer();
        server.serve("/file.bin", BODY);
        main = AppHost.launchMain().get();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop(service);
        server.stop();
    }

    @Test
    public void fabTypedUrlShowsInfoAndStartsDownload() throws Exception {
        grantStorage();
        CreateTaskActivity task = open(main, main.findViewById(R.id.fab));
        // An empty field loads nothing.
        type(task, " ");
        // No request reaches the server, and none of the progress, content or error views is
        // shown.
        assertTrue(server.requests.isEmpty());
        for (int id : new int[] {R.id.file_progress, R.id.content_layout, R.id.file_error}) {
            assertEquals(View.GONE, task.findViewById(id).getVisibility());
        }
        // No answer within the wait shows the error view, and start answers nothing.
        server.serve("/slow", new byte[10]).delayMillis = 25000;
        // type returns once the progress view hides; its own limit is 600 polls of 50 ms, about 30
        // s, which is above the 25 s delay, so the screen's shorter wait is what ends the load.
        type(task, server.url("/slow"));
        assertEquals(View.VISIBLE, task.findViewById(R.id.file_error).getVisibility());
        assertEquals(View.GONE, task.findViewById(R.id.content_layout).getVisibility());
        // Start with no loaded file info must leave the screen open.
        task.findViewById(R.id.task_start).performClick();
        assertFalse(task.isFinishing());

        type(task, server.url("/file.bin"));
        // Request 0 went to /slow, so the second logged request is the one for /file.bin, and it
        // is a HEAD: only headers are fetched at this point.
        assertEquals("HEAD", server.requests.get(1).method);
        assertEquals(View.VISIBLE, task.findViewById(R.id.content_layout).getVisibility());
        assertEquals(View.GONE, task.findViewById(R.id.file_error).getVisibility());
        assertEquals("Name: file.bin", text(task, R.id.file_name));
        // 100000 bytes shown as 100 kB means the size is given in decimal kilobytes.
        assertEquals("Size: 100 kB", text(task, R.id.file_size));
        assertEquals("Type: application/octet-stream", text(task, R.id.file_type));
        assertTrue(AppHost.picture(task, "create_task").length() > 0);

        // start returns the DownloadInfo carried in the result, whose fields come from the HEAD
        // answer checked above.
        DownloadInfo info = start(task, main);
        assertEquals(server.url("/file.bin"), info.getUrl());
        assertEquals("file.bin", info.getFileName());
        assertEquals("application/octet-stream", info.getContentType());
        assertEquals(BODY.length, info.getContentLength());
        // The file ends up in the stored download folder, under the name taken from the URL's last
        // path segment.
        assertArrayEquals(BODY, finished(server.url("/file.bin"), "file.bin", Preferences.getDownloadFolderFile()));
    }

    @Test
    public void viewIntentChosenTreeFolderReceivesFile() throws Exception {
        grantStorage();
        // Documents is registered under the system documents authority, so the tree picked below
        // resolves to files under emulated external storage.
        Robolectric.setupContentProvider(Documents.class, "com.android.externalstorage.documents");
        File chosen = new File(Environment.getExternalStorageDirectory(), "Movies");
        // The directory must exist before the pick; mkdirs returns false when it already exists,
        // which would fail here.
        assertTrue(chosen.mkdirs());
        // main is replaced by a screen launched with a VIEW intent for the file URL; that screen
        // starts the task screen itself, so open gets no button to press.
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/file.bin")))).setup().get();
        CreateTaskActivity task = open(main, null);
        // Nothing is typed here: the task screen loads the URL it received, so the test polls
        // until the content view appears.
        await(() -> task.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        assertEquals("Name: file.bin", text(task, R.id.file_name));
        TextView folder = task.findViewById(R.id.task_folder).findViewById(R.id.sub_title);
        assertEquals(Preferences.getDownloadFolderFile().getAbsolutePath(), folder.getText().toString());

        task.findViewById(R.id.task_folder).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(task).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Intent tree = new Intent().setData(DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary:Movies"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // After an OK answer with the Movies tree, both the folder row and the stored preference
        // switch to the directory created above.
        shadowOf(task).receiveResult(picker.intent, Activity.RESULT_OK, tree);
        assertEquals(chosen.getAbsolutePath(), folder.getText().toString());
        assertEquals(chosen, Preferences.getDownloadFolderFile());

        start(task, main);
        // The download then completes inside the chosen folder rather than the earlier default.
        assertArrayEquals(BODY, finished(server.url("/file.bin"), "file.bin", chosen));
    }

    @Test
    public void storagePermissionAskedThenDeniedOrGranted() throws Exception {
        // No grantStorage here, so pressing start asks for the write permission before anything
        // else.
        CreateTaskActivity task = open(main, main.findViewById(R.id.fab));
        type(task, server.url("/file.bin"));
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        task.findViewById(R.id.task_start).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(task).getLastRequestedPermission();
        assertArrayEquals(asked, request.requestedPermissions);
        // The test calls the result callback itself with the recorded request code; a denial shows
        // the snackbar below and keeps the screen open.
        task.onRequestPermissionsResult(request.requestCode, asked, new int[] {PackageManager.PERMISSION_DENIED});
        // Idling runs whatever the callback posted before the snackbar text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Without storage permission the file cannot be saved.",
                text(task, android.support.design.R.id.snackbar_text));
        assertFalse(task.isFinishing());

        // Start is pressed again and the permission granted before the answer arrives, so the
        // granted answer finishes the screen.
        task.findViewById(R.id.task_start).performClick();
        grantStorage();
        task.onRequestPermissionsResult(request.requestCode, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(task.isFinishing());
        // Robolectric does not deliver the result by itself, so the task's result code and data
        // are handed to main with the intent recorded by open.
        shadowOf(main).receiveResult(started, shadowOf(task).getResultCode(), shadowOf(task).getResultIntent());
        assertArrayEquals(BODY, finished(server.url("/file.bin"), "file.bin", Preferences.getDownloadFolderFile()));
    }

    @Test
    public void browserDownloadSendsPageCookie() throws Exception {
        grantStorage();
        // The browser button starts WebBrowser; its recorded intent is replayed to build the real
        // browser activity.
        main.findViewById(R.id.browser).performClick();
        WebBrowser browser = Robolectric.buildActivity(WebBrowser.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        String url = server.url("/file.bin");
        // The cookie is set for the file URL in the shared CookieManager, and the test expects it
        // on both the HEAD and the download request.
        CookieManager.getInstance().setCookie(url, "sid=42");
        WebView web = browser.findViewById(R.id.browser);
        // Calls the web view's download listener as a page download would: user agent, empty
        // content disposition, MIME type and the body length.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "agent", "", "application/octet-stream", BODY.length);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the browser's dialog starts the task screen for result with request code 1,
        // checked just below.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult next = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(1, next.requestCode);
        CreateTaskActivity task = Robolectric.buildActivity(CreateTaskActivity.class, next.intent).setup().get();
        await(() -> task.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        assertEquals("HEAD", server.requests.get(0).method);
        assertEquals("sid=42", server.requests.get(0).header("Cookie"));

        task.findViewById(R.id.task_start).performClick();
        // The task's result goes to the browser, the activity that started it, not to main.
        shadowOf(browser).receiveResult(next.intent, shadowOf(task).getResultCode(), shadowOf(task).getResultIntent());
        assertArrayEquals(BODY, finished(url, "file.bin", Preferences.getDownloadFolderFile()));
        // The last logged request is the download itself, and it carries the same cookie as the
        // HEAD.
        assertEquals("sid=42", server.requests.get(server.requests.size() - 1).header("Cookie"));
    }

    @Test
    public void headerAnswersGiveTheirErrors() throws Exception {
        // Each path is set up to fail one header check: an HTML content type, status 401 and
        // status 400.
        server.serve("/page", new byte[10]).contentType = "text/html; charset=utf-8";
        server.serve("/auth", new byte[10]).status = 401;
        server.serve("/bad", new byte[10]).status = 400;
        // /missing has nothing served, and the /watch path with a v query is expected to give a
        // PrivacyException rather than a header error.
        assertNull(load("/file.bin").getError());
        assertTrue(load("/page").getError() instanceof UnsupportedFormatException);
        assertTrue(load("/auth").getError() instanceof UnAuthorizedException);
        assertTrue(load("/bad").getError() instanceof BadRequestException);
        assertTrue(load("/missing").getError() instanceof BadRequestException);
        assertTrue(load("/watch?v=abc").getError() instanceof PrivacyException);
    }

    private DownloadInfo load(String path) {
        // The loader is built on the application context and run directly through loadInBackground
        // on the test thread, so no LoaderManager or looper is involved.
        Bundle args = MediaInfoLoader.buildArgs(server.url(path), true);
        return (DownloadInfo) new MediaInfoLoader(RuntimeEnvironment.getApplication(), args).loadInBackground();
    }

    private static void grantStorage() {
        // The grant goes to the application shadow, so permission checks from any activity see it;
        // the permission test grants only after its denial.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Opens the task screen the activity started for its result (request code 1). */
    private CreateTaskActivity open(Activity from, View button) {
        // A null button means the activity has already started the task screen itself, as the VIEW
        // intent does.
        if (button != null) {
            button.performClick();
        }
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(1, next.requestCode);
        // Kept so that start and the permission test can hand the result back against the same
        // intent.
        started = next.intent;
        return Robolectric.buildActivity(CreateTaskActivity.class, started).setup().get();
    }

    private static void type(CreateTaskActivity task, String url) throws InterruptedException {
        EditText field = task.findViewById(R.id.task_url);
        // Setting the text alone loads nothing; the done editor action is what makes the screen
        // load the URL.
        field.setText(url);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The wait idles the main looper each round, so loader results delivered on the main
        // thread are applied.
        await(() -> task.findViewById(R.id.file_progress).getVisibility() == View.GONE);
    }

    /** Presses start and hands the answer back to the caller, as the system does. */
    private DownloadInfo start(CreateTaskActivity task, Activity caller) {
        task.findViewById(R.id.task_start).performClick();
        // A RESULT_OK code and a finishing screen show that start accepted the loaded info.
        assertEquals(Activity.RESULT_OK, shadowOf(task).getResultCode());
        assertTrue(task.isFinishing());
        Intent data = shadowOf(task).getResultIntent();
        // Hands the same data to the caller with OK, as the system would after the task screen
        // finishes.
        shadowOf(caller).receiveResult(started, Activity.RESULT_OK, data);
        // The info travels in the result as a Serializable under PARAM_FILE_INFO.
        return (DownloadInfo) data.getSerializableExtra("PARAM_FILE_INFO");
    }

    /**
     * The downloaded bytes once the task completed. The main looper does not run meanwhile: the
     * lists of the main screen are not what is tested here.
     */
    private static byte[] finished(String url, String name, File folder) throws Exception {
        // Done only once the store holds a task for this url, name and folder path and its state
        // is COMPLETED; a missing task counts as not done yet.
        BooleanSupplier done = () -> {
            DownloadTask task = DownloadTaskDao.getInstance().findTask(url, name, folder.getAbsolutePath());
            return task != null && task.getDownloadState() == DownloadState.COMPLETED;
        };
        // Polls every 50 ms for at most 600 rounds, about 30 s; the assert after the loop fails
        // the test if the time ran out.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
        // Reads the finished file straight from the folder on disk.
        return Files.readAllBytes(new File(folder, name).toPath());
    }

    /**
     * Same bound as finished, about 30 s, but the main looper is idled before each sleep; the
     * condition is checked once more afterwards so the last round counts.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Plays the system's external-storage documents provider over the emulated storage's files. */
    public static class Documents extends ContentProvider {
        /**
         * A document id is taken as volume:path, and everything after the first colon becomes a
         * path under external storage, so primary:Movies/file.bin maps to Movies/file.bin there;
         * an id with no colon gives -1 + 1 = 0, and the whole id is used.
         */
        private static File file(String id) {
            return new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String id = DocumentsContract.getDocumentId(uri);
            // A URI ending in /children lists the directory's files with ids made from the parent
            // id, a slash and the name; any other URI describes just the document itself. Files
            // that do not exist are skipped, so a missing document gives an empty cursor.
            boolean children = uri.getPath().endsWith("/children");
            File[] files = children ? file(id).listFiles() : new File[] {file(id)};
            for (File file : files) {
                if (!file.exists()) {
                    continue;
                }
                // Every row claims both create and write support, so callers may create and write
                // documents anywhere in the tree.
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, children ? id + "/" + file.getName() : id)
                        .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                        .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                        .add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_WRITE)
                        .add(Document.COLUMN_SIZE, file.length())
                        .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The method name is not checked, so every call is handled as a document creation,
            // reading the parent tree URI under the uri key as DocumentsContract.createDocument
            // sends it; for parent primary:Movies and name file.bin the new id is
            // primary:Movies/file.bin.
            Uri parent = extras.getParcelable("uri");
            String id = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
            try {
                boolean dir = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE));
                // Makes a directory or an empty file according to the requested MIME type; a name
                // that already exists or any failure gives null, so no URI is returned.
                if (!(dir ? file(id).mkdir() : file(id).createNewFile())) {
                    return null;
                }
            } catch (IOException e) {
                return null;
            }
            Bundle out = new Bundle();
            // The new document's URI is built under the parent tree and returned under the uri
            // key, which is where DocumentsContract.createDocument reads it.
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, id));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the mapped file directly with the caller's mode string, so data written
            // through the provider lands in the emulated storage's files.
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
