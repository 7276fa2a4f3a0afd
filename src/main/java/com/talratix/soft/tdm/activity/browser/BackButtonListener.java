/*
 * Toolbar navigation click handler that calls WebBrowser.onBackPressed, so the toolbar arrow takes
 * the same path as the system back key.
 */
package com.talratix.soft.tdm.activity.browser;

import android.view.View;

class BackButtonListener implements View.OnClickListener {

    final WebBrowser browser;

    BackButtonListener(WebBrowser context){
        browser = context;
    }

    @Override
    public void onClick(View view){
        browser.onBackPressed();
    }
}
