/*
 * Stand-in for Crashlytics Answers (com.crashlytics.sdk.android:answers, not served): writes each
 * event to android.util.Log instead of sending it.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    static final String TAG = "Answers";

    static final Answers instance = new Answers();

    /**
     * Needs no Fabric.with call first, unlike the real kit lookup.
     */
    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, "custom event " + event.eventName);
    }

    public void logRating(RatingEvent event) {
        Log.i(TAG, "rating event, rating " + event.rating);
    }
}
