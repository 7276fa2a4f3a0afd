/*
 * Pre-Lollipop FolderCallback that opens DownloadFolderActivity with request code 1 and reads back
 * the absolute path that SelectFolderClickListener puts in PARAM_PATH_KEY.
 */
package com.talratix.soft.tdm.activity.folders;

import android.app.Activity;
import android.content.Intent;

public class LegacyFolderPicker implements FolderCallback {

    @Override
    public void attachActivity(Activity activity) {
        // A null path makes the activity open at the configured download folder.
        Intent intent = DownloadFolderActivity.createIntent(activity, null);
        activity.startActivityForResult(intent, 1);
    }

    @Override
    public String onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            if (data.hasExtra("PARAM_PATH_KEY")) {
                return data.getStringExtra("PARAM_PATH_KEY");
            }
        }
        // A canceled result, another request code or a missing extra gives null.
        return null;
    }

}
