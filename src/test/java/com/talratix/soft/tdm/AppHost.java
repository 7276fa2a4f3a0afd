/*
 * Acts as the Android system for app tests under Robolectric. start points the app's network probe
 * at a local listening socket, clears singletons left by an earlier test, registers
 * DownloadService's binder for bindService and then creates the service. stop must follow every
 * start; it destroys the service and waits for its download threads to go quiet. The other helpers
 * launch MainActivity, tap list rows and draw a screen to a PNG.
 */
package com.talratix.soft.tdm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.talratix.soft.tdm.activity.main.MainActivity;
import com.talratix.soft.tdm.download.DownloadNotifier;
import com.talratix.soft.tdm.sdk.dm.DownloadService;
import com.talratix.soft.tdm.sdk.dm.DownloadServiceConnector;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Plays the system's part for the app under Robolectric: the network probe pointed at a socket on
 * 127.0.0.1, DownloadService created and its binder handed to bindService, MainActivity launched
 * from its launcher intent, and pictures of a screen written to target/screens.
 */
public class AppHost {
    /**
     * Holds every notifier taken out of the singleton for the whole run, so none of them is ever
     * collected.
     */
    private static final List<Object> REPLACED = new ArrayList<>();
    /**
     * Bound once per JVM, so every test points the probe properties at the same listening port.
     */
    private static ServerSocket probe;

    /** Creates DownloadService and hands its binder to bindService, as the system would. */
    public static DownloadService start() throws Exception {
        if (probe == null) {
            // Port 0 lets the system choose a free port, and 50 is the backlog of pending
            // connections.
            probe = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        }
        System.setProperty("tdm.probe.host", "127.0.0.1");
        System.setProperty("tdm.probe.port", String.valueOf(probe.getLocalPort()));
        // Singletons of an earlier test hold the earlier application's receivers. A dropped
        // notifier's finalize would clear the maps the new one shares, so it is kept.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        REPLACED.add(setStatic(DownloadNotifier.class, "instance", null));
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class);
        Intent bind = new Intent(app, DownloadService.class);
        // The binder comes from onBind on the same instance that create later starts.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), controller.get().onBind(bind));
        // The binder is handed over first, so a connector made from here on by any thread gets it.
        setStatic(DownloadServiceConnector.class, "instance", null);
        // create runs onCreate, which comes after the binder and connector steps above.
        return controller.create().get();
    }

    /** Ends the service as the process ends, and waits until its download threads are idle, so
     * that none of them writes into the next test's store. */
    public static void stop(DownloadService service) throws InterruptedException {
        service.onDestroy();
        // The wait is capped at 10 s; after that the method returns without failing even if a
        // thread is still busy.
        long end = System.currentTimeMillis() + 10_000;
        while (downloadThreadBusy() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** A download thread that is neither idle in its pool nor a runner waiting for its task's
     * next state (which writes nothing until then). */
    private static boolean downloadThreadBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            String name = thread.getKey().getName();
            String stack = Arrays.toString(thread.getValue());
            // A thread counts as busy when its name has one of the two prefixes, its stack is not
            // empty and it is neither taking work in its pool nor in waitForSignal.
            if ((name.startsWith("TurboDownloadThread") || name.startsWith("SegmentThread"))
                    && thread.getValue().length > 0 && !stack.contains("ThreadPoolExecutor.getTask")
                    && !stack.contains("waitForSignal")) {
                return true;
            }
        }
        return false;
    }

    /** Sets a static field and answers its former value. */
    public static Object setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible lets private fields be read and written.
        field.setAccessible(true);
        Object former = field.get(null);
        field.set(null, value);
        return former;
    }

    /** Taps child INDEX of a list in its middle, as a finger does. */
    public static void tap(RecyclerView list, int index) {
        View child = list.getChildAt(index);
        // getLeft and getTop are relative to the list, so x and y are the row's centre in the
        // list's coordinates.
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, so the touch is a tap and not a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static ActivityController<MainActivity> launchMain() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs the activity through create, start and resume and makes it visible.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Runs the work the launch posted to the main looper, so the screen is settled before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Draws the activity's window into target/screens/NAME.png and prints the path. */
    public static File picture(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The window must already be laid out: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path is resolved against the test's working directory.
        File file = new File("target/screens", name + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + file);
        return file;
    }
}
