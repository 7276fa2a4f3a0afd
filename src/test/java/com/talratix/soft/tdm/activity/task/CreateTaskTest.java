package com.talratix.soft.tdm.activity.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.talratix.soft.tdm.AppHost;
import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.TestServer;
import com.talratix.soft.tdm.activity.main.MainActivity;
import com.talratix.soft.tdm.activity.settings.Preferences;
import com.talratix.soft.tdm.sdk.dm.DownloadService;
import com.talratix.soft.tdm.sdk.dm.core.DownloadState;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CreateTaskTest {
    private DownloadService service;
    private TestServer server;
    private MainActivity main;
    private Intent started;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        service = AppHost.start();
        server = new TestServer();
        main = AppHost.launchMain().get();
    }

    @After
    public void tearDown() {
        service.onDestroy();
        server.stop();
    }

    @Test
    public void typedUrlShowsInfoAndDownloadsIntoFolder() throws Exception {
        byte[] body = TestServer.data(100000);
        server.serve("/file.bin", body);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CreateTaskActivity task = open(main, main.findViewById(R.id.fab));
        type(task, server.url("/file.bin"));
        assertEquals(View.VISIBLE, task.findViewById(R.id.content_layout).getVisibility());
        assertEquals("Name: file.bin", text(task, R.id.file_name));
        AppHost.picture(task, "create_task");
        task.findViewById(R.id.task_start).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(task).getResultCode());
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(task).getResultIntent());
        File file = new File(Preferences.getDownloadFolderFile(), "file.bin");
        awaitOff(() -> {
            DownloadTask t = DownloadTaskDao.getInstance().findTask(server.url("/file.bin"), "file.bin",
                    Preferences.getDownloadFolderFile().getAbsolutePath());
            return t != null && t.getDownloadState() == DownloadState.COMPLETED;
        });
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    private CreateTaskActivity open(Activity from, View button) {
        button.performClick();
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(1, next.requestCode);
        started = next.intent;
        return Robolectric.buildActivity(CreateTaskActivity.class, started).setup().get();
    }

    private void type(CreateTaskActivity task, String url) throws InterruptedException {
        EditText field = task.findViewById(R.id.task_url);
        field.setText(url);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> task.findViewById(R.id.file_progress).getVisibility() == View.GONE);
    }

    /** Waits without running the main looper. */
    private static void awaitOff(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
