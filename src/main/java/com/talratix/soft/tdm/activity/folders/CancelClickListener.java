/*
 * Button handler that closes the folder activity. No result is set, so the caller receives
 * RESULT_CANCELED.
 */
package com.talratix.soft.tdm.activity.folders;

import android.view.View;

class CancelClickListener implements View.OnClickListener {

    final DownloadFolderActivity activity;

    CancelClickListener(DownloadFolderActivity context){
        activity = context;
    }


    @Override
    public void onClick(View view){
        activity.finish();
    }
}
