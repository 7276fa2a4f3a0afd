/*
 * Handles the tutorial's next button. On the first step it shows the following step and refreshes
 * the buttons; on the second step it opens the quiz dialog instead of advancing.
 */
package com.talratix.soft.tdm.activity.tutorial;

import android.view.View;

class NextButtonListener implements View.OnClickListener {

        final TutorialActivity activity;

        NextButtonListener(final TutorialActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(final View v) {
            if (!TutorialStepper.isSecondStep()) {
                TutorialStepper.advance(activity.getSupportFragmentManager());
                activity.updateButtons();
            } else {
                activity.showQuizDialog();
            }
        }
    }
