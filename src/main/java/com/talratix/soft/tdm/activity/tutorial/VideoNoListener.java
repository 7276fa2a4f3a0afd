/*
 * Handles the video tutorial dialog's no button: it logs the refusal as a custom event and closes
 * the tutorial activity without opening the video.
 */
package com.talratix.soft.tdm.activity.tutorial;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.talratix.soft.tdm.utils.DownloadUtils;

class VideoNoListener implements MaterialDialog.SingleButtonCallback {

        final TutorialActivity activity;

        VideoNoListener(final TutorialActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(final MaterialDialog dialog, final DialogAction which) {
            DownloadUtils.logCustomEvent("EVENT_VIDEO_TUTORIAL_NO");
            activity.finish();
        }
    }
