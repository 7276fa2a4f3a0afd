/*
 * Shows a placeholder view when an adapter has no items and hides it otherwise, recomputing the
 * visibility on every change notification the adapter sends. DownloadAdapter creates it, calls
 * updatePlaceHolder once, registers it while attached and calls clear on detach.
 */
package com.talratix.soft.tdm.download2;

import android.support.v7.widget.RecyclerView;

import com.talratix.soft.tdm.util.AppHelper;
import com.talratix.soft.tdm.view.PlaceHolderView;

public class PlaceHolderObserver extends RecyclerView.AdapterDataObserver {
    private PlaceHolderView placeHolder;
    private RecyclerView.Adapter adapter;

    public PlaceHolderObserver(PlaceHolderView holderView, RecyclerView.Adapter adapter) {
        this.placeHolder = holderView;
        this.adapter = adapter;
    }

    /**
     * Drops both references; after this, updatePlaceHolder would throw on the null adapter, so the
     * observer must also be unregistered.
     */
    public void clear() {
        placeHolder = null;
        adapter = null;
    }

    public void updatePlaceHolder(){
        // A count of zero shows the placeholder: removing the last download fires
        // onItemRangeRemoved, the count is 0, and the placeholder becomes visible.
        AppHelper.setPlaceHolderVisibility(placeHolder, adapter.getItemCount() <= 0);
    }

    @Override
    public void onChanged() {
        updatePlaceHolder();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
        updatePlaceHolder();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        updatePlaceHolder();
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        updatePlaceHolder();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        updatePlaceHolder();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
        updatePlaceHolder();
        onItemRangeChanged(positionStart, itemCount);
    }

}
