/*
 * Bare ViewHolder wrapping the rating card, so RatingBarView.show can pass it to
 * DefaultItemAnimator.animateAdd.
 */
package com.talratix.soft.tdm.view.ratebar;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class AddAnimationHolder extends RecyclerView.ViewHolder {
    AddAnimationHolder(RatingBarView ratingBarView, View itemView) {
        super(itemView);
    }
}
