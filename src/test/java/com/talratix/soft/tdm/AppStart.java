/*
 * Checks the main screen as it looks when the app starts fresh: a visible toolbar, two tabs with
 * the first selected, a placeholder on each of the two pages, and a visible add button and browser
 * button. GraphicsMode NATIVE makes drawing to a bitmap produce real pixels, and the qualifiers
 * fix a 360 by 640 dp screen at xhdpi, 720 by 1280 pixels. Each test starts and stops the host
 * around itself.
 */
package com.talratix.soft.tdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;

import com.talratix.soft.tdm.activity.main.MainActivity;
import com.talratix.soft.tdm.sdk.dm.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the app opens as the system starts it (see AppHost) and a picture of the main screen
 * is written to target/screens/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /**
     * Set in startHost and given back to AppHost.stop after each test.
     */
    private DownloadService service;

    @Before
    public void startHost() throws Exception {
        service = AppHost.start();
    }

    @After
    public void stopHost() throws Exception {
        AppHost.stop(service);
    }

    @Test
    public void mainScreenOpens() throws Exception {
        MainActivity activity = AppHost.launchMain().get();
        // The application class comes from the manifest, which shows that the app starts as the
        // system would start it.
        assertTrue(activity.getApplication() instanceof TdmApplication);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            // Every page shows its placeholder, since the store is empty at start.
            assertEquals(View.VISIBLE, page.getView().findViewById(R.id.place_holder).getVisibility());
        }
        // Counted after the loop, so the loop's checks covered exactly the two pages.
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.browser).getVisibility());
        // A length above 0 proves the PNG was written.
        assertTrue(AppHost.picture(activity, "main").length() > 0);
    }
}
