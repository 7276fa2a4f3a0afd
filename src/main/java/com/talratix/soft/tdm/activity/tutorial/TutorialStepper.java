/*
 * Keeps the tutorial's current page in a static counter that these methods hold between 0 and 1.
 * On each change it replaces the fragment in R.id.fragment_container with the matching step
 * fragment. The counter outlives any single activity, so callers reset it first.
 */
package com.talratix.soft.tdm.activity.tutorial;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.fragment.tutorial.TutorialStepOneFragment;
import com.talratix.soft.tdm.fragment.tutorial.TutorialStepTwoFragment;

public class TutorialStepper {

    private static int step;

    static void reset(FragmentManager fragmentManager) {
        step = 0;
        showStep(fragmentManager, step);
    }

    /**
     * Held at 1: advancing from step 1 keeps step 1 but still replaces the fragment with a fresh
     * instance.
     */
    static void advance(FragmentManager fragmentManager) {
        if (step < 1) {
            step = step + 1;
        } else {
            step = 1;
        }
        showStep(fragmentManager, step);
    }

    static void goBack(FragmentManager fragmentManager) {
        // Held at 0, so going back from the first page just redisplays it.
        if (step <= 0) {
            step = 0;
        } else {
            step = step - 1;
        }
        showStep(fragmentManager, step);
    }

    static int getStep() {
        return step;
    }

    static boolean isSecondStep() {
        return step == 1;
    }


    /**
     * Any step other than 0 or 1 commits no transaction.
     */
    static void showStep(FragmentManager fragmentManager, int step) {
        switch (step) {
            case 0:
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Fragment fragment = new TutorialStepOneFragment();
                transaction.replace(R.id.fragment_container, fragment);
                transaction.commit();
                break;
            case 1:
                transaction = fragmentManager.beginTransaction();
                fragment = new TutorialStepTwoFragment();
                transaction.replace(R.id.fragment_container, fragment);
                transaction.commit();
                break;
        }
    }
}
