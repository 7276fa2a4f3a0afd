/*
 * Stand-in for Crashlytics Answers (com.crashlytics.sdk.android:answers, not served): a rating
 * event.
 */
package com.crashlytics.android.answers;

public class RatingEvent {

    int rating;

    public RatingEvent putRating(int rating) {
        this.rating = rating;
        return this;
    }
}
