/*
 * Runs when the user confirms the download dialog from WebBrowser.showDownloadDialog. It starts
 * task creation for the URL, then stores the cookie that was read when the dialog was built, keyed
 * by the same URL.
 */
package com.talratix.soft.tdm.activity.browser;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.talratix.soft.tdm.activity.main.MainNavigator;
import com.talratix.soft.tdm.sdk.client.CookieStore;

class DownloadConfirmListener implements MaterialDialog.SingleButtonCallback {

    final WebBrowser browser;

    final String url;

    final String cookie;

    DownloadConfirmListener(WebBrowser browser, String url, String cookie){
        this.browser = browser;
        this.url = url;
        this.cookie = cookie;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        // WebBrowser.onActivityResult acts only on request code 1, which is the value passed here.
        MainNavigator.startCreateTask(this.browser, this.url, 1);
        CookieStore.getInstance().putCookie(this.url, this.cookie);
    }
}
