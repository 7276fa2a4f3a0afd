/*
 * FolderCallback that picks the document-tree picker on Lollipop and later and the legacy folder
 * activity below it, then forwards both calls. The caller must call attachActivity first, then
 * pass the activity's result to onActivityResult.
 */
package com.talratix.soft.tdm.activity.folders;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.util.AppHelper;

public class FolderPicker implements FolderCallback {

    private final FolderCallback delegate;

    public FolderPicker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.delegate = new DocumentTreePicker();
        } else {
            this.delegate = new LegacyFolderPicker();
        }
    }

    @Override
    public void attachActivity(Activity activity) {
        try {
            delegate.attachActivity(activity);
        } catch (ActivityNotFoundException ex) {
            View container = activity.getWindow().getDecorView();
            AppHelper.showMessage(container, R.string.something_wrong);
        }
    }

    @Override
    public String onActivityResult(int requestCode, int resultCode, Intent data) {
        return delegate.onActivityResult(requestCode, resultCode, data);
    }

}
