/*
 * Binds the live download-task collection to download rows and keeps an empty-list placeholder in
 * step with it. The adapter inflates one row layout and hands each task, together with the shared
 * action listener, to the row view. It owns a PlaceHolderObserver, which sets the placeholder once
 * at construction. The observer is registered while the adapter is attached to a RecyclerView, and
 * cleared and unregistered on detach.
 */
package com.talratix.soft.tdm.download2;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.adapter.BaseRealmAdapter;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;
import com.talratix.soft.tdm.view.ItemDownloadView;
import com.talratix.soft.tdm.view.PlaceHolderView;

import io.realm.OrderedRealmCollection;

class DownloadAdapter extends BaseRealmAdapter<DownloadTask, RecyclerView.ViewHolder> {

    private ItemDownloadView.DownloadActionListener listener;
    private PlaceHolderObserver observer;

    public DownloadAdapter(OrderedRealmCollection<DownloadTask> data, PlaceHolderView placeHolder, ItemDownloadView.DownloadActionListener downloadActionListener) {
        super(data, true);
        this.listener = downloadActionListener;
        observer = new PlaceHolderObserver(placeHolder, this);
        // Run once here because the observer only receives changes after attach, so the
        // placeholder must already match the initial data.
        observer.updatePlaceHolder();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        registerAdapterDataObserver(observer);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        DownloadTask item = getItem(position);
        // A null item leaves the recycled row showing whatever it was last bound to.
        if (item != null) {
            // The cast holds only while the root view of item_download is an ItemDownloadView.
            ItemDownloadView itemDownloadView = (ItemDownloadView) holder.itemView;
            itemDownloadView.bind(item, listener);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_download, parent, false);
        return new DownloadViewHolder(itemView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Cleared before unregistering; after clear, the observer holds no references to the
        // placeholder or to this adapter.
        observer.clear();
        unregisterAdapterDataObserver(observer);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    private static class DownloadViewHolder extends RecyclerView.ViewHolder {

        public DownloadViewHolder(View itemView) {
            super(itemView);
        }
    }

}
