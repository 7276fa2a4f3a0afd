/*
 * Handles the storage dialog choice by moving the browser to the root of the chosen volume.
 */
package com.talratix.soft.tdm.activity.folders;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;

class StorageChoiceListener implements MaterialDialog.ListCallbackSingleChoice {

    final DownloadFolderActivity activity;

    StorageChoiceListener(DownloadFolderActivity context){
        activity = context;
    }

    @Override
    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text){
        // which indexes storageVolumes in the same order the list was given to the dialog.
        File path = new File(activity.storageVolumes.get(which).getPath());
        if (path != activity.currentFolder){
            activity.currentFolder = path;
            activity.refreshFolders();
        }
        // Returning true lets the dialog accept the selection.
        return true;
    }
}
