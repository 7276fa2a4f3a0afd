/*
 * Card view that asks the user for a rating. After inflation it wires the rating bar and close
 * button to helper listeners and may schedule an auto-close. show and hide animate the card
 * through a DefaultItemAnimator, and any rating marks the prompt done in RatingManager. Pending
 * delayed tasks are removed when the view leaves the window.
 */
package com.talratix.soft.tdm.view.ratebar;

import android.content.Context;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RatingBar;

import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.utils.DownloadUtils;

public class RatingBarView extends CardView {
    /**
     * One animator serves both the add and remove animations of this card.
     */
    private DefaultItemAnimator animator = new DefaultItemAnimator();
    private AppCompatRatingBar ratingBar;
    private View closeButton;

    private RatingBar.OnRatingBarChangeListener ratingListener = new RatingChangeListener(this);
    private OnClickListener closeListener = new CloseClickListener(this);
    private Runnable autoCloseTask = new AutoCloseTask(this);
    private Runnable hintTask = new RateHintTask(this);

    public RatingBarView(Context context) {
        super(context);
    }

    public RatingBarView(Context context, AttributeSet attrs) {
        super(context, attrs, android.support.v7.cardview.R.attr.cardViewStyle);
    }

    final void handleRating(float rating) {
        DownloadUtils.logRating((int) rating);
        // The threshold splits at half-star values: 4.0 takes the hint path, while 3.5 hides at
        // once. Both paths mark the rating done.
        if (rating > 3.5) {
            RatingManager.getInstance().markRatingDone();
            postDelayed(hintTask, 600);
        } else {
            RatingManager.getInstance().markRatingDone();
            hide();
        }
    }

    final void hide() {
        // The card stays VISIBLE until HideAnimationFinishedListener runs after the remove
        // animation ends.
        animator.animateRemove(new RemoveAnimationHolder(this, this));
        animator.runPendingAnimations();
        animator.isRunning(new HideAnimationFinishedListener(this));
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(hintTask);
        removeCallbacks(autoCloseTask);
        // Setting the now-null field on the rating bar removes its callback, so no later rating
        // reaches this detached view.
        ratingListener = null;

        if (ratingBar != null) {
            ratingBar.setOnRatingBarChangeListener(ratingListener);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ratingBar = (AppCompatRatingBar) findViewById(R.id.rating_bar);
        closeButton = findViewById(R.id.close_rating);
        closeButton.setOnClickListener(closeListener);
        ratingBar.setOnRatingBarChangeListener(ratingListener);

        // RatingManager returns one hour, so the auto-close is armed and closes a card still
        // visible an hour after inflation.
        long delay = RatingManager.getInstance().getShowDelay();
        if (delay > 0) {
            postDelayed(autoCloseTask, delay);
        }
    }

    public void show() {
        // Visibility is set first so the card is on screen while the add animation runs.
        setVisibility(VISIBLE);
        animator.animateAdd(new AddAnimationHolder(this, this));
        animator.runPendingAnimations();
    }
}
