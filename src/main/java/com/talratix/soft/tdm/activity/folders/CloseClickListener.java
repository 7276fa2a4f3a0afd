/*
 * Toolbar navigation handler that finishes the folder activity without a result, so the caller
 * gets RESULT_CANCELED.
 */
package com.talratix.soft.tdm.activity.folders;

import android.view.View;

class CloseClickListener implements View.OnClickListener {

    final DownloadFolderActivity activity;

    CloseClickListener(DownloadFolderActivity context){
        activity = context;
    }

    @Override
    public void onClick(View view){
        activity.finish();
    }
}
