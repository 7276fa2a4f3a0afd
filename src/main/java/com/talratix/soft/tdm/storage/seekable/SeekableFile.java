/*
 * Write-side contract for a positioned file: seek, write at position, resize, flush, close.
 */
package com.talratix.soft.tdm.storage.seekable;

import java.io.Closeable;
import java.io.IOException;

public interface SeekableFile extends Closeable {

    void flush() throws IOException;

    void seek(long pos);

    void setLength(long newLength) throws IOException;

    void write(byte[] b, int off, int len) throws IOException;
}
