/*
 * Creates the folder named in the new-folder dialog under the current folder. On success the
 * browser moves into that folder.
 */
package com.talratix.soft.tdm.activity.folders;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;

class NewFolderListener implements MaterialDialog.InputCallback {

    final DownloadFolderActivity activity;

    NewFolderListener(DownloadFolderActivity context){
        activity = context;
    }

    @Override
    public void onInput(MaterialDialog dialog, CharSequence input){
        String folderName = input.toString();
        File newFolder = new File(activity.currentFolder
                .getAbsoluteFile() + File.separator + folderName);
        // mkdirs also creates missing parents, so "a/b" makes both levels. It returns false if the
        // folder exists or can't be made, and the view then stays unchanged without a message.
        boolean created = newFolder.mkdirs();
        if (created){
            activity.currentFolder = newFolder;
            activity.refreshFolders();
        }
    }
}
