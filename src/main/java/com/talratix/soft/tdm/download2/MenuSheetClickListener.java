/*
 * Turns a tap on a menu sheet row into a selection passed to the sheet's callback.
 */
package com.talratix.soft.tdm.download2;

import android.view.View;

import com.talratix.soft.tdm.activity.RecyclerItemTouchListener;
import com.talratix.soft.tdm.models.ItemInfo;

class MenuSheetClickListener implements RecyclerItemTouchListener.ItemClickListener {
    final DownloadMenuSheet sheet;

    MenuSheetClickListener(DownloadMenuSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Dismissed first, so the sheet closes even for divider taps or when no callback is set.
        sheet.dismiss();
        ItemInfo itemInfo = sheet.menuAdapter.items.get(position);
        // Null entries are dividers and do nothing; the cast requires the callback to be a
        // MenuItemCallback.
        if (sheet.callback != null && itemInfo != null) {
            ((MenuItemCallback) sheet.callback).onMenuItemSelected(itemInfo);
        }
    }
}
