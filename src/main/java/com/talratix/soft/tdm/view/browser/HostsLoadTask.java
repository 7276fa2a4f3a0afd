package com.talratix.soft.tdm.view.browser;

import android.content.Context;

import java.io.IOException;

/**
 * Runs on its own thread. The host set it fills is static, so one load serves every AdBlocker.
 */
class HostsLoadTask implements Runnable {
  final AdBlocker adBlocker;
  final Context context;
  
  HostsLoadTask(AdBlocker adBlocker, Context context) {
    this.adBlocker = adBlocker;
    this.context = context;
  }
  
  @Override
  public void run() {
    try {
      this.adBlocker.loadHosts(this.context);
    } catch (IOException e) {
      // a missing or unreadable hosts list leaves the block list empty
    }
  }
}
