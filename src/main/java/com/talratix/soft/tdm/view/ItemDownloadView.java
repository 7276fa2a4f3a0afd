/*
 * Card row for one download task. bind stores the task id and the action listener, points the
 * progress receiver at that id and posts a BindTaskRunnable to fill in name, path and state. The
 * receiver is registered only while the view is attached to a window, and its callbacks drive
 * updateState and updateProgress. The package-private downloadId and listener fields are read at
 * click time by the four click listener classes, so rebinding redirects clicks without creating
 * new listeners.
 */
package com.talratix.soft.tdm.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.util.AppHelper;
import com.talratix.soft.tdm.util.AppExecutors;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;
import com.talratix.soft.tdm.view.progress.ProgressItemUpdater;
import com.talratix.soft.tdm.view.progress.UpdateProgressReceiver;

public class ItemDownloadView extends CardView implements IProgressItem {

    /**
     * One receiver per row, reused across binds; only its tracked id changes.
     */
    private final UpdateProgressReceiver progressReceiver = new ItemProgressReceiver(this);
    FixedTextView nameView;
    FixedTextView pathView;
    private ProgressBar progressBar;
    private AppCompatTextView statusView;
    private AppCompatImageButton removeButton;

    private AppCompatImageButton stopButton;
    private AppCompatImageButton resumeButton;

    long downloadId;
    /**
     * May be null; every click listener checks it before calling.
     */
    DownloadActionListener listener;
    private OnClickListener itemClickListener = new ItemClickListener(this);
    private OnClickListener removeClickListener = new ItemRemoveListener(this);
    private OnClickListener stopClickListener = new ItemStopListener(this);
    private OnClickListener pauseClickListener = new ItemPauseListener(this);


    public ItemDownloadView(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        // In the layout editor the receiver is never registered.
        if (isInEditMode()) {
            return;
        }
        super.onAttachedToWindow();
        progressReceiver.register();
    }

    @Override
    protected void onDetachedFromWindow() {
        progressReceiver.unregister();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        progressBar = (ProgressBar) findViewById(R.id.download_progress);
        nameView = (FixedTextView) findViewById(R.id.download_name);
        pathView = (FixedTextView) findViewById(R.id.download_path);
        statusView = (AppCompatTextView) findViewById(R.id.download_status);
        removeButton = (AppCompatImageButton) findViewById(R.id.download_remove);
        stopButton = (AppCompatImageButton) findViewById(R.id.download_stop);
        resumeButton = (AppCompatImageButton) findViewById(R.id.download_resume_pause);

        setOnClickListener(itemClickListener);
        removeButton.setOnClickListener(removeClickListener);
        stopButton.setOnClickListener(stopClickListener);
        resumeButton.setOnClickListener(pauseClickListener);
    }

    @Override
    public void updateProgress(long progress, long total) {
        // Example: 750 of 1000 bytes gives 75000 / 1000 = 75. The multiply is done in long before
        // the int cast, and a total of 0 or less shows 0.
        int progressInt = (int) (total > 0 ? progress * 100 / total : 0);
        progressBar.setProgress(progressInt);
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
        AppHelper.setIndeterminate(progressBar, indeterminate);
    }

    public void bind(DownloadTask downloadTask, DownloadActionListener listener) {
        this.downloadId = downloadTask.getId();
        this.listener = listener;
        // The receiver is retargeted at once, while the text fields are only filled when the
        // posted runnable runs.
        progressReceiver.setTrackedFileId(downloadTask.getId());
        AppExecutors.postToMain(new BindTaskRunnable(this, downloadTask));
    }


    void updateState(ProgressState state) {

        // For states other than PROGRESS, StatusTextUpdater sets the status text on a background
        // executor. PROGRESS skips this, because updateProgressSpeed writes statusView with sizes
        // and speed.
        if (state != ProgressState.PROGRESS) {
            AppExecutors.executeBackground(new StatusTextUpdater(state, downloadId, statusView));
            ProgressUpdater.updateProgress(downloadId, this, state);
        } else {
            ProgressUpdater.updateProgress(downloadId, this, state);
        }

        // Resume/pause can be pressed only for NONE, IN_QUEUE, PROGRESS and PAUSED.
        AppHelper.setButtonEnabled(resumeButton, state != ProgressState.ERROR
                && state != ProgressState.CANCELED
                && state != ProgressState.COMPLETED
                && state != ProgressState.WAIT_FOR_CONNECT);

        // The play icon shows only for PAUSED; every other state, including the ones that disable
        // the button, shows pause.
        switch (state) {
            case PAUSED:
                resumeButton.setImageResource(R.drawable.ic_play_arrow_black);
                break;
            case PROGRESS:
            case IN_QUEUE:
            case NONE:
            default:
                resumeButton.setImageResource(R.drawable.ic_pause_black);
                break;
        }

        // COMPLETED, CANCELED and ERROR show replay; all other states, WAIT_FOR_CONNECT included
        // through default, show stop.
        switch (state) {
            case COMPLETED:
            case CANCELED:
            case ERROR:
                stopButton.setImageResource(R.drawable.ic_replay_black);
                break;
            case PAUSED:
            case PROGRESS:
            case IN_QUEUE:
            case NONE:
            default:
                stopButton.setImageResource(R.drawable.ic_stop_black);
                break;
        }

        // The shared ProgressItemUpdater is told last, after this row's own buttons are set.
        ProgressItemUpdater.getInstance().updateState(this, state);
    }

    @Override
    public void updateProgressSpeed(long progress, long total, long lastUpdateTime) {
        final String downloadedText = Formatter.formatFileSize(getContext(), progress);
        final String totalText = Formatter.formatFileSize(getContext(), total);
        // Example: 512000 of 1024000 bytes gives 50%, and a total of 0 gives 0%.
        final String percent = (total > 0 ? 100 * progress / total : 0) + "%";
        statusView.setText(getContext().getString(R.string.download_status_size, downloadedText, totalText,
                AppHelper.formatSpeed(getContext(), progress, total, lastUpdateTime), percent));
    }

    public ItemDownloadView(Context context, AttributeSet attrs) {
        // Views inflated from XML use cardViewStyle as the default style attribute, so the card
        // picks up its themed look.
        super(context, attrs, android.support.v7.cardview.R.attr.cardViewStyle);
    }


    public ItemDownloadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each callback receives the downloadId of the row whose control was clicked.
     */
    public interface DownloadActionListener {
        void onRemove(long downloadId);

        void onStop(long downloadId);

        void onPause(long downloadId);

        void onItemClick(long downloadId);
    }
}
