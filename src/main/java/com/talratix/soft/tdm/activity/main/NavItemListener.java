/*
 * Drawer menu handler that passes the chosen item to MainActivity.handleMenuItem, makes the item
 * non-checkable so it stays unhighlighted, closes the drawer, and returns true to mark the
 * selection as handled.
 */
package com.talratix.soft.tdm.activity.main;

import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.view.MenuItem;

class NavItemListener implements NavigationView.OnNavigationItemSelectedListener {

  final MainActivity activity;

  NavItemListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public boolean onNavigationItemSelected(MenuItem menuItem) {
    activity.handleMenuItem(menuItem);
    menuItem.setCheckable(false);
    activity.drawerLayout.closeDrawer(GravityCompat.START);
    return true;
  }
}
