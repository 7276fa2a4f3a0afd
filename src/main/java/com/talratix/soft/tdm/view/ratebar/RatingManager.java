/*
 * Decides whether the rating card should appear and records the user's responses in shared
 * preferences. checkAndShow starts RatingCheckTask, which queries the download service and
 * shouldShowRating off the main thread, then shows or hides the card. shouldShowRating reads
 * AppContext preferences, while markRatingDone and markRatingDelayed write through
 * AppVersion.getRatingPreferences.
 */
package com.talratix.soft.tdm.view.ratebar;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.talratix.soft.tdm.utils.AppVersion;
import com.talratix.soft.tdm.sdk.dm.DownloadServiceConnector;
import com.talratix.soft.tdm.util.AppHelper;
import com.talratix.soft.tdm.util.AppContext;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class RatingManager {

    /**
     * Delay after inflation before AutoCloseTask may close a card that is still visible.
     */
    private static final long SHOW_DELAY_MS = TimeUnit.HOURS.toMillis(1);

    /**
     * After the prompt is delayed, it stays hidden until this interval has passed since
     * rating_last_time.
     */
    private static final long REMIND_INTERVAL_MS = TimeUnit.DAYS.toMillis(3);
    /**
     * Minimum time since rating_start_time, the first check, before the card may show.
     */
    private static final long MIN_USE_DURATION_MS = TimeUnit.MINUTES.toMillis(2);

    private static RatingManager instance;

    private RatingManager() {
    }

    /**
     * Created lazily. Synchronized so that concurrent first calls from the background task and the
     * main thread get one instance.
     */
    public synchronized static RatingManager getInstance() {
        if (instance == null) {
            instance = new RatingManager();
        }
        return instance;
    }

    public long getShowDelay() {
        return SHOW_DELAY_MS;
    }

    public void recordDismissal() {
        AppVersion.logRatingDismissed();
    }

    public boolean shouldShowRating() {
        final SharedPreferences preferences = AppContext.getInstance().getPreferences();
        if (preferences.getBoolean("rating_done", false)) {
            return false;
        }
        long startTime = preferences.getLong("rating_start_time", 0);
        // The first call stores now as the start time and returns false, since 0 ms elapsed. A
        // call 3 minutes later passes the 2-minute check.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("rating_start_time", startTime);
            editor.apply();
            editor.commit();
        }
        boolean enoughTimeUsed = (System.currentTimeMillis() - startTime) > MIN_USE_DURATION_MS;
        if (!enoughTimeUsed) {
            return false;
        }
        // A delayed prompt waits the remind interval. If it was delayed at day 0, a check at day 2
        // returns false and one at day 4 returns true.
        if (preferences.getBoolean("rating_delayed", false)) {
            long lastShowTime = preferences.getLong("rating_last_time", 0);
            boolean remindIntervalPassed = (System.currentTimeMillis() - lastShowTime) > REMIND_INTERVAL_MS;
            if (!remindIntervalPassed) {
                return false;
            }
        }
        return true;
    }

    public void markRatingDone() {
        SharedPreferences.Editor editor = AppVersion.getRatingPreferences().edit();
        editor.putBoolean("rating_done", true);
        editor.apply();
        editor.commit();
    }

    public void markRatingDelayed() {
        SharedPreferences.Editor editor = AppVersion.getRatingPreferences().edit();
        editor.putBoolean("rating_delayed", true);
        editor.putLong("rating_last_time", System.currentTimeMillis());
        editor.apply();
        editor.commit();
    }

    public void checkAndShow(RatingBarView view) {
        new RatingCheckTask(view).execute();
    }

    private static class RatingCheckTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<RatingBarView> viewRef;

        RatingCheckTask(RatingBarView view) {
            this.viewRef = new WeakReference<RatingBarView>(view);
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            // Runs on a background thread. The card is offered only while the download service
            // reports active tasks.
            boolean hasTasks = DownloadServiceConnector.getInstance().getService().hasActiveTasks();
            return RatingManager.getInstance().shouldShowRating() && hasTasks;
        }

        @Override
        protected void onPostExecute(Boolean shouldShow) {
            // The weak reference lets a discarded card be collected, and if it is gone, no UI work
            // is done.
            RatingBarView ratingBar = viewRef.get();
            if (ratingBar != null) {
                if (shouldShow) {
                    ratingBar.show();
                } else {
                    AppHelper.setViewVisible(ratingBar, false);
                }
            }
        }
    }
}
