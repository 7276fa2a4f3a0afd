/*
 * Reads the spacing dimension on every layout pass and applies it to each item through the
 * RecyclerView offset hook.
 */
package com.talratix.soft.tdm.download2;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.talratix.soft.tdm.R;

/**
 * Spaces the download cards: a gap on both sides and below every card, and above the first one.
 */
class DownloadItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int spacing = parent.getResources().getDimensionPixelSize(R.dimen.download_item_spacing);
        // Only position 0 gets a top gap, so the space between two cards is one spacing, the
        // bottom gap of the upper card, rather than two.
        int top = parent.getChildAdapterPosition(view) == 0 ? spacing : 0;
        outRect.set(spacing, top, spacing, spacing);
    }
}
