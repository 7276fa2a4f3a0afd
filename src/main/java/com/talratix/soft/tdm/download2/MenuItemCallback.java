/*
 * Holds the context, task and anchor view that a menu sheet needs, and runs a chosen entry through
 * DownloadMenuActions. If no app is found, or handling the entry raises an
 * IllegalArgumentException, a short message is shown against the anchor view; other exceptions
 * pass through.
 */
package com.talratix.soft.tdm.download2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.view.View;

import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.models.ItemInfo;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;
import com.talratix.soft.tdm.util.AppHelper;

final class MenuItemCallback implements DownloadMenuSheet.MenuCallback {
    final Context context;
    final DownloadTask item;
    /**
     * In DownloadActionHandler this is the fragment's view, against which messages are shown.
     */
    final View anchorView;

    MenuItemCallback(Context context, DownloadTask item, View anchorView) {
        this.context = context;
        this.item = item;
        this.anchorView = anchorView;
    }

    /**
     * Called by MenuSheetClickListener after the sheet is dismissed, always with a non-null entry.
     */
    public void onMenuItemSelected(ItemInfo itemInfo) {
        try {
            DownloadMenuActions.handleMenuAction(context, itemInfo, item);
        } catch (ActivityNotFoundException e) {
            AppHelper.showMessage(anchorView, R.string.not_found_app);
        } catch (IllegalArgumentException e) {
            AppHelper.showMessage(anchorView, R.string.something_wrong);
        }
    }
}
