/*
 * Runnable that builds a Crashlytics Answers rating event from the stored rating and logs it when
 * run; DownloadUtils.logRating queues it on a background pool.
 */
package com.talratix.soft.tdm.utils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.RatingEvent;

final class RatingEventTask implements Runnable {

    final int rating;

    RatingEventTask(int rating) {
        this.rating = rating;
    }

    @Override
    public void run() {
        RatingEvent ratingEvent = new RatingEvent();
        ratingEvent.putRating(rating);
        Answers.getInstance().logRating(ratingEvent);
    }

}
