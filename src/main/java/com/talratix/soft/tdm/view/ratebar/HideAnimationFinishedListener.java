/*
 * Called by the item animator after RatingBarView.hide's remove animation ends. It sets the card
 * to GONE so it stops taking layout space.
 */
package com.talratix.soft.tdm.view.ratebar;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class HideAnimationFinishedListener implements RecyclerView.ItemAnimator.ItemAnimatorFinishedListener {
    final RatingBarView ratingBarView;

    HideAnimationFinishedListener(RatingBarView ratingBarView) {
        this.ratingBarView = ratingBarView;
    }

    @Override
    public void onAnimationsFinished() {
        ratingBarView.setVisibility(View.GONE);
    }
}
