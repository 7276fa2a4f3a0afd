/*
 * Posted 600 ms after a high rating. If the card is still visible, it shows the rate hint toast,
 * hides the card and logs the dismissal through AppVersion. A detached card never runs it, because
 * onDetachedFromWindow removes the callback.
 */
package com.talratix.soft.tdm.view.ratebar;

import android.view.View;
import android.widget.Toast;

import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.util.AppContext;

class RateHintTask implements Runnable {
    final RatingBarView ratingBarView;

    RateHintTask(RatingBarView ratingBarView) {
        this.ratingBarView = ratingBarView;
    }

    @Override
    public void run() {
        if (ratingBarView.getVisibility() == View.VISIBLE) {
            Toast.makeText(AppContext.getInstance().getAppContext(), R.string.rate_app_hint, Toast.LENGTH_LONG).show();
            ratingBarView.hide();
            RatingManager.getInstance().recordDismissal();
        }
    }
}
