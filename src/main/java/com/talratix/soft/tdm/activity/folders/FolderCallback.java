/*
 * Contract for an object that is given an Activity and turns activity results into a String.
 */
package com.talratix.soft.tdm.activity.folders;

import android.app.Activity;
import android.content.Intent;

public interface FolderCallback {
  void attachActivity(Activity activity);

  String onActivityResult(int requestCode, int resultCode, Intent data);
}
