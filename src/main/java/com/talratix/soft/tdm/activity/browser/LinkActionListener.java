/*
 * Carries out the choice picked in the link menu for one long-pressed URL. It opens the link in
 * the browser's web view, shares it through the system chooser, or copies it to the clipboard.
 */
package com.talratix.soft.tdm.activity.browser;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.talratix.soft.tdm.models.ItemInfo;
import com.talratix.soft.tdm.view.browser.LinkMenuDialog;

class LinkActionListener implements LinkMenuDialog.OnMenuItemClickListener {

    final BrowserCallback owner;

    final String url;

    LinkActionListener(BrowserCallback owner, String url){
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void onMenuItemClick(ItemInfo info){
        // menu entries are told apart by their type
        switch (info.getType()) {
            // Types other than OPEN, SHARE and COPY_LINK do nothing.
            case OPEN:
                owner.browser.webView.loadUrl(url);
                break;
            case SHARE:
                // The link is sent as plain text in EXTRA_TEXT, and the chooser lets the user
                // choose the receiving app each time.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                owner.browser.startActivity(Intent.createChooser(intent, "Share link"));
                break;
            case COPY_LINK:
                ClipboardManager clipboard = (ClipboardManager)
                        owner.browser.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip carries an empty label, so only the URL text is copied.
                ClipData clip = ClipData.newPlainText("", url);
                clipboard.setPrimaryClip(clip);
                break;
            default:
                break;
        }
    }
}
