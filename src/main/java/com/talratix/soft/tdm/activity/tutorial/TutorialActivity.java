/*
 * Hosts the two-page tutorial. TutorialStepper swaps the page fragments, while this activity wires
 * the next, back and skip buttons and keeps their state in line with the current step. Each button
 * listener calls back into updateButtons or into one of the two dialogs. Pressing next on the last
 * page opens the quiz dialog; its no answer, like skip, leads to the video tutorial dialog, and
 * each final answer ends the activity. A new intent carrying a tutorial URL shows a hint toast
 * chosen by its query.
 */
package com.talratix.soft.tdm.activity.tutorial;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.activity.BaseActivity;
import com.talratix.soft.tdm.util.AppHelper;
import com.talratix.soft.tdm.util.AppContext;

public class TutorialActivity extends BaseActivity {

    private AppCompatButton nextButton;
    private AppCompatButton prevButton;

    /**
     * The listeners are built during field initialization with this activity, and onCreate assigns
     * both buttons before it attaches them, so no click can reach a null button.
     */
    private View.OnClickListener nextListener = new NextButtonListener(this);

    private View.OnClickListener prevListener = new PrevButtonListener(this);

    private View.OnClickListener skipListener = new SkipButtonListener(this);

    final void showVideoTutorialDialog() {
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.show_video_tutorial);
        builder.iconRes(R.mipmap.ic_launcher);
        // Neither the back key nor a tap outside closes the dialog, so the user must answer yes or
        // no.
        builder.cancelable(false);
        builder.canceledOnTouchOutside(false);
        builder.positiveText(R.string.yes);
        builder.negativeText(R.string.no);
        builder.onPositive(new VideoYesListener(this));
        builder.onNegative(new VideoNoListener(this));
        builder.build().show();
    }

    final void updateButtons() {
        // Skip is shown first and is hidden again only on the second step.
        AppHelper.setVisible(findViewById(R.id.tutorial_skip), true);
        switch (TutorialStepper.getStep()) {
            case 0:
                AppHelper.setEnabled(prevButton, false);
                nextButton.setText(R.string.btn_next);
                break;
            // Any step other than 0 and 1 leaves the buttons unchanged, apart from showing skip.
            default:
                if (!TutorialStepper.isSecondStep()) {
                    break;
                }
                AppHelper.setEnabled(prevButton, true);
                AppHelper.setVisible(findViewById(R.id.tutorial_skip), false);
                nextButton.setText(R.string.btn_go_to_download);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        nextButton = findViewById(R.id.tutorial_next);
        nextButton.setOnClickListener(nextListener);
        prevButton = findViewById(R.id.tutorial_prev);
        prevButton.setOnClickListener(prevListener);
        findViewById(R.id.tutorial_skip).setOnClickListener(skipListener);
        // The step counter is static, so each new activity instance resets it to the first page
        // before the buttons are set.
        TutorialStepper.reset(getSupportFragmentManager());
        updateButtons();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.hasExtra("PARAM_TUTORIAL_URL")) {
            // Integer.parseInt throws when "t" is missing or not numeric. Values other than 1 and
            // 2 show nothing.
            int type = Integer.parseInt(Uri.parse(intent.getStringExtra("PARAM_TUTORIAL_URL")).getQueryParameter("t"));
            // For example, a URL ending in ?t=1 shows the browser hint and ?t=2 shows the paste
            // hint.
            if (type == 1) {
                Toast.makeText(AppContext.getInstance().getAppContext(), R.string.tutorial_browser_passed, Toast.LENGTH_LONG).show();
            } else if (type == 2) {
                Toast.makeText(AppContext.getInstance().getAppContext(), R.string.tutorial_paste_title, Toast.LENGTH_LONG).show();
            }
        }
    }

    final void showQuizDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.tutorial_quiz);
        builder.iconRes(R.mipmap.ic_launcher);
        builder.cancelable(false);
        builder.canceledOnTouchOutside(false);
        builder.positiveText(R.string.yes);
        builder.negativeText(R.string.no);
        builder.onPositive(new QuizYesListener(this));
        builder.onNegative(new QuizNoListener(this));
        builder.build().show();
    }
}
