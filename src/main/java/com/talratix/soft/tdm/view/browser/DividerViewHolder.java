/*
 * Holds a divider row in the link menu list; it binds no data.
 */
package com.talratix.soft.tdm.view.browser;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class DividerViewHolder extends RecyclerView.ViewHolder {

  DividerViewHolder(LinkMenuDialog.MenuAdapter adapter, View view) {
    super(view);
  }
}
