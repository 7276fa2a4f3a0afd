/*
 * Starts from the URL passed through createIntent and loads its file details with a blocking
 * MediaInfoLoader. Pressing the keyboard action on the URL field loads them again for the new
 * text. Start needs a loaded, error-free info and write access to external storage. When the
 * permission is missing, the request's answer arrives through PermissionDispatcher, which is
 * registered in onCreate and unregistered in onDestroy. Both routes end in answerInfo. The folder
 * row changes the shared download folder through FolderPicker.
 */
package com.talratix.soft.tdm.activity.task;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.activity.BaseActivity;
import com.talratix.soft.tdm.activity.folders.FolderCallback;
import com.talratix.soft.tdm.activity.folders.FolderPicker;
import com.talratix.soft.tdm.activity.settings.Preferences;
import com.talratix.soft.tdm.models.DownloadInfo;
import com.talratix.soft.tdm.permission.PermissionDispatcher;
import com.talratix.soft.tdm.util.AppHelper;
import com.talratix.soft.tdm.view.FileInfoLayoutView;
import com.talratix.soft.tdm.view.ItemSetting;

/**
 * Reads the headers of a URL through MediaInfoLoader, shows what they tell and, on start, answers
 * the caller with the DownloadInfo under "PARAM_FILE_INFO".
 */
public class CreateTaskActivity extends BaseActivity implements
    LoaderManager.LoaderCallbacks<Object>, TextView.OnEditorActionListener, View.OnClickListener,
    PermissionDispatcher.Callback {

  private static final String PARAM_URL = "PARAM_URL";

  /**
   * This code links the storage prompt to this activity's callback in PermissionDispatcher;
   * another screen that registers the same code replaces it.
   */
  private static final int STORAGE_PERMISSION_REQUEST = 2;

  private final FolderCallback folderPicker = new FolderPicker();

  private AppCompatEditText urlField;

  private FileInfoLayoutView fileInfoView;

  private ItemSetting folderRow;

  /**
   * The last loaded info; null while nothing has been loaded for the current URL.
   */
  private DownloadInfo info;

  public static Intent createIntent(Activity activity, String url) {
    Intent intent = new Intent(activity, CreateTaskActivity.class);
    intent.putExtra(PARAM_URL, url);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_create_task);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    urlField = findViewById(R.id.task_url);
    urlField.setOnEditorActionListener(this);
    fileInfoView = findViewById(R.id.file_info);
    folderRow = findViewById(R.id.task_folder);
    folderRow.setOnClickListener(this);
    showDownloadFolder();
    findViewById(R.id.task_start).setOnClickListener(this);

    // Registered before any request can be made, so a forwarded result finds onResult.
    PermissionDispatcher.getInstance().register(STORAGE_PERMISSION_REQUEST, this);

    String url = getIntent().getStringExtra(PARAM_URL);
    urlField.setText(url);
    // A null or blank extra leaves the info view as it is and info null, so start does nothing
    // until a URL is entered.
    loadInfo(url);
  }

  @Override
  protected void onDestroy() {
    // After this, the singleton drops any result that arrives later, instead of calling a
    // destroyed activity.
    PermissionDispatcher.getInstance().unregister(STORAGE_PERMISSION_REQUEST);
    super.onDestroy();
  }

  /**
   * An empty URL loads nothing. Otherwise the info view goes back to its progress state until the
   * loader answers.
   */
  private void loadInfo(String url) {
    if (url == null || url.trim().isEmpty()) {
      return;
    }
    // Cleared first, so a tap on start while the new load runs cannot return the info of the
    // previous URL.
    info = null;
    fileInfoView.findViewById(R.id.file_progress).setVisibility(View.VISIBLE);
    fileInfoView.findViewById(R.id.content_layout).setVisibility(View.GONE);
    fileInfoView.findViewById(R.id.file_error).setVisibility(View.GONE);
    // MediaInfoLoader does not start by itself, hence forceLoad. The blocking call (true) is the
    // one that reports no answer within the client's wait as an error.
    getSupportLoaderManager().restartLoader(0, MediaInfoLoader.buildArgs(url.trim(), true), this).forceLoad();
  }

  private void showDownloadFolder() {
    folderRow.setSubTitle(Preferences.getDownloadFolderFile().getAbsolutePath());
  }

  @Override
  public Loader<Object> onCreateLoader(int id, Bundle args) {
    return new MediaInfoLoader(this, args);
  }

  @Override
  public void onLoadFinished(Loader<Object> loader, Object data) {
    // The result is kept as the info to bind and to return later. An info that carries an error is
    // kept too, and is what makes start refuse.
    info = (DownloadInfo) data;
    fileInfoView.bindFileInfo(info);
  }

  @Override
  public void onLoaderReset(Loader<Object> loader) {
    // With no info left, start is refused until the next load finishes.
    info = null;
  }

  @Override
  public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
    loadInfo(view.getText().toString());
    // false lets the field finish the action itself, which closes the keyboard.
    return false;
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.task_folder:
        folderPicker.attachActivity(this);
        break;
      case R.id.task_start:
        // Nothing starts before the info has loaded, nor when it shows an error.
        if (info == null || info.hasError()) {
          break;
        }
        // With the permission granted the info is returned at once; without it, the answer arrives
        // later in onResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
          answerInfo();
        } else {
          ActivityCompat.requestPermissions(this,
              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onResult(String[] permissions, int[] grantResults) {
    // An empty grantResults array, which a cancelled prompt gives, counts as denied and shows the
    // message.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      answerInfo();
    } else {
      AppHelper.showMessage(fileInfoView, R.string.task_storage_denied);
    }
  }

  /**
   * The chosen folder is not part of the result; it is kept only in Preferences.
   */
  private void answerInfo() {
    Intent data = new Intent();
    data.putExtra("PARAM_FILE_INFO", info);
    setResult(RESULT_OK, data);
    finish();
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

  @Override
  public boolean onSupportNavigateUp() {
    finish();
    return true;
  }
}
