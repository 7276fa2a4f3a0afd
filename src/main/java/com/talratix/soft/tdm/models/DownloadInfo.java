/*
 * Holds what is learned about one download URL: file name, MIME and content type, length and any
 * error. Equality and hashing use the URL alone.
 */
package com.talratix.soft.tdm.models;

import java.io.Serializable;

public class DownloadInfo implements Serializable {

    private String url;
    private String fileName;
    private String mimeType;
    private String contentType;
    private long contentLength;
    /**
     * A non-null error is what makes hasError return true; setting it back to null clears that
     * state.
     */
    private Exception error;

    public DownloadInfo(String url) {
        this.url = url;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public long getContentLength() {
        return contentLength;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getContentType() {
        // Lowercased on read with the default locale, so a stored "Text/HTML" comes back as
        // "text/html"; null stays null.
        return contentType != null ? contentType.toLowerCase() : contentType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || DownloadInfo.class != o.getClass()) return false;

        DownloadInfo that = (DownloadInfo) o;

        // Only the URL counts, so two infos for the same URL with different names or errors are
        // equal, and two null URLs are equal too.
        return url != null ? url.equals(that.url) : that.url == null;
    }

    public String getUrl() {
        return url;
    }

    public boolean hasError() {
        return error != null;
    }

    @Override
    public int hashCode() {
        return url != null ? url.hashCode() : 0;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }
}
