/*
 * Handles the keyboard action in the URL field. The trimmed text is loaded as given, with no
 * scheme or search handling added, and focus moves from the field to the page.
 */
package com.talratix.soft.tdm.activity.browser;

import android.view.KeyEvent;
import android.widget.TextView;

class UrlEditorActionListener implements TextView.OnEditorActionListener {

    final WebBrowser browser;

    UrlEditorActionListener(WebBrowser context){
        browser = context;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent){
        String queryString = browser.searchField.getText().toString().trim();
        // Empty input consumes the action and loads nothing.
        if (queryString.isEmpty()) return true;

        // The title is read right after loadUrl starts, so it can still be the old page's title
        // until BrowserCallback.updateUrl runs.
        browser.webView.loadUrl(queryString);
        browser.titleView.setText(browser.webView.getTitle());
        browser.hideKeyboard(browser.searchField);
        browser.webView.requestFocus();
        return false;
    }
}
