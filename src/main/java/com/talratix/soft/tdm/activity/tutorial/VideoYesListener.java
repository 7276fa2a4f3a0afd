/*
 * Handles the video tutorial dialog's yes button: it logs the choice as a custom event, asks
 * MainNavigator to open the video tutorial, and then closes the tutorial activity.
 */
package com.talratix.soft.tdm.activity.tutorial;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.talratix.soft.tdm.activity.main.MainNavigator;
import com.talratix.soft.tdm.utils.DownloadUtils;

class VideoYesListener implements MaterialDialog.SingleButtonCallback {

        final TutorialActivity activity;

        VideoYesListener(final TutorialActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(final MaterialDialog dialog, final DialogAction which) {
            DownloadUtils.logCustomEvent("EVENT_VIDEO_TUTORIAL_YES");
            MainNavigator.openVideoTutorial(activity);
            activity.finish();
        }
    }
