/*
 * Maps a tapped row to a folder and navigates there. When there is a parent row, position 0 goes
 * up a level and later positions are shifted down by one.
 */
package com.talratix.soft.tdm.activity.folders;

import android.view.View;

import com.talratix.soft.tdm.activity.RecyclerItemTouchListener;

class FolderItemClickListener implements RecyclerItemTouchListener.ItemClickListener {

    final DownloadFolderActivity activity;

    FolderItemClickListener(DownloadFolderActivity context){
        activity = context;
    }

    @Override
    public void onItemClick(View itemView, int position){
        boolean isSub = FolderPathUtils
                .isNotRoot(activity.currentFolder);
        if (isSub && position == 0){
            activity.currentFolder = activity.currentFolder.getParentFile();
        } else {
            // With the parent row present, position 3 maps to subFolders[2]. Without it, the
            // position is used as is.
            int index = position - 1;
            if (index <= 0){
                index = 0;
            }
            activity.currentFolder = activity.subFolders[isSub ? index : position];
        }
        // Every tap reloads the list for the new currentFolder.
        activity.refreshFolders();
    }
}
