/*
 * Chooses a SeekableFile backend once, when the object is built, from the running Android version,
 * then forwards every call to it unchanged. On KitKat and later it opens the file through the
 * application Context held by AppContext, so that context must already be set. Earlier versions
 * use a buffered RandomAccessFile.
 */
package com.talratix.soft.tdm.storage.seekable;

import android.content.Context;
import android.os.Build;

import com.talratix.soft.tdm.util.AppContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AdaptiveRandomAccessFile implements SeekableFile {
    private SeekableFile delegate;

    public AdaptiveRandomAccessFile(File file, String mode, int size) throws FileNotFoundException {
        SeekableFile seekableFile;
        // Both backends get the same mode and buffer size. On this path, a file with no
        // DocumentFile raises FileNotFoundException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Context context = AppContext.getInstance().getAppContext();
            seekableFile = new SafRandomAccessFile(context, file, mode, size);
        } else {
            seekableFile = new BufferedRandomAccessFile(file, mode, size);
        }
        this.delegate = seekableFile;
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    public void flush() throws IOException {
        delegate.flush();
    }

    @Override
    public void seek(long pos) {
        delegate.seek(pos);
    }

    @Override
    public void setLength(long newLength) throws IOException {
        delegate.setLength(newLength);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        delegate.write(b, off, len);
    }

}
