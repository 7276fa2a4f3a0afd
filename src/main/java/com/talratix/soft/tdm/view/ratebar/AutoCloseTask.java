/*
 * Delayed task that RatingBarView posts after inflation. If the card is still visible, it records
 * the prompt as delayed and hides it.
 */
package com.talratix.soft.tdm.view.ratebar;

import android.view.View;

class AutoCloseTask implements Runnable {
    final RatingBarView ratingBarView;

    AutoCloseTask(RatingBarView ratingBarView) {
        this.ratingBarView = ratingBarView;
    }

    @Override
    public void run() {
        if (ratingBarView.getVisibility() == View.VISIBLE) {
            RatingManager.getInstance().markRatingDelayed();
            ratingBarView.hide();
        }
    }
}
