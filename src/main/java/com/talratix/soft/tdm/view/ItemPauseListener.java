/*
 * Resume/pause button handler that, at click time, passes the row's current downloadId to onPause;
 * when no listener is set, the click is ignored.
 */
package com.talratix.soft.tdm.view;

import android.view.View;

class ItemPauseListener implements View.OnClickListener {
    final ItemDownloadView item;

    ItemPauseListener(ItemDownloadView item) {
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (item.listener != null) {
            item.listener.onPause(item.downloadId);
        }
    }
}
