/*
 * Forwards every rating bar change to RatingBarView.handleRating, ignoring fromUser, so a
 * programmatic change also marks the prompt done.
 */
package com.talratix.soft.tdm.view.ratebar;

import android.widget.RatingBar;

class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {
    final RatingBarView ratingBarView;

    RatingChangeListener(RatingBarView ratingBarView) {
        this.ratingBarView = ratingBarView;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        ratingBarView.handleRating(rating);
    }
}
