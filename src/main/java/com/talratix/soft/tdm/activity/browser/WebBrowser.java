/*
 * Browser activity built around TDWebView, with a URL field, a title label, a progress bar and an
 * options menu. onCreate wires small listener classes that read the package-private view fields
 * directly, and BrowserCallback feeds web view events back into those views. Downloads go through
 * DownloadStartListener, then showDownloadDialog, then DownloadConfirmListener, which starts task
 * creation. That task's result comes back through onActivityResult with request code 1 and starts
 * the download.
 */
package com.talratix.soft.tdm.activity.browser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.activity.BaseActivity;
import com.talratix.soft.tdm.activity.main.MainNavigator;
import com.talratix.soft.tdm.models.DownloadInfo;
import com.talratix.soft.tdm.view.browser.BrowserWebListener;
import com.talratix.soft.tdm.view.browser.TDWebView;

/**
 * 以webview为基础，定制化符合需求的浏览器.
 *
 * @see android.webkit.WebView
 */
public class WebBrowser extends BaseActivity {

    /**
     * Package-private so the listener classes in this package can read and update it.
     */
    AppCompatEditText searchField;

    ProgressBar progressBar;

    TDWebView webView;

    AppCompatTextView titleView;

    private BrowserWebListener chromeCallback;

    public WebBrowser(){
        // Built in the constructor, before any view exists; it only stores this activity until web
        // view events arrive.
        chromeCallback = new BrowserCallback(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);

        // Only a successful result for request code 1 is handled, and a missing intent is ignored.
        if (Activity.RESULT_OK == resultCode && requestCode == 1) {
            if (intent != null) {
                // The extra is cast to DownloadInfo and passed on to MainNavigator.startDownload.
                DownloadInfo file = (DownloadInfo) intent.getSerializableExtra("PARAM_FILE_INFO");
                MainNavigator.startDownload(this, file);
            }
        }
    }

    @Override
    public void onBackPressed(){
        // The activity is left only when handleBackPressed returns true; on false nothing more
        // happens here.
        if (webView.handleBackPressed()){
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_browser);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new BackButtonListener(this));

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is non-null here because the toolbar was just set as the action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);

        webView = findViewById(R.id.browser);
        progressBar = findViewById(R.id.progressBar);
        searchField = findViewById(R.id.search);
        searchField.setOnEditorActionListener(new UrlEditorActionListener(this));
        searchField.setOnFocusChangeListener(new UrlFocusListener(this));

        titleView = findViewById(R.id.search_title);

        // The listeners must be set after webView is found; every callback then reads the fields
        // assigned above.
        webView.setBrowserListener(chromeCallback);
        webView.setDownloadListener(new DownloadStartListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.browser_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy(){
        // The web view is released before the activity's own teardown runs.
        webView.release();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case R.id.ad_block:
                // The page is reloaded so it reflects the new ad blocking setting.
                webView.toggleAdBlock();
                webView.reload();
                break;
            case R.id.close_tab:
                finish();
                break;
            case R.id.refresh:
                // The item reloads when loading has finished and stops loading otherwise, matching
                // the icon chosen in onPrepareOptionsMenu.
                if (webView.isLoadFinished()){
                    webView.reload();
                } else {
                    webView.stopLoading();
                }
                break;
            default:
                break;
        }

        // Every item, including unknown ids, is reported as handled.
        return true;
    }

    @Override
    protected void onPause(){
        // The web view is paused before the activity, and onResume resumes it after the activity,
        // in the opposite order.
        webView.onPause();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        boolean result = super.onPrepareOptionsMenu(menu);
        // Called again after each supportInvalidateOptionsMenu from BrowserCallback.setProgress,
        // so the icon follows the loading state.
        if (webView.isLoadFinished()){
            menu.findItem(R.id.refresh).setIcon(R.drawable.ic_refresh_white);
        } else {
            menu.findItem(R.id.refresh).setIcon(R.drawable.ic_close_white);
        }

        if (webView.isAdBlockEnabled()){
            menu.findItem(R.id.ad_block).setTitle(R.string.menu_ad_block_on);
        } else {
            menu.findItem(R.id.ad_block).setTitle(R.string.menu_ad_block_off);
        }

        return result;
    }

    @Override
    protected void onResume(){
        super.onResume();
        webView.onResume();
    }

    final void hideKeyboard(View fieldView){
        // Focus is cleared first so the field stops taking input before the soft keyboard is
        // hidden through its window token.
        fieldView.clearFocus();

        InputMethodManager manager = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(fieldView.getWindowToken(), 0);
    }

    final void showDownloadDialog(final String url, String fileName){
        // The cookie is read now, while the dialog is built, and passed to
        // DownloadConfirmListener. It is stored with the URL only if the user confirms.
        final String cookie = CookieManager.getInstance().getCookie(url);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.start_download);
        // The file name is inserted into an HTML string resource, which is then rendered as styled
        // text.
        builder.content(Html.fromHtml(getString(R.string.want_download, fileName)));
        builder.positiveText(R.string.btn_start);
        // The negative button has no callback, so it only closes the dialog.
        builder.negativeText(R.string.close);
        builder.onPositive(new DownloadConfirmListener(this, url, cookie));
        builder.show();
    }

}
