/*
 * Plain RecyclerView holder for one folder row view, with no fields of its own.
 */
package com.talratix.soft.tdm.activity.folders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class FolderViewHolder extends RecyclerView.ViewHolder {

    FolderViewHolder(FolderAdapter adapter, View itemView){
        super(itemView);
    }
}
