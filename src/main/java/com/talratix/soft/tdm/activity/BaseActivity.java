/*
 * Every activity built on this class gets the theme stored in Preferences and passes each
 * permission result on to the shared PermissionDispatcher, after the framework has handled it.
 */
package com.talratix.soft.tdm.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.talratix.soft.tdm.activity.settings.Preferences;
import com.talratix.soft.tdm.permission.PermissionDispatcher;

/**
 * Base activity that applies the selected theme and forwards permission results.
 */
public abstract class BaseActivity
  extends
    AppCompatActivity
{
  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    // The theme must be set before super.onCreate, so that views created afterwards use it.
    setTheme (Preferences.getTheme ());
    super.onCreate (savedInstanceState);
  }

  @Override
  public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult (requestCode, permissions, grantResults);
    PermissionDispatcher.getInstance ().dispatch (requestCode, permissions, grantResults);
  }
}
