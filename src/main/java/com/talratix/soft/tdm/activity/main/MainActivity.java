/*
 * Main screen with a drawer, a toolbar and two tabs over a ViewPager, holding active downloads at
 * index 0 and completed downloads at index 1. New tasks open through MainNavigator.startCreateTask
 * with request code 1, either from the floating button or from a URI carried by the launch intent
 * or a new intent. An OK result carrying a DownloadInfo starts the download and shows the active
 * tab. Each incoming intent also posts a TabSelectRunnable to the main thread to choose a tab, and
 * onResume binds or resumes the download service and may show the rating bar.
 */
package com.talratix.soft.tdm.activity.main;

import android.support.graphics.drawable.VectorDrawableCompat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.activity.BaseActivity;
import com.talratix.soft.tdm.activity.settings.SettingsActivity;
import com.talratix.soft.tdm.util.AppContext;
import com.talratix.soft.tdm.util.AppExecutors;
import com.talratix.soft.tdm.download2.DownloadsFragment;
import com.talratix.soft.tdm.utils.DownloadUtils;
import com.talratix.soft.tdm.models.DownloadInfo;
import com.talratix.soft.tdm.sdk.dm.DownloadServiceConnector;
import com.talratix.soft.tdm.view.ratebar.RatingBarView;
import com.talratix.soft.tdm.view.ratebar.RatingManager;

public class MainActivity extends BaseActivity {

  private NavigationView navigationView;
  private FloatingActionButton fab;
  private MainPagerAdapter pagerAdapter;
  private RatingBarView ratingBar;

  /**
   * These are package-visible so NavItemListener and TabSelectRunnable can reach them.
   */
  TabLayout tabLayout;
  DrawerLayout drawerLayout;

  /**
   * Created when the field is initialised, before onCreate, so it is ready when the navigation
   * view is wired.
   */
  private NavigationView.OnNavigationItemSelectedListener navItemListener = new NavItemListener(this);

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // result from CreateTaskActivity
    if (resultCode == Activity.RESULT_OK && requestCode == 1) {
      if (data != null) {
        DownloadInfo file = (DownloadInfo) data.getSerializableExtra("PARAM_FILE_INFO");
        MainNavigator.startDownload(this, file);
        // After the download is queued, tab 0 (active) is shown so the new task is visible.
        tabLayout.getTabAt(0).select();
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open drawer, and the activity leaves through the default handling only
    // when the drawer is already closed.
    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
      drawerLayout.closeDrawer(GravityCompat.START);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    final Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    final ViewPager viewPager = findViewById(R.id.viewpager);
    pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
    // Page order fixes the tab indices that onActivityResult and TabSelectRunnable depend on: 0 is
    // the fragment built with argument 0 (active) and 1 is the completed list.
    pagerAdapter.addPage(DownloadsFragment.newInstance(0), getString(R.string.download_page_active));
    pagerAdapter.addPage(DownloadsFragment.newInstance(1), getString(R.string.download_page_completed));
    viewPager.setAdapter(pagerAdapter);
    ratingBar = findViewById(R.id.rating_bar_layout);

    drawerLayout = findViewById(R.id.drawer_layout);
    navigationView = findViewById(R.id.navigation_view);
    navigationView.setNavigationItemSelectedListener(navItemListener);
    ActionBarDrawerToggle toggle = new DrawerToggle(this, this, drawerLayout, toolbar,
        R.string.drawer_open, R.string.drawer_close);
    drawerLayout.addDrawerListener(toggle);
    // syncState matches the toolbar's drawer indicator to the drawer's current open or closed
    // state.
    toggle.syncState();

    tabLayout = findViewById(R.id.tabs);
    // setupWithViewPager creates one tab per adapter page, so getTabAt(0) and getTabAt(1) below
    // exist because two pages were added above.
    tabLayout.setupWithViewPager(viewPager);
    TextView tabItem = createTabView(R.drawable.ic_cloud_download_white, "tab1");
    tabItem.setText(getString(R.string.download_page_active));
    tabLayout.getTabAt(0).setCustomView(tabItem);
    tabItem = createTabView(R.drawable.ic_cloud_done_white, "tab2");
    tabItem.setText(getString(R.string.download_page_completed));
    tabLayout.getTabAt(1).setCustomView(tabItem);

    fab = findViewById(R.id.fab);
    fab.setOnClickListener(new DownloadClickListener(this));

    findViewById(R.id.browser).setOnClickListener(new BrowserClickListener(this));

    Intent intent = getIntent();

    // The tab choice is posted to the main thread rather than run inline; the runnable picks a tab
    // from an intent extra or from task counts.
    AppExecutors.postToMain(new TabSelectRunnable(this, intent));

    handleIntent(getIntent());
  }

  @Override
  protected void onDestroy() {
    // Clearing the pages and dropping the adapter means the activity no longer holds the fragment
    // list after it is destroyed.
    if (pagerAdapter != null) {
      pagerAdapter.clearPages();
      pagerAdapter = null;
    }
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Applies the same tab choice and URI handling as onCreate to the intent delivered to the
    // running activity.
    AppExecutors.postToMain(new TabSelectRunnable(this, intent));
    handleIntent(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    DownloadServiceConnector.getInstance().bindOrResume();

    RatingManager.getInstance().checkAndShow(ratingBar);
  }

  private void handleIntent(Intent intent) {
    // The empty string means no URI was given; only a non-empty value opens task creation.
    String url = "";
    if (intent != null) {
      Uri data = intent.getData();
      if (data != null) {
        url = data.toString();
        // Clearing the data after reading it means that handling the same intent again opens no
        // second task.
        intent.setData(null);
      }
    }
    if (!TextUtils.isEmpty(url)) {
      MainNavigator.startCreateTask(this, url, 1);
    }
  }

  private TextView createTabView(int icon, String tag) {
    // Inflated with a null parent, so layout params are set explicitly on the next line.
    TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.design_layout_tab_text, null);
    textView.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    textView.setCompoundDrawablesWithIntrinsicBounds(
        VectorDrawableCompat.create(getResources(), icon, getTheme()), null, null, null);
    textView.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.icon_tab_padding));
    TextViewCompat.setTextAppearance(textView, R.style.TextAppearance_Design_Tab);
    // Copies the TabLayout's text colours so the custom view matches a default tab; tabLayout must
    // already be assigned, which onCreate does before calling this.
    textView.setTextColor(tabLayout.getTabTextColors());
    textView.setTag(tag);
    return textView;
  }

  /**
   * Called by NavItemListener for drawer selections; unknown item ids fall to default and do
   * nothing.
   */
  void handleMenuItem(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.video_tutorial:
        MainNavigator.openVideoTutorial(this);
        break;
      case R.id.share:
        DownloadUtils.logCustomEvent("EVENT_SHARE_APP");
        String subject = AppContext.getInstance().getAppContext().getString(R.string.app_name);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The shared text is the app name followed by a fixed tagline, a newline and the app's
        // listing URL.
        String text = (subject + "- super fast download manager\n") +
            "https://play.google.com/store/apps/details?id=com.talratix.soft.tdm";
        i.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(i, getString(R.string.tell_friends)));
        break;
      case R.id.settings:
        Intent settingsActivity = new Intent(this, SettingsActivity.class);
        startActivity(settingsActivity);
        break;
      default:
        break;
    }
  }
}
