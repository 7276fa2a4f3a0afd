/*
 * Inflates the static layout for this tutorial step unattached; the fragment manager places the
 * returned view in its container.
 */
package com.talratix.soft.tdm.fragment.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talratix.soft.tdm.R;

/**
 * Step two of the tutorial: pasting a link into a new task.
 */
public class TutorialStepTwoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial_step_two, container, false);
    }
}
