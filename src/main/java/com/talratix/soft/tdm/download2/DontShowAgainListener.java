/*
 * Turns the remove dialog's don't-show-again checkbox into the remove-confirmation preference.
 */
package com.talratix.soft.tdm.download2;

import android.widget.CompoundButton;

import com.talratix.soft.tdm.activity.settings.Preferences;

final class DontShowAgainListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The value is inverted: checking the box turns confirmation off, and unchecking turns it
        // back on.
        Preferences.setConfirmRemoveDownloading(!isChecked);
    }
}
