/*
 * Stateless singleton ProgressCallback that applies progress numbers and states to an
 * IProgressItem view. Progress is drawn only when both sizes are positive, and each state chooses
 * an indeterminate bar or a fixed value. Both methods ignore a null view.
 */
package com.talratix.soft.tdm.view.progress;

import com.talratix.soft.tdm.view.IProgressItem;

public class ProgressItemUpdater implements IProgressItem.ProgressCallback {
    private static final IProgressItem.ProgressCallback INSTANCE = new ProgressItemUpdater();

    public static IProgressItem.ProgressCallback getInstance() {
        return INSTANCE;
    }

    @Override
    public void updateProgress(IProgressItem view, long loaded, long max, long lastUpdateTime) {
        if (view == null) {
            return;
        }
        // A zero size skips the update, so the view keeps its previous value. For example, loaded
        // 500 with max 0 draws nothing, and loaded 500 with max 1000 is shown.
        boolean hasValues = max > 0 && loaded > 0;
        if (hasValues) {
            view.updateProgressSpeed(loaded, max, lastUpdateTime);
        }
    }

    @Override
    public void updateState(IProgressItem progressView, IProgressItem.ProgressState state) {
        if (progressView == null) {
            return;
        }
        // Waiting and running states show an indeterminate bar, while NONE and ERROR stop it
        // without changing the value.
        switch (state) {
            case NONE:
            case ERROR:
                progressView.setIndeterminate(false);
                break;
            case IN_QUEUE:
            case PROGRESS:
            case PAUSED:
            case WAIT_FOR_CONNECT:
                progressView.setIndeterminate(true);
                break;
            case COMPLETED:
                // 100 % progress:
                progressView.setIndeterminate(false);
                progressView.updateProgress(100L, 100L);
                break;
            // CANCELED resets the bar to 0 of 0, where COMPLETED above forces 100 of 100.
            case CANCELED:
                progressView.setIndeterminate(false);
                progressView.updateProgress(0L, 0L);
                break;
            default:
                break;
        }
    }
}
