/*
 * Runnable that writes the localized text for one ProgressState into a StatusTextUpdater's
 * statusView; because it calls setText on a view, Android requires it to run on the main thread.
 */
package com.talratix.soft.tdm.view;

class StatusUpdateRunnable implements Runnable {
    final StatusTextUpdater updater;
    final IProgressItem.ProgressState state;

    StatusUpdateRunnable(StatusTextUpdater updater, IProgressItem.ProgressState state) {
        this.updater = updater;
        this.state = state;
    }

    @Override
    public void run() {
        updater.statusView.setText(IProgressItem.ProgressState.getString(state));
    }
}
