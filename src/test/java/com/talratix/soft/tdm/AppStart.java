package com.talratix.soft.tdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.talratix.soft.tdm.activity.main.MainActivity;
import com.talratix.soft.tdm.sdk.dm.DownloadService;
import com.talratix.soft.tdm.sdk.dm.DownloadServiceConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Starts the app as the system would, with Robolectric as the host: the network probe pointed at a
 * socket on 127.0.0.1, DownloadService created and its binder handed to bindService, MainActivity
 * launched from its launcher intent. Its test writes a picture of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private static ServerSocket probe;
    protected DownloadService service;

    /** Plays the system's part for the service, and resets what the previous app left behind. */
    @Before
    public void startHost() throws Exception {
        if (probe == null) {
            probe = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        }
        System.setProperty("tdm.probe.host", "127.0.0.1");
        System.setProperty("tdm.probe.port", String.valueOf(probe.getLocalPort()));
        setStatic(DownloadServiceConnector.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(DownloadService.class).create().get();
        Intent bind = new Intent(app, DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.onBind(bind));
    }

    @After
    public void stopHost() {
        service.onDestroy();
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected ActivityController<MainActivity> launchMain() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Draws the activity's window into target/screens/NAME.png and prints the path. */
    protected static File picture(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + file);
        return file;
    }

    @Test
    public void mainScreenOpens() throws Exception {
        MainActivity activity = launchMain().get();
        assertTrue(activity.getApplication() instanceof TdmApplication);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());
        ViewPager pager = activity.findViewById(R.id.viewpager);
        for (int page = 0; page < 2; page++) {
            pager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
            View placeHolder = pager.getChildAt(page).findViewById(R.id.place_holder);
            assertEquals(View.VISIBLE, placeHolder.getVisibility());
        }
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.browser).getVisibility());
        assertTrue(picture(activity, "main").length() > 0);
    }
}
