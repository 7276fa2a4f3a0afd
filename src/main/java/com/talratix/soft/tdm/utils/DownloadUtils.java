package com.talratix.soft.tdm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.talratix.soft.tdm.util.AppContext;
import com.talratix.soft.tdm.util.ThreadPools;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for the interstitial ad cadence, analytics events and download file naming.
 */
public class DownloadUtils {

    private static InterstitialAd interstitialAd;

    public static void maybeShowAd(Context context) {
        if (interstitialAd == null) {
            // Created once and held in a static field, so later calls reuse the same instance and
            // the first caller's context.
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        }

        if (getKeyCount() >= 2 && !interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            AdRequest.Builder builder = new AdRequest.Builder();
            interstitialAd.loadAd(builder.build());
        }

        if (getKeyCount() == 3) {
            if (interstitialAd.isLoaded()) {
                saveKeyCount(0);
                interstitialAd.show();
            }
        }

        // The cap at 3 holds the counter there until the reset at 37 happens.
        saveKeyCount(Math.min(getKeyCount() + 1, 3));
    }

    private static int getKeyCount() {
        SharedPreferences preferences = AppContext.getInstance().getPreferences();
        // Defaults to 0 when the key has never been written.
        return preferences.getInt("download_key_count", 0);
    }

    private static void saveKeyCount(int count) {

        SharedPreferences preferences = AppContext.getInstance().getPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("download_key_count", count);

        editor.apply();
        editor.commit();
    }

    /**
     * The Answers call is queued on the background pool, not run on the calling thread.
     */
    public static void logCustomEvent(String name) {
        ThreadPools.executeBackground(new CustomEventTask(name));
    }

    public static void logRating(int rating) {
        ThreadPools.executeBackground(new RatingEventTask(rating));
    }

    /**
     * Creates a filename for a download. If {@code contentDisposition != null},
     * uses the file name specified by the server; otherwise, if
     * {@code url != null}, uses the last path segment of the URL. If both are
     * null, or have no usable filename, defaults to "downloadfile".
     * 
     * @param url
     *            the full URL to the content that should be downloaded
     * @param contentDisposition
     *            the value of the Content-Disposition HTTP header
     * @param mimeType
     *            the MIME type of the content
     * @return a filename
     */
    public static final String getFileName(String url, String contentDisposition, String mimeType) {
        String filename = null;

        String name = null;
        // Extract file name from content-disposition header field
        if (TextUtils.isEmpty(name)) {
            if (contentDisposition != null) {
                try {
                    // This only matches "attachment; filename=..." running to the end of the
                    // value. The \1 backreference requires the closing quote to match the opening
                    // one. For example, attachment; filename="a b.pdf" gives a b.pdf. Inline or
                    // filename*= forms yield no name.
                    Pattern pattern = Pattern.compile(
                            "attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$",
                            Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(contentDisposition);
                    if (matcher.find()) {
                        name = matcher.group(2);
                    }
                } catch (IllegalStateException ignored) {
                }
                if (name != null) {
                    // This drops any directory part, so dir/x.txt becomes x.txt. lastIndexOf
                    // plus 1 is 0 when there is no slash.
                    int nameStart = name.lastIndexOf('/') + 1;
                    if (nameStart > 0) {
                        filename = name.substring(nameStart);
                    } else {
                        filename = name;
                    }
                }
            }
        }
        if (TextUtils.isEmpty(filename)) {
            // Decoding happens before the query is stripped, so an encoded %3F becomes a real '?'
            // and cuts the name there.
            url = Uri.decode(url);
            if (url != null) {
                int queryIndex = url.indexOf('?');
                // If there is a query string strip it
                if (queryIndex > 0) {
                    url = url.substring(0, queryIndex);
                }
                // A URL ending in "/" yields no name and falls through to "downloadfile".
                if (!url.endsWith("/")) {
                    int index = url.lastIndexOf('/') + 1;
                    if (index > 0) {
                        filename = url.substring(index);
                    }
                }
            }
        }
        // Finally, if couldn't get filename from URI, get a generic filename
        if (TextUtils.isEmpty(filename)) {
            filename = "downloadfile";
        }
        String extension = null;

        // General filename fallback with guessed type
        int dotIndex = filename.indexOf('.');
        if (dotIndex < 0) {
            if (mimeType != null) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                if (extension != null) {
                    extension = "." + extension;
                }
            }
            if (extension == null) {
                if (mimeType != null && mimeType.toLowerCase().startsWith("text/")) {
                    if (mimeType.equalsIgnoreCase("text/html")) {
                        extension = ".html";
                    } else {
                        extension = ".txt";
                    }
                } else {
                    extension = ".bin";
                }
            }
        } else {
            if (mimeType != null) {
                // Compare the last segment of the extension against the mime type.
                // If there's a mismatch, use the extension of the mime type instead.
                int lastDotIndex = filename.lastIndexOf('.');
                String typeFromExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        filename.substring(lastDotIndex + 1));
                // If MimeTypeMap does not know the extension, or knows no extension for the MIME
                // type, the original extension is kept below.
                if (typeFromExt != null && !typeFromExt.equalsIgnoreCase(mimeType)) {
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                    if (extension != null) {
                        extension = "." + extension;
                    }
                }
            }
            if (extension == null) {
                extension = filename.substring(dotIndex);
            }
            // Everything after the first dot is replaced. For example, report.v2.txt with
            // application/pdf becomes "report" plus ".pdf". A name like ".cfg" has an empty base.
            filename = filename.substring(0, dotIndex);
        }

        return filename + extension;
    }

}
