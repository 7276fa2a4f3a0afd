/*
 * Adds scroll-to-top to the download adapter by scrolling the owning fragment's list.
 */
package com.talratix.soft.tdm.download2;

import com.talratix.soft.tdm.view.ItemDownloadView;
import com.talratix.soft.tdm.view.PlaceHolderView;

import io.realm.OrderedRealmCollection;

class ScrollingDownloadAdapter extends DownloadAdapter {

    final DownloadsFragment fragment;
    ScrollingDownloadAdapter(DownloadsFragment fragment, OrderedRealmCollection data, PlaceHolderView placeHolder, ItemDownloadView.DownloadActionListener downloadActionListener) {
        super(data, placeHolder, downloadActionListener);
        this.fragment = fragment;
    }

    @Override
    public void scrollToTop() {
        // Relies on the fragment's recyclerView, which onCreateView sets before it creates this
        // adapter.
        fragment.recyclerView.scrollToPosition(0);
    }
}
