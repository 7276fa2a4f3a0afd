/*
 * Marker SdkException subtype with no members of its own, told apart from other SDK errors only by
 * its class.
 */
package com.talratix.soft.tdm.sdk.dm.exception;

import com.talratix.soft.tdm.sdk.client.SdkException;

public class BadRequestException extends SdkException {
}
