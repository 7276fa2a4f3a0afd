/*
 * Marker IOException subtype with no members, so any handler for IOException also catches it.
 */
package com.talratix.soft.tdm.sdk.dm.exception;

import java.io.IOException;

public class StorageIOException extends IOException {
}
