/*
 * Row click handler that, at click time, passes the row's current downloadId to onItemClick; when
 * no listener is set, the click is ignored.
 */
package com.talratix.soft.tdm.view;

import android.view.View;

class ItemClickListener implements View.OnClickListener {
    final ItemDownloadView item;

    ItemClickListener(ItemDownloadView item) {
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (item.listener != null) {
            item.listener.onItemClick(item.downloadId);
        }
    }
}
