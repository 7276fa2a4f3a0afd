/*
 * Remove button handler that, at click time, passes the row's current downloadId to onRemove; when
 * no listener is set, the click is ignored.
 */
package com.talratix.soft.tdm.view;

import android.view.View;

class ItemRemoveListener implements View.OnClickListener {
    final ItemDownloadView item;

    ItemRemoveListener(ItemDownloadView view) {
        this.item = view;
    }

    @Override
    public void onClick(View v) {
        if (item.listener != null) {
            item.listener.onRemove(item.downloadId);
        }
    }
}
