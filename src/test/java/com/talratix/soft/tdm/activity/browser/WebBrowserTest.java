/*
 * Drives the built-in browser the way a user does, while the test plays the web engine by calling
 * the page client, the chrome client and the download listener directly. Each test starts the
 * download service through AppHost, opens WebBrowser and keeps its TDWebView with the Robolectric
 * shadow that records loads, reloads and history. The tests cover search, progress and navigation,
 * ad blocking, the long-press link menu, a confirmed page download that ends in a stored task, and
 * the privacy screen.
 */
package com.talratix.soft.tdm.activity.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewProvider;

import com.talratix.soft.tdm.AppHost;
import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.TestServer;
import com.talratix.soft.tdm.activity.PrivacyAndPolicyActivity;
import com.talratix.soft.tdm.activity.task.CreateTaskActivity;
import com.talratix.soft.tdm.models.DownloadInfo;
import com.talratix.soft.tdm.sdk.client.CookieStore;
import com.talratix.soft.tdm.sdk.dm.DownloadService;
import com.talratix.soft.tdm.sdk.dm.DownloadServiceConnector;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;
import com.talratix.soft.tdm.util.AppContext;
import com.talratix.soft.tdm.view.browser.TDWebView;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Scanner;

/**
 * The built-in browser run as a user runs it, with the test playing the web engine: it calls the
 * page client, the chrome client and the download listener as a page would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WebBrowserTest {
    private DownloadService service;
    private WebBrowser browser;
    private TDWebView web;
    private ShadowWebView engine;

    @Before
    public void open() throws Exception {
        service = AppHost.start();
        // Runs the main-looper work posted while the service started, before the activity exists.
        idle(0);
        browser = Robolectric.buildActivity(WebBrowser.class).setup().get();
        // Package access to the activity's fields, as the test shares WebBrowser's package.
        web = browser.webView;
        engine = shadowOf((WebView) web);
        // Lets the activity's posted setup work run before any test step.
        idle(50);
    }

    @After
    public void close() throws Exception {
        AppHost.stop(service);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MenuItem item(int id) {
        // Idles first, so a menu refresh posted by an earlier step has been applied before the
        // item is read.
        idle(50);
        return ((Toolbar) browser.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Taps the toolbar's navigation arrow. */
    private static void arrow(Activity activity) {
        Toolbar bar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // The navigation arrow is an ImageButton child of the toolbar, so clicking each such
            // child taps it.
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
    }

    private void select(int id) {
        ((Toolbar) browser.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void browsesShowsProgressRefreshesStopsAndGoesBack() throws Exception {
        InputMethodManager keyboard = browser.getSystemService(InputMethodManager.class);
        browser.searchField.setText("   ");
        browser.searchField.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Blank input loads nothing.
        assertNull(engine.getLastLoadedUrl());

        browser.searchField.requestFocus();
        // The keyboard is shown first, so the later check proves that GO hides it.
        keyboard.showSoftInput(browser.searchField, 0);
        assertEquals(View.GONE, browser.titleView.getVisibility());
        String url = "http://127.0.0.1:9/page.html";
        // The spaces around the address are trimmed before the load.
        browser.searchField.setText(" " + url + " ");
        browser.searchField.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(url, engine.getLastLoadedUrl());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertFalse(browser.searchField.hasFocus());
        assertEquals(View.VISIBLE, browser.titleView.getVisibility());
        assertEquals(web.getTitle(), browser.titleView.getText().toString());

        WebViewClient page = engine.getWebViewClient();
        WebChromeClient chrome = engine.getWebChromeClient();
        // The test plays the engine: the page starts and reaches 40 percent.
        page.onPageStarted(web, url, null);
        chrome.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, browser.progressBar.getVisibility());
        assertEquals(40, browser.progressBar.getProgress());
        assertEquals(url, browser.searchField.getText().toString());
        assertEquals(R.drawable.ic_close_white, shadowOf(item(R.id.refresh).getIcon()).getCreatedFromResId());
        assertTrue(AppHost.picture(browser, "browser").length() > 0);
        select(R.id.refresh);
        // While loading, the refresh item shows a close icon and stops the page, so no reload is
        // counted.
        assertEquals(0, engine.getReloadInvocations());

        chrome.onProgressChanged(web, 100);
        page.onPageFinished(web, url);
        assertEquals(View.GONE, browser.progressBar.getVisibility());
        assertEquals(R.drawable.ic_refresh_white, shadowOf(item(R.id.refresh).getIcon()).getCreatedFromResId());
        select(R.id.refresh);
        // After the page finishes, the same item reloads, and the count becomes 1.
        assertEquals(1, engine.getReloadInvocations());

        engine.pushEntryToHistory(url);
        // Two entries make a step back possible, so the arrow goes back instead of closing.
        engine.pushEntryToHistory(url + "?next");
        arrow(browser);
        assertEquals(1, engine.getGoBackInvocations());
        assertFalse(browser.isFinishing());
        browser.onBackPressed();
        // After that one step back, the back key finishes the activity.
        assertTrue(browser.isFinishing());
        // Clearing the flag lets the close_tab check show its own finish.
        shadowOf(browser).resetIsFinishing();
        select(R.id.close_tab);
        assertTrue(browser.isFinishing());
    }

    private WebResourceResponse intercept(String url) {
        // Every method of the proxy returns the parsed Uri, so only getUrl may be called on this
        // request. The call goes through the request-based variant, which reaches
        // WebViewPageClient's URL variant.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> Uri.parse(url));
        return engine.getWebViewClient().shouldInterceptRequest(web, request);
    }

    @Test
    public void blocksListedHostsWhileAdBlockIsOn() throws Exception {
        // Polls every 10 ms, up to 5 s, until blocking first takes effect.
        for (int i = 0; i < 500 && intercept("http://ads.example.com/a.js") == null; i++) {
            Thread.sleep(10);
        }
        // Hosts match without regard to case and include a www subdomain, and the blocked answer
        // is an empty body.
        assertEquals(-1, intercept("https://WWW.Ads.Example.com/b.png").getData().read());
        // A listed host that appears only in the path is not blocked.
        assertNull(intercept("http://example.com/ads.example.com/a.js"));
        assertEquals(browser.getString(R.string.menu_ad_block_on), item(R.id.ad_block).getTitle());

        select(R.id.ad_block);
        // Toggling reloads the page once.
        assertEquals(1, engine.getReloadInvocations());
        // The default of true means that reading false proves the setting was written.
        assertFalse(AppContext.getInstance().getPreferences().getBoolean("ad_block", true));
        engine.getWebChromeClient().onProgressChanged(web, 10);
        assertEquals(browser.getString(R.string.menu_ad_block_off), item(R.id.ad_block).getTitle());
        // With blocking off, even the listed host passes.
        assertNull(intercept("http://ads.example.com/a.js"));
    }

    /** Presses the page at one point as a finger would, after a double tap when asked. */
    private Dialog longPress(int hitType, String link, boolean afterTap) {
        // The shadow answers getHitTestResult with this type and link.
        engine.setHitTestResult(ShadowWebView.createHitTestResult(hitType, link));
        long t = SystemClock.uptimeMillis();
        if (afterTap) {
            web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
            web.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 50, 50, 0));
            // A tap first makes the next press the second touch of a double tap, which must open
            // no menu.
            idle(120);
            t = SystemClock.uptimeMillis();
        }
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        idle(200);
        // A 1-pixel move stays within the touch slop, so the press continues.
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 51, 50, 0));
        idle(800);
        // The up comes 1000 ms after the down, past the platform's long-press timeout.
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 51, 50, 0));
        idle(50);
        // Returns the latest dialog shown in this test, or null while none has been shown.
        return ShadowDialog.getLatestDialog();
    }

    private void pick(Dialog menu, int position) {
        RecyclerView list = menu.findViewById(R.id.app_layout);
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
        idle(50);
        // Choosing a row must also dismiss the menu.
        assertFalse(menu.isShowing());
    }

    @Test
    public void longPressOnLinkOpensMenuToOpenShareOrCopy() throws Exception {
        String link = "http://127.0.0.1:9/file.zip";
        Object provider = ReflectionHelpers.getField(web, "mProvider");
        // The WebView's provider is replaced by a proxy that forwards every call except
        // requestFocusNodeHref. That call is answered as the engine would answer it: the link goes
        // under "url" and the message is sent to TDWebView's handler.
        ReflectionHelpers.setField(WebView.class, web, "mProvider", Proxy.newProxyInstance(
                WebViewProvider.class.getClassLoader(), new Class<?>[] {WebViewProvider.class},
                (proxy, method, args) -> {
                    if (!method.getName().equals("requestFocusNodeHref")) {
                        return method.invoke(provider, args);
                    }
                    Message message = (Message) args[0];
                    message.getData().putString("url", link);
                    message.sendToTarget();
                    return null;
                }));
        // No link under the finger means no href request and no dialog.
        assertNull(longPress(WebView.HitTestResult.UNKNOWN_TYPE, null, false));
        // Still null, so a press after a tap opened nothing.
        assertNull(longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, link, true));

        // Row 0 opens the link in this view, row 1 shares it and row 2 copies it.
        pick(longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, link, false), 0);
        assertEquals(link, engine.getLastLoadedUrl());
        pick(longPress(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, link, false), 1);
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        // Sharing goes through a chooser that wraps an ACTION_SEND with the link as text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
        pick(longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, link, false), 2);
        ClipboardManager clipboard = browser.getSystemService(ClipboardManager.class);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pageDownloadIsConfirmedKeepsCookieAndStartsFromTaskScreenResult() throws Exception {
        TestServer server = new TestServer();
        try {
            server.serve("/get", TestServer.data(3000));
            // The query is ignored when matching paths, so the server answers "/get".
            String url = server.url("/get?id=7");
            // The cookie is set in the engine's cookie jar, as a page would set it.
            CookieManager.getInstance().setCookie(url, "sid=42");
            engine.getDownloadListener().onDownloadStart(url, "agent",
                    "attachment; filename=\"report.pdf\"", "application/pdf", 3000);
            idle(50);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(browser.getString(R.string.want_download, "report.pdf").replaceAll("<.?b>", ""),
                    shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(50);
            // Confirming copies the engine's cookie into the app's CookieStore.
            assertEquals("sid=42", CookieStore.getInstance().getCookie(url));
            ShadowActivity.IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
            assertEquals(CreateTaskActivity.class.getName(), started.intent.getComponent().getClassName());
            // The task screen is started for a result and gets the URL.
            assertEquals(url, started.intent.getStringExtra("PARAM_URL"));

            DownloadServiceConnector.getInstance();
            // The connector is made and the looper idled, so it is bound to the service before the
            // result arrives.
            idle(0);
            DownloadInfo info = new DownloadInfo(url);
            info.setFileName("report.pdf");
            info.setMimeType("application/pdf");
            info.setContentLength(3000);
            // Delivers the result as if the task screen returned the chosen file info.
            shadowOf(browser).receiveResult(started.intent, Activity.RESULT_OK,
                    new Intent().putExtra("PARAM_FILE_INFO", info));
            Realm realm = Realm.getDefaultInstance();
            DownloadTask task = realm.where(DownloadTask.class).equalTo("url", url).findFirst();
            assertEquals("report.pdf", task.getName());
            // The stored task keeps the cookie taken on confirmation.
            assertEquals("sid=42", task.getCookie());
            realm.close();
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop();
        }
    }

    @Test
    public void privacyScreenShowsPolicyPausesResumesAndLeaves() throws Exception {
        ActivityController<PrivacyAndPolicyActivity> controller =
                Robolectric.buildActivity(PrivacyAndPolicyActivity.class).setup();
        PrivacyAndPolicyActivity privacy = controller.get();
        ShadowWebView page = shadowOf((WebView) privacy.findViewById(R.id.web_view));
        // Opening the screen resumes its WebView.
        assertTrue(page.wasOnResumeCalled());
        String url = page.getLastLoadedUrl();
        assertEquals("file:///android_asset/privacy_policy.html", url);
        // The 22 characters of the asset URL prefix are stripped, leaving "privacy_policy.html" as
        // the asset name.
        try (InputStream in = privacy.getAssets().open(url.substring(22))) {
            // The "\\A" delimiter makes the whole stream one token.
            String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(text.contains("downloads") && text.contains("URLs") && text.contains("preferences"));
        }
        controller.pause();
        // Pausing the activity also pauses its WebView.
        assertTrue(page.wasOnPauseCalled());

        arrow(privacy);
        assertTrue(privacy.isFinishing());
        // The flag is cleared, so the back key's finish is checked separately from the arrow's.
        shadowOf(privacy).resetIsFinishing();
        privacy.onBackPressed();
        assertTrue(privacy.isFinishing());
    }
}
