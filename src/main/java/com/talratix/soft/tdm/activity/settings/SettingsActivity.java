/*
 * Builds the settings screen from the values in Preferences and writes every change back at once.
 * A switch row reads the stored value, negates it, stores the result and then shows it on the row,
 * so the preference rather than the widget decides the state. The folder row hands off to
 * FolderPicker, which starts another activity. Its answer comes back through onActivityResult,
 * where a non-null folder is stored and the subtitle is refreshed.
 */
package com.talratix.soft.tdm.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.activity.BaseActivity;
import com.talratix.soft.tdm.activity.PrivacyAndPolicyActivity;
import com.talratix.soft.tdm.activity.folders.FolderCallback;
import com.talratix.soft.tdm.activity.folders.FolderPicker;
import com.talratix.soft.tdm.activity.tutorial.TutorialActivity;
import com.talratix.soft.tdm.view.ItemSetting;
import com.talratix.soft.tdm.view.ItemSwitcherSetting;

/**
 * One row per stored setting; a tap on a switch row flips its setting, the folder row picks
 * another download folder, and the last two rows open the tutorial and the privacy policy.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

  /**
   * The same instance starts the folder choice and later decodes its result in onActivityResult.
   */
  private final FolderCallback folderPicker = new FolderPicker();

  private ItemSetting folderRow;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    folderRow = findViewById(R.id.setting_download_folder);
    folderRow.setOnClickListener(this);
    showDownloadFolder();

    // Each switch starts from its stored value and sends its taps to onClick, which does the
    // toggling.
    bindSwitch(R.id.setting_show_notifications, Preferences.isShowNotifications());
    bindSwitch(R.id.setting_confirm_remove, Preferences.isConfirmRemoveDownloading());
    bindSwitch(R.id.setting_remove_file, Preferences.isRemoveFileWithTask());

    findViewById(R.id.setting_tutorial).setOnClickListener(this);
    findViewById(R.id.setting_privacy_policy).setOnClickListener(this);
  }

  private void bindSwitch(int rowId, boolean checked) {
    ItemSwitcherSetting row = findViewById(rowId);
    row.setChecked(checked);
    row.setOnClickListener(this);
  }

  /**
   * Read back from Preferences, so the subtitle shows the default Download folder until the user
   * picks another one.
   */
  private void showDownloadFolder() {
    folderRow.setSubTitle(Preferences.getDownloadFolderFile().getAbsolutePath());
  }

  @Override
  public void onClick(View view) {
    boolean value;
    switch (view.getId()) {
      case R.id.setting_download_folder:
        folderPicker.attachActivity(this);
        break;
      case R.id.setting_show_notifications:
        // Negating the stored value rather than the widget state keeps the row and the preference
        // in step.
        value = !Preferences.isShowNotifications();
        Preferences.setShowNotifications(value);
        ((ItemSwitcherSetting) view).setChecked(value);
        break;
      case R.id.setting_confirm_remove:
        value = !Preferences.isConfirmRemoveDownloading();
        Preferences.setConfirmRemoveDownloading(value);
        ((ItemSwitcherSetting) view).setChecked(value);
        break;
      case R.id.setting_remove_file:
        value = !Preferences.isRemoveFileWithTask();
        Preferences.setRemoveFileWithTask(value);
        ((ItemSwitcherSetting) view).setChecked(value);
        break;
      case R.id.setting_tutorial:
        startActivity(new Intent(this, TutorialActivity.class));
        break;
      case R.id.setting_privacy_policy:
        startActivity(new Intent(this, PrivacyAndPolicyActivity.class));
        break;
      default:
        break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The picker answers null when cancelled or when the chosen folder cannot be written.
    String folder = folderPicker.onActivityResult(requestCode, resultCode, data);
    if (folder != null) {
      Preferences.setDownloadFolder(folder);
      showDownloadFolder();
    }
  }

  /**
   * Up only finishes, which returns to whichever screen opened settings.
   */
  @Override
  public boolean onSupportNavigateUp() {
    finish();
    return true;
  }
}
