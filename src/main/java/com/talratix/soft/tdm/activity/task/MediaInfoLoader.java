/*
 * Probes a URL in the background and returns a DownloadInfo describing it as the loader result.
 * URLs matching the privacy pattern are rejected before any request is made. Otherwise the loader
 * sends an HTTP HEAD request, synchronously or asynchronously depending on the flag that buildArgs
 * packs. The asynchronous path shares the volatile response field with ResponseCallback, which
 * fills it from OkHttp's thread. A successful reply yields content type, length and file name; a
 * failed one maps its status code to an exception and takes the name from the URL path.
 */
package com.talratix.soft.tdm.activity.task;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.talratix.soft.tdm.utils.DownloadUtils;
import com.talratix.soft.tdm.models.DownloadInfo;
import com.talratix.soft.tdm.sdk.client.HttpClientManager;
import com.talratix.soft.tdm.sdk.dm.exception.BadRequestException;
import com.talratix.soft.tdm.sdk.dm.exception.PrivacyException;
import com.talratix.soft.tdm.sdk.dm.exception.UnAuthorizedException;
import com.talratix.soft.tdm.sdk.dm.exception.UnsupportedFormatException;
import com.talratix.soft.tdm.util.FileUtils;

import java.io.IOException;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

class MediaInfoLoader extends AsyncTaskLoader<Object> {

    /**
     * Bundle keys shared by buildArgs and the constructor, so both sides read and write the same
     * entries.
     */
    private static final String PARAM_URL_KEY = "PARAM_URL_KEY";
    private static final String PARAM_FULL_KEY = "PARAM_FULL_KEY";

    /*
     * Response received from the server
     */
    volatile Response response;

    private String url;
    private boolean fullContent = false;

    /**
     * Expects a Bundle built by buildArgs; the URL and mode are fixed here for the whole load.
     */
    public MediaInfoLoader(final Context context, final Bundle args) {
        super(context);
        url = args.getString(PARAM_URL_KEY);
        fullContent = args.getBoolean(PARAM_FULL_KEY);
    }

    @Override
    public Object loadInBackground() {

        final DownloadInfo info = new DownloadInfo(url);

        final boolean full = fullContent;
        // backup uri
        final Uri uri = Uri.parse(url);

        // Holds the failure found so far: a privacy match, an IOException or a mapped status code;
        // null means none yet.
        Exception error = null;

        // check privacy youtube link
        if (Pattern.compile("^https?://.*(?:youtu.be/|v/|u/\\w/|embed/|watch\\?v=)([^#&?]*).*$", Pattern.CASE_INSENSITIVE)
                .matcher(url).matches()) {
            // A matched URL is never requested, so the result carries only the url and this error.
            error = new PrivacyException();
        }
        if (error != null) {
            info.setError(error);
        } else {

            String fileName;

            try {
                final Request.Builder builder = new Request.Builder();
                // HEAD fetches only the headers, so the body of a large media file is not
                // downloaded.
                builder.head();
                builder.url(url);
                final Call call = HttpClientManager.getInstance().newCall(builder.build());

                // Asynchronous path: ResponseCallback stores the reply in the volatile field, and
                // this thread checks it every 100 ms for at most 5000 ms. For example, a reply
                // after 1.2 s ends the loop at the next check, about 1.3 s. With no reply,
                // including a network failure that onFailure ignores, the loop runs the full 5 s
                // and response stays null.
                if (!full) {
                    //start asynchronous call
                    call.enqueue(new ResponseCallback(this));

                    /*
                     * Check status response. Wait for server response
                     * until it reaches 5s
                     */
                  long startTime = System.currentTimeMillis();
                  while (response == null && System.currentTimeMillis() - startTime < 5000) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                          /* Ignore InterruptException */
                        }
                    }
                    /*
                     * Cancel the call
                     */
                    call.cancel();
                } else {
                    /*
                     * Start synchronous call
                     */
                    response = call.execute();
                }
            } catch (IOException e) {
                // In this block only the synchronous execute declares IOException; response then
                // stays null, and the error is wrapped below in full mode.
                error = e;
            }

            try {
                if (response != null) {
                    // read headers, status code
                    String contentDisposition = null;
                    String contentType = null;

                    if (response.isSuccessful()) {
                        contentDisposition = response.header("Content-Disposition");
                        contentType = response.header("Content-Type");
                        if (!TextUtils.isEmpty(contentType)) {
                            // Keeps only the media type before the first semicolon, so "video/mp4;
                            // charset=binary" becomes "video/mp4".
                            String[] parts = contentType.split(";");
                            if (parts.length > 0) {
                                contentType = parts[0];
                            }
                        } else {
                            // A missing type is stored as an empty string, so setContentType and
                            // getFileName get no null from this branch.
                            contentType = "";
                        }
                        info.setContentType(contentType);
                        fileName = DownloadUtils.getFileName(url, contentDisposition, contentType);

                        // Read the size
                        final String contentLength = response.header("Content-Length");
                        if (!TextUtils.isEmpty(contentLength)) {
                            // Long.parseLong throws NumberFormatException on a non-numeric header,
                            // which is not caught here, but the finally block still closes the
                            // response.
                            info.setContentLength(Long.parseLong(contentLength));
                        }
                        // html content is not supported
                        if (TextUtils.equals(contentType,"text/html")) {
                            // The error is recorded but processing goes on, so the name and length
                            // are still stored for HTML pages.
                            info.setError(new UnsupportedFormatException());
                        }
                    } else {
                        // Only 404 and 400 (bad request) and 401 (unauthorized) are mapped; any
                        // other code leaves error as it is, which on this path is still null.
                        switch (response.code()) {
                            case 404:
                            case 400:
                                error = new BadRequestException();
                                break;
                            case 401:
                                error = new UnAuthorizedException();
                                break;
                        }
                        info.setError(error);
                        // The headers of a failed reply are ignored for naming; the last segment
                        // of the URL path is used instead.
                        fileName = FileUtils.getFileName(uri.getPath());
                    }
                } else {
                    // Without a usable response, the name comes from the URL path. In full mode
                    // this also records a generic error, caused by the network failure if any. An
                    // asynchronous timeout records none.
                    fileName = FileUtils.getFileName(uri.getPath());
                    if (fullContent) {
                        info.setError(new Exception(error));
                    }
                }
                info.setFileName(fileName);
            } finally {
                // Closing in finally releases the connection even when header parsing throws.
                if (response != null) {
                    response.close();
                }
            }
        }
        return info;
    }


    /**
     * Counterpart of the constructor: url and fullContent go under the keys it reads back.
     */
    public static Bundle buildArgs(String url, boolean fullContent) {
        Bundle args = new Bundle();
        args.putString(PARAM_URL_KEY, url);
        args.putBoolean(PARAM_FULL_KEY, fullContent);
        return args;
    }
}
