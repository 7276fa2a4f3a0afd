/*
 * Folder browser over java.io.File that returns a chosen writable folder path in the
 * PARAM_PATH_KEY extra. currentFolder is the shared state: the back key, row clicks, storage
 * choices and new folders change it, then call refreshFolders. That method rebuilds the subtitle,
 * subFolders and the adapter rows. When the folder is not a root, an extra parent row sits at the
 * top of the list, so row positions run one ahead of subFolders indexes.
 */
package com.talratix.soft.tdm.activity.folders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import com.afollestad.materialdialogs.MaterialDialog;
import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.activity.BaseActivity;
import com.talratix.soft.tdm.activity.RecyclerItemTouchListener;
import com.talratix.soft.tdm.activity.settings.Preferences;
import com.talratix.soft.tdm.storage.StorageUtils;
import com.talratix.soft.tdm.models.FlaggedValue;
import com.talratix.soft.tdm.utils.DownloadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Deprecated
public class DownloadFolderActivity extends BaseActivity {

    private Toolbar toolbar;

    private AppCompatTextView subtitleView;

    private RecyclerView folderList;

    private FolderAdapter adapter;

    /**
     * The folder being shown. The listener classes change it, and each change must be followed by
     * refreshFolders.
     */
    File currentFolder;

    /**
     * Sorted visible subdirectories of currentFolder, in list order after any parent row. It is
     * null when the folder can't be listed.
     */
    File[] subFolders;

    /**
     * Storage roots offered by the storage menu item. The dialog's choice index is an index into
     * this list.
     */
    List<StorageUtils.StorageVolume> storageVolumes;

    private RecyclerItemTouchListener.ItemClickListener itemTouchListener;

    public DownloadFolderActivity(){
        itemTouchListener = new FolderItemClickListener(this);
    }

    @Override
    public void onBackPressed(){
        // Back goes up one level until FolderPathUtils reports a root, and only then leaves the
        // activity.
        if (FolderPathUtils.isNotRoot(currentFolder)) {
            currentFolder = currentFolder.getParentFile();
            refreshFolders();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_folder);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new CloseClickListener(this));

        subtitleView = findViewById(R.id.sub_title);

        folderList = findViewById(R.id.folder_list);
        folderList.setLayoutManager(new LinearLayoutManager(
                this, LinearLayoutManager.VERTICAL, false));
        folderList.addOnItemTouchListener(
                new RecyclerItemTouchListener(this, itemTouchListener));

        adapter = new FolderAdapter();
        folderList.setAdapter(adapter);
        findViewById(R.id.select_download_folder)
                .setOnClickListener(new SelectFolderClickListener(this));
        findViewById(R.id.close_download_folder)
                .setOnClickListener(new CancelClickListener(this));

        // Volumes are loaded before the menu is built, because onCreateOptionsMenu hides the
        // storage item when there are none.
        storageVolumes = StorageUtils.listVolumes();
        // The caller's starting path, else the configured download folder.
        String path = getIntent().getStringExtra("PARAM_PATH_KEY");
        currentFolder = path != null ? new File(path) : Preferences.getDownloadFolderFile();
        refreshFolders();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.download_folder_menu, menu);
        menu.findItem(R.id.storage).setVisible(
                storageVolumes != null && !storageVolumes.isEmpty());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        switch (menuItem.getItemId()){
            case R.id.new_folder:
                String defaultName = getString(R.string.hint_folder_name);
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.iconRes(R.mipmap.ic_launcher);
                builder.limitIconToDefaultSize();
                builder.title(R.string.dialog_new_folder_title);
                builder.inputType(InputType.TYPE_CLASS_TEXT);
                // defaultName is shown as the input hint with no prefilled text. NewFolderListener
                // creates the folder under currentFolder.
                builder.input(defaultName, null, new NewFolderListener(this));
                builder.show();
                break;
            case R.id.storage:
                DownloadUtils.logCustomEvent("EVENT_CLICK_STORAGE");
                MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
                dialogBuilder.title(R.string.dialog_storage_title);
                dialogBuilder.iconRes(R.mipmap.ic_launcher);
                dialogBuilder.items(storageVolumes);
                String currPath = currentFolder.getAbsolutePath();
                // The volume that holds the current folder is preselected. For example, current
                // path /storage/emulated/0/Download and volume path /storage/emulated/0 select
                // that volume. If no volume path is contained in the current path, the first
                // volume is preselected.
                int defaultIndex = 0;
                for (int i = 0; i < storageVolumes.size(); i ++){
                    if (currPath.contains(storageVolumes.get(i).getPath())){
                        defaultIndex = i;
                        break;
                    }
                }
                dialogBuilder.itemsCallbackSingleChoice(defaultIndex, new StorageChoiceListener(this));
                dialogBuilder.positiveText(R.string.btn_choose);
                dialogBuilder.negativeText(R.string.btn_close);
                dialogBuilder.build().show();
                break;
            default:
                // Items not handled here go to the superclass, and the handled ones return true.
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    final void refreshFolders(){
        File path = currentFolder;
        if (path != null){
            TypedValue colorValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorAccent, colorValue, true);
            int color = colorValue.data;

            String lastString = path.getName();
            String fullString = path.getAbsolutePath();
            // Only the last path segment gets the accent color. For /storage/emulated/0/Download,
            // the span covers "Download" through the end of the string.
            int startIndex = fullString.lastIndexOf(lastString);
            int endIndex = fullString.length();
            SpannableString styled = new SpannableString(fullString);
            styled.setSpan(new ForegroundColorSpan(color), startIndex, endIndex, 0);
            subtitleView.setText(styled);
        }
        File[] contentFolders = currentFolder.listFiles();
        ArrayList<File> folderList = new ArrayList<>();
        // listFiles returns null when the folder can't be read or is not a directory. In that case
        // only the parent row, if any, is shown.
        if (contentFolders == null){
            subFolders = null;
        } else {
            for (File file : contentFolders){
                // Only directories that are not hidden are listed, so files and dot-folders never
                // appear.
                if (file.isDirectory() && !file.isHidden()){
                    folderList.add(file);
                }
            }
            Collections.sort(folderList, new FileNameComparator());
            subFolders = folderList.toArray(new File[folderList.size()]);
        }

        // a leading entry leads back to the parent folder
        boolean isSub = FolderPathUtils.isNotRoot(currentFolder);
        List<FlaggedValue> items = new ArrayList<>();
        if (isSub){
            // The parent row has an empty name and its flag set.
            items.add(new FlaggedValue("", true));
        }
        if (subFolders != null){
            for (File file : subFolders){
                items.add(new FlaggedValue(file.getName(), false));
            }
        }
        adapter.setItems(items);
    }

    /**
     * A null path makes onCreate fall back to Preferences.getDownloadFolderFile.
     */
    public static Intent createIntent(Context context, String path){
        Intent intent = new Intent(context, DownloadFolderActivity.class);
        intent.putExtra("PARAM_PATH_KEY", path);
        return intent;
    }

}
