/*
 * Handles the quiz dialog's no button: it logs the answer as a custom event and then offers the
 * video tutorial dialog, keeping the tutorial activity open.
 */
package com.talratix.soft.tdm.activity.tutorial;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.talratix.soft.tdm.utils.DownloadUtils;

class QuizNoListener implements MaterialDialog.SingleButtonCallback {

        final TutorialActivity activity;

        QuizNoListener(final TutorialActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(final MaterialDialog dialog, final DialogAction which) {
            DownloadUtils.logCustomEvent("EVENT_QUIZ_NO");
            activity.showVideoTutorialDialog();
        }
    }
