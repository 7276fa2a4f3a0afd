/*
 * Walks the two-step tutorial under Robolectric. open builds the activity and idles, click presses
 * a view and idles, step checks the shown fragment's title and the prev, skip and next buttons for
 * that step, and answer checks a dialog's title and presses one of its buttons. The first test
 * covers moving between steps, the quiz after the last step and the video offer; the second feeds
 * the same instance new intents carrying a tutorial link and checks the toast each step's link
 * shows.
 */
package com.talratix.soft.tdm.activity.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talratix.soft.tdm.AppHost;
import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.fragment.tutorial.TutorialStepOneFragment;
import com.talratix.soft.tdm.fragment.tutorial.TutorialStepTwoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TutorialActivityTest {

    /**
     * Returns the controller rather than the activity, so a test can later deliver newIntent to
     * the same instance.
     */
    private static ActivityController<TutorialActivity> open() {
        ActivityController<TutorialActivity> controller =
                Robolectric.buildActivity(TutorialActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Idling after the click lets fragment transactions and dialogs caused by the click finish
     * before step or answer reads them.
     */
    private static void click(TutorialActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The step shown, after checking the buttons as updateButtons sets them for it. */
    private static Fragment step(TutorialActivity activity) {
        // The step title is read from the first child of the fragment's root view.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        boolean first = shown instanceof TutorialStepOneFragment;
        assertTrue(first || shown instanceof TutorialStepTwoFragment);
        assertEquals(activity.getString(first ? R.string.tutorial_step_one_title : R.string.tutorial_step_two_title),
                ((TextView) ((ViewGroup) shown.getView()).getChildAt(0)).getText().toString());
        // Step one expects prev disabled, skip visible and next reading btn_next; step two expects
        // prev enabled, skip gone and next reading btn_go_to_download.
        assertEquals(!first, activity.findViewById(R.id.tutorial_prev).isEnabled());
        assertEquals(first ? View.VISIBLE : View.GONE, activity.findViewById(R.id.tutorial_skip).getVisibility());
        assertEquals(activity.getString(first ? R.string.btn_next : R.string.btn_go_to_download),
                ((TextView) activity.findViewById(R.id.tutorial_next)).getText().toString());
        return shown;
    }

    /** Checks the latest dialog's title and presses one of its buttons. */
    private static void answer(int title, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The expected title is resolved through the dialog's own context.
        assertEquals(dialog.getContext().getString(title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stepsButtonsQuizAndVideo() throws Exception {
        TutorialActivity activity = open().get();
        assertTrue(step(activity) instanceof TutorialStepOneFragment);
        AppHost.picture(activity, "tutorial_step_one");
        // Prev on the first step is disabled, so the screen stays on step one.
        click(activity, R.id.tutorial_prev);
        assertTrue(step(activity) instanceof TutorialStepOneFragment);
        click(activity, R.id.tutorial_next);
        assertTrue(step(activity) instanceof TutorialStepTwoFragment);
        click(activity, R.id.tutorial_prev);
        assertTrue(step(activity) instanceof TutorialStepOneFragment);
        click(activity, R.id.tutorial_next);

        // Next on step two is the go-to-download button, which raises the quiz dialog instead of
        // moving on.
        click(activity, R.id.tutorial_next);
        assertTrue(step(activity) instanceof TutorialStepTwoFragment);
        // A positive quiz answer finishes the tutorial without starting any other activity.
        answer(R.string.tutorial_quiz, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        TutorialActivity second = open().get();
        assertTrue(step(second) instanceof TutorialStepOneFragment);
        click(second, R.id.tutorial_next);
        click(second, R.id.tutorial_next);
        // A negative answer keeps the screen open and offers the video; accepting that finishes
        // the screen and starts a VIEW intent for the video link.
        answer(R.string.tutorial_quiz, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(second.isFinishing());
        answer(R.string.show_video_tutorial, DialogInterface.BUTTON_POSITIVE);
        assertTrue(second.isFinishing());
        Intent video = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://youtu.be/QIwXh2Lsz6k", video.getDataString());

        TutorialActivity third = open().get();
        // Skip goes straight to the video offer; declining it finishes without starting anything.
        click(third, R.id.tutorial_skip);
        answer(R.string.show_video_tutorial, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(third.isFinishing());
        assertNull(shadowOf(third).getNextStartedActivity());
    }

    @Test
    public void tutorialLinkShowsTheToastOfItsStep() {
        ActivityController<TutorialActivity> controller = open();
        TutorialActivity activity = controller.get();
        // A link whose t parameter is 1 toasts the browser-passed text and t=2 the paste title; a
        // total of exactly two toasts also shows that opening the activity toasts nothing.
        controller.newIntent(new Intent().putExtra("PARAM_TUTORIAL_URL", "tdm://tutorial?t=1"));
        assertEquals(activity.getString(R.string.tutorial_browser_passed), ShadowToast.getTextOfLatestToast());
        controller.newIntent(new Intent().putExtra("PARAM_TUTORIAL_URL", "tdm://tutorial?t=2"));
        assertEquals(activity.getString(R.string.tutorial_paste_title), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
