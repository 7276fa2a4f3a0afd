/*
 * Points the rating code at the app's shared preferences and logs the dismissal of the rating
 * prompt as a custom event.
 */
package com.talratix.soft.tdm.utils;

import android.content.SharedPreferences;

import com.talratix.soft.tdm.util.AppContext;

public class AppVersion {

    /**
     * The same preferences RatingManager.shouldShowRating reads.
     */
    public static SharedPreferences getRatingPreferences() {
        return AppContext.getInstance().getPreferences();
    }

    public static void logRatingDismissed() {
        DownloadUtils.logCustomEvent("EVENT_RATING_DISMISSED");
    }
}
