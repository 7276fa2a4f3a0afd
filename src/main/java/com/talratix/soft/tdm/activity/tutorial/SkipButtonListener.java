/*
 * Handles the skip button by offering the video tutorial dialog at once, bypassing the remaining
 * steps and the quiz.
 */
package com.talratix.soft.tdm.activity.tutorial;

import android.view.View;

class SkipButtonListener implements View.OnClickListener {

        final TutorialActivity activity;

        SkipButtonListener(final TutorialActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(final View v) {
            activity.showVideoTutorialDialog();
        }
    }
