/*
 * Handles the tutorial's back button by going back one page, held at the first page, and then
 * refreshing the button states.
 */
package com.talratix.soft.tdm.activity.tutorial;

import android.view.View;

class PrevButtonListener implements View.OnClickListener {

        final TutorialActivity activity;

        PrevButtonListener(final TutorialActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(final View v) {
            TutorialStepper.goBack(activity.getSupportFragmentManager());
            activity.updateButtons();
        }
    }
