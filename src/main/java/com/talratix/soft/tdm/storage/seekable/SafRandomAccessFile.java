package com.talratix.soft.tdm.storage.seekable;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;

import com.talratix.soft.tdm.storage.DocumentFiles;
import com.talratix.soft.tdm.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Same write buffering as BufferedRandomAccessFile, but over a descriptor opened through the
 * content resolver. There are no read methods, so the buffer only ever collects writes.
 */
class SafRandomAccessFile implements SeekableFile {

    /**
     * The internal buffer array where the data is stored.
     */
    private byte[] buffer;

    /**
     * The number of valid bytes in the buffer. This value is always in the range <tt>0</tt> through <tt>buf.length</tt>;
     * elements <tt>buf[0]</tt> through <tt>buf[count-1]</tt> contain valid byte data.
     */
    private int bufferLength;

    /**
     * The current file pointer.
     */
    private long position;

    /**
     * The current length of the file.
     */
    private long length;

    /**
     * The file offset of the first byte in the buffer.
     */
    private long bufferStart;

    /**
     * true iff we are currently reading from the buffer, otherwise we are writing.
     */
    private boolean reading;

    private boolean closed;

    private ParcelFileDescriptor descriptor;

    private FileInputStream input;

    private FileOutputStream output;

    public SafRandomAccessFile(Context context, File file, String mode, int size) throws FileNotFoundException {
        DocumentFile documentFile = DocumentFiles.getDocumentFile(file);
        // A path with no DocumentFile is reported as not found.
        if (documentFile == null) {
            throw new FileNotFoundException("Not found or denied permission");
        }
        Uri uri = documentFile.getUri();
        descriptor = context.getContentResolver().openFileDescriptor(uri, mode);
        // Both streams share one descriptor and therefore one file offset.
        input = new FileInputStream(descriptor.getFileDescriptor());
        output = new FileOutputStream(descriptor.getFileDescriptor());
        this.reading = true;
        this.bufferLength = 0;
        this.position = 0L;
        // Initial length comes from the DocumentFile; after that only writes and setLength change
        // it.
        this.length = documentFile.length();
        this.bufferStart = 0;
        this.buffer = new byte[size];
        this.closed = false;
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            // Pending bytes must be written while the descriptor is still open.
            try {
                flush();
            } finally {
                descriptor.close();
                IoUtils.closeQuietly(output);
                IoUtils.closeQuietly(input);
            }
        }
    }

    @Override
    public void flush() throws IOException {
        if (reading) {
            return;
        }
        FileChannel channel = output.getChannel();
        // The channel shares the descriptor's offset, so it is positioned at bufferStart before
        // every write.
        channel.position(bufferStart);
        channel.write(ByteBuffer.wrap(buffer, 0, bufferLength));
        bufferLength = 0; // 防止再次写入
    }

    @Override
    public void seek(long pos) {
        this.position = pos;
        if (this.position > this.length) {
            this.position = this.length;
        }
        if (this.position < 0) {
            this.position = 0L;
        }
    }

    @Override
    public void setLength(long newLength) throws IOException {
        this.flush();
        this.length = newLength;
        output.getChannel().truncate(newLength);
        // Clamps the position when the new length is shorter.
        this.seek(this.position); // 保证postion在length之类
    }

    @Override
    public void write(byte[] _b, int _off, int _len) throws IOException {
        if (reading) {
            bufferLength = 0;
            bufferStart = position;
            reading = false;
        }
        while (_len > 0) {
            if (bufferLength == 0) {
                bufferStart = position;
            }
            int offset = (int) (position - bufferStart);
            // Same rule as BufferedRandomAccessFile: a position before the buffer, past its valid
            // bytes or outside capacity flushes, then a new buffer starts at position.
            if (offset < 0 || offset > bufferLength || offset >= buffer.length) {
                flush();
                continue;
            }
            int len = buffer.length - offset;
            if (len > _len) {
                len = _len;
            }
            System.arraycopy(_b, _off, buffer, offset, len);
            int end = offset + len;
            if (end > bufferLength) {
                bufferLength = end;
            }
            position += len;
            if (position > length) {
                length = position;
            }
            _len -= len;
            _off += len;
        }
    }
}
