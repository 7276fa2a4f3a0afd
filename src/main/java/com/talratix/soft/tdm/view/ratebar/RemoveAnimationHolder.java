/*
 * Bare ViewHolder wrapping the rating card, so RatingBarView.hide can pass it to
 * DefaultItemAnimator.animateRemove.
 */
package com.talratix.soft.tdm.view.ratebar;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class RemoveAnimationHolder extends RecyclerView.ViewHolder {
    RemoveAnimationHolder(RatingBarView ratingBarView, View itemView) {
        super(itemView);
    }
}
