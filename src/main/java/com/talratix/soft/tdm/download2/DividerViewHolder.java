/*
 * Holds a divider row in the download menu sheet; the row shows no data, so nothing is bound to
 * it.
 */
package com.talratix.soft.tdm.download2;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class DividerViewHolder extends RecyclerView.ViewHolder{

    DividerViewHolder(DownloadMenuSheet.MenuAdapter menuAdapter, View itemView) {
        super(itemView);
    }
}
