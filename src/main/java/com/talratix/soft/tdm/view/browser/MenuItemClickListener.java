/*
 * Handles a tap on a link menu row by dismissing the dialog first, then passing the row's ItemInfo
 * to the dialog's listener. Divider rows, whose entries are null, are skipped, and so is the
 * hand-off when no listener is set.
 */
package com.talratix.soft.tdm.view.browser;

import android.view.View;

import com.talratix.soft.tdm.activity.RecyclerItemTouchListener;
import com.talratix.soft.tdm.models.ItemInfo;

class MenuItemClickListener implements RecyclerItemTouchListener.ItemClickListener {

  final LinkMenuDialog dialog;
  
  MenuItemClickListener(LinkMenuDialog dialog) {
    this.dialog = dialog;
  }
  
  @Override
  public void onItemClick(View view, int position) {
    this.dialog.dismiss();
    ItemInfo itemInfo = this.dialog.adapter.items.get(position);
    if (this.dialog.listener != null && itemInfo != null)
      this.dialog.listener.onMenuItemClick(itemInfo);
  }
}
