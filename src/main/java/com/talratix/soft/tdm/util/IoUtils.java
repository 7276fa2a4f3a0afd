/*
 * Closes Closeables either throwing or dropping a close failure; both methods accept null and then
 * do nothing.
 */
package com.talratix.soft.tdm.util;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    /**
     * A failure to close reaches the caller.
     */
    public static void close(Closeable closeable) throws IOException {
        // Accepting null lets callers pass a stream that was never opened.
        if (closeable != null) {
            closeable.close();
        }
    }

    /**
     * A failure to close is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            // Only IOException is dropped; a RuntimeException from close still reaches the caller.
            close(closeable);
        } catch (IOException ignored) {
        }
    }
}
