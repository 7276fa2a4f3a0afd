/*
 * SdkException subtype whose optional message is passed straight to the SdkException constructor.
 */
package com.talratix.soft.tdm.sdk.dm.exception;

import com.talratix.soft.tdm.sdk.client.SdkException;

public class ContentLengthException extends SdkException {
    public ContentLengthException() {
        super();
    }

    public ContentLengthException(String message) {
        super(message);
    }
}
