/*
 * Shows the page title only while the URL field is not focused, and refreshes the title from the
 * web view on every focus change.
 */
package com.talratix.soft.tdm.activity.browser;

import android.view.View;

import com.talratix.soft.tdm.util.AppHelper;

class UrlFocusListener implements View.OnFocusChangeListener {

    final WebBrowser browser;

    UrlFocusListener(WebBrowser context){
        browser = context;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus){
        browser.titleView.setText(browser.webView.getTitle());
        AppHelper.setVisible(browser.titleView, !hasFocus);
    }
}
