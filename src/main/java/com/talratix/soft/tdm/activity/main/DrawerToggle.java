/*
 * A thin subclass that passes the activity, drawer, toolbar and the two accessibility string
 * resources straight to ActionBarDrawerToggle. That base class draws the toolbar icon and opens or
 * closes the drawer.
 */
package com.talratix.soft.tdm.activity.main;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

/**
 * The drawer toggle of MainActivity's toolbar; the owner argument is not kept.
 */
class DrawerToggle extends ActionBarDrawerToggle {

  DrawerToggle(MainActivity owner, Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
      int openDrawerContentDescRes, int closeDrawerContentDescRes) {
    super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
  }
}
