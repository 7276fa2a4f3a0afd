/*
 * Click handler for the card's close button. It logs a custom event and records the prompt as
 * delayed, so RatingManager waits the remind interval. Then it hides the card.
 */
package com.talratix.soft.tdm.view.ratebar;

import android.view.View;

import com.talratix.soft.tdm.utils.DownloadUtils;

class CloseClickListener implements View.OnClickListener {
    final RatingBarView ratingBarView;

    CloseClickListener(RatingBarView ratingBarView) {
        this.ratingBarView = ratingBarView;
    }

    @Override
    public void onClick(View view) {
        DownloadUtils.logCustomEvent("EVENT_CLOSE_RATE");
        RatingManager.getInstance().markRatingDelayed();
        ratingBarView.hide();
    }
}
