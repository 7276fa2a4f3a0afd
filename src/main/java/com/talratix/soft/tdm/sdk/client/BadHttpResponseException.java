/*
 * Message-less SdkException subtype that callers can catch apart from other SDK errors.
 */
package com.talratix.soft.tdm.sdk.client;

public class BadHttpResponseException extends SdkException {

    public BadHttpResponseException() {
        super();
    }

}
