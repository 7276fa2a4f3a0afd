/*
 * Base checked exception for SDK errors, with or without a message.
 */
package com.talratix.soft.tdm.sdk.client;

public class SdkException extends Exception {

    public SdkException() {
        super();
    }

    public SdkException(String message) {
        super(message);
    }

}
