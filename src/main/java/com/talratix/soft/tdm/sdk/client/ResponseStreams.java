/*
 * Opens a response body as a raw byte stream, wrapped in a gzip decoder when Content-Encoding is
 * gzip.
 */
package com.talratix.soft.tdm.sdk.client;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class ResponseStreams {

    public static InputStream openBodyStream(Response response) throws IOException {
        ResponseBody body = response.body();

        String contentEncoding = response.header("Content-Encoding");

        // The match is exact and case-sensitive, so "GZIP" or "gzip, br" take the plain branch.
        if (TextUtils.equals(contentEncoding, "gzip")) {
            return new GZIPInputStream(body.source().inputStream());
        } else {
            return body.source().inputStream();
        }
    }

}
