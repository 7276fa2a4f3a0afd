package com.talratix.soft.tdm.storage.seekable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One buffer serves either reads or writes, and switching direction flushes pending writes first.
 * Position and length are kept in fields rather than taken from the underlying file, so seek only
 * moves a field.
 */
class BufferedRandomAccessFile extends RandomAccessFile implements SeekableFile {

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

    /**
     * The constructor. It will call RandomAccessFile with the same parameters and create an internal buffer of the specified
     * size.
     * 
     * @param file the underlying file.
     * @param mode the mode in which the file is opened.
     * @param size the size of the internal buffer
     * @exception FileNotFoundException if the file is not found
     */
    public BufferedRandomAccessFile(File file, String mode, int size) throws FileNotFoundException {
        super(file, mode);
        this.reading = true;
        this.bufferLength = 0;
        this.position = 0L;
        // Length is read from the file once here; after that only writes and setLength change it.
        this.length = file.length();
        this.bufferStart = 0;
        this.buffer = new byte[size];
        this.closed = false;
    }

    /**
     * Fill the buffer with bytes read from the file, starting at the current position.
     * 
     * @throws IOException if there was an error reading from the file.
     */
    private void fillBuffer() throws IOException {
        super.seek(this.position);
        this.bufferStart = this.position;
        final int read = super.read(this.buffer, 0, this.buffer.length);
        // At end of file super.read returns -1, which leaves an empty buffer rather than a
        // negative count.
        this.bufferLength = (read < 0) ? 0 : read;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.io.RandomAccessFile#close()
     */
    @Override
    public void close() throws IOException {
        if (!closed) {
            // Marked closed before flushing, so a second close does nothing even if the first
            // flush threw.
            closed = true;
            try {
                flush();
            } finally {
                super.close();
            }
        }
    }

    @Override
    public void flush() throws IOException {
        // In read mode the buffer holds only bytes already in the file, so there is nothing to
        // write.
        if (this.reading) {
            return;
        }
        super.seek(this.bufferStart);
        super.write(this.buffer, 0, this.bufferLength);
        // reading stays false here; the next write sees bufferLength 0 and restarts the buffer at
        // the current position.
        this.bufferLength = 0; // 防止再次写入
    }

    /**
     * Returns the current offset in this file.
     * 
     * @return the offset from the beginning of the file, in bytes, at which the next read or write occurs.
     */
    @Override
    public long getFilePointer() {
        return this.position;
    }

    /**
     * Returns the length of this file.
     * 
     * @return the length of this file, measured in bytes.
     */
    @Override
    public long length() {
        return this.length;
    }

    /**
     * {@inheritDoc}
     * 
     * @throws IOException if an I/O error occurs.
     * @see java.io.RandomAccessFile#read()
     */
    @Override
    public final int read() throws IOException {
        if (!this.reading) {
            flush();
            this.reading = true;
        }
        while (true) {
            if (this.position == this.length) {
                return -1;
            }
            // Negative when position is before bufferStart, which the range check below treats as
            // a miss.
            final int offset = (int) (this.position - this.bufferStart);
            if (offset >= 0 && offset < this.bufferLength) {
                this.position++;
                return this.buffer[offset] & 0xFF; // 注意：返回的是无符号型数据
            }
            fillBuffer();
        }
    }

    /**
     * Sets the file-pointer offset, measured from the beginning of this file, at which the next read or write occurs. The offset
     * is clamped to the range from 0 to the current length of the file.
     * 
     * @param pos the offset position, measured in bytes from the beginning of the file, at which to set the file pointer.
     */
    @Override
    public void seek(long pos) {
        // Clamped to 0..length, so seeking cannot extend the file. For example, with length 100,
        // seek(150) leaves position at 100. Pending writes are not flushed here.
        this.position = pos;
        if (this.position > this.length) {
            this.position = this.length;
        }
        if (this.position < 0) {
            this.position = 0L;
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.io.RandomAccessFile#setLength(long)
     */
    @Override
    public void setLength(long newLength) throws IOException {
        flush();
        super.setLength(newLength);
        // Set only after super.setLength has succeeded.
        this.length = newLength;
        // Pulls the position back when the file shrank. For example, position 80 with new length
        // 50 becomes 50.
        this.seek(this.position); // 保证postion在length之类
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.io.RandomAccessFile#write(int)
     */
    @Override
    public void write(int b) throws IOException {
        // Buffered read data is already on disk, so it is dropped rather than flushed.
        if (this.reading) {
            // bufferLength=0 表明buffer中无任何有效数据
            this.reading = false;
            this.bufferLength = 0;
            this.bufferStart = this.position;
        }
        while (true) {
            if (this.bufferLength == 0) {
                this.bufferStart = this.position;
            }
            final int offset = (int) (this.position - this.bufferStart);
            // A position before the buffer, past its valid bytes or outside its capacity forces a
            // flush. The next pass then sees bufferLength 0 and starts a fresh buffer at position.
            if (offset < 0 || offset > this.bufferLength || offset >= this.buffer.length) {
                // position lies outside the buffer: write it out and start a new one
                flush();
                continue;
            }
            this.buffer[offset] = (byte) b;
            // The valid length grows only when appending at its end; overwriting earlier bytes
            // leaves it unchanged.
            if (offset == this.bufferLength) {
                this.bufferLength += 1;
            }
            this.position += 1;
            if (this.position > this.length) {
                this.length = this.position;
            }
            break;
        }
    }

    /*
     * (non-Javadoc)
     * @see java.io.RandomAccessFile#read(byte[], int, int)
     */
    @Override
    public int read(byte[] _b, int _off, int _len) throws IOException {
        // Remaining bytes in the file; 0 means end of file and gives -1.
        int len = (int) (this.length - this.position);
        if (len == 0) {
            return -1;
        }
        if (!this.reading) {
            flush();
            this.reading = true;
        }
        if (_len > len) {
            _len = len;
        }
        int offset = (int) (this.position - this.bufferStart);
        // Refill when position is not inside the valid bytes.
        if (offset < 0 || offset >= bufferLength) {
            fillBuffer();
            offset = (int) (this.position - this.bufferStart);
        }
        // Never copies past the buffer, so it can return fewer bytes than asked. For example, with
        // 100 valid bytes left and _len 1000, it returns 100.
        len = this.bufferLength - offset;
        if (_len > len) {
            _len = len;
        }
        System.arraycopy(this.buffer, offset, _b, _off, _len);
        this.position += _len;

        return _len;
    }

    /*
     * (non-Javadoc)
     * @see java.io.RandomAccessFile#write(byte[], int, int)
     */
    @Override
    public void write(byte[] _b, int _off, int _len) throws IOException {
        if (this.reading) {
            this.bufferLength = 0;
            this.bufferStart = this.position;
            this.reading = false;
        }
        while (_len > 0) {
            if (this.bufferLength == 0) {
                this.bufferStart = this.position;
            }
            int offset = (int) (this.position - this.bufferStart);
            if (offset < 0 || offset > this.bufferLength || offset >= this.buffer.length) {
                flush();
                continue;
            }
            // Copies only what fits up to the buffer's end. For example, with a buffer of 8192,
            // offset 8000 and _len 500, it copies 192, flushes, then puts 308 into a new buffer.
            int len = this.buffer.length - offset;
            if (len > _len) {
                len = _len;
            }
            System.arraycopy(_b, _off, this.buffer, offset, len);
            if (offset + len > this.bufferLength) {
                this.bufferLength = offset + len;
            }
            this.position += len;
            if (this.position > this.length) {
                this.length = this.position;
            }

            _len -= len;
            _off += len;
        }
    }
}
