/*
 * Confirms the folder choice. The folder is returned to the caller only when it exists and is
 * writable; otherwise the user is warned and stays in the browser.
 */
package com.talratix.soft.tdm.activity.folders;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.talratix.soft.tdm.R;

import java.io.File;

class SelectFolderClickListener implements View.OnClickListener {

    final DownloadFolderActivity activity;

    SelectFolderClickListener(DownloadFolderActivity context){
        activity = context;
    }

    @Override
    public void onClick(View view){
        File path = activity.currentFolder;
        if (path.exists() && path.canWrite()) {
            Intent data = new Intent();
            // The absolute path goes back with RESULT_OK under PARAM_PATH_KEY, which is the key
            // LegacyFolderPicker reads.
            data.putExtra("PARAM_PATH_KEY", path.getAbsolutePath());
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        } else {
            // Folders that are missing or read-only get an attention dialog, and the activity
            // stays open so the user can choose again.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
            builder.title(R.string.attention_title);
            builder.iconRes(R.mipmap.ic_launcher);
            builder.content(R.string.folder_cant_write);
            builder.positiveText(R.string.btn_close);
            builder.build().show();
        }
    }
}
