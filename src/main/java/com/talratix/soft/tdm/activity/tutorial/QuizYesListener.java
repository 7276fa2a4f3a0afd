/*
 * Handles the quiz dialog's yes button: it logs the answer as a custom event and closes the
 * tutorial activity without offering the video tutorial.
 */
package com.talratix.soft.tdm.activity.tutorial;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.talratix.soft.tdm.utils.DownloadUtils;

class QuizYesListener implements MaterialDialog.SingleButtonCallback {

        final TutorialActivity activity;

        QuizYesListener(final TutorialActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(final MaterialDialog dialog, final DialogAction which) {
            DownloadUtils.logCustomEvent("EVENT_QUIZ_YES");
            activity.finish();
        }
    }
