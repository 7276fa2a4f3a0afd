/*
 * These tests build the engine's buffered seekable file and its raw file access by reflection,
 * because their constructors are not public and this platform never selects them. The
 * buffered-file test writes through an 8-byte buffer and checks what reaches disk before and after
 * flush. It also checks how seek clamps to the file length, how setLength extends with zeros or
 * truncates, and how single-byte writes behave. The raw-access test checks that failures come back
 * as false rather than as exceptions.
 */
package com.talratix.soft.tdm.sdk.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talratix.soft.tdm.storage.FileAccess;
import com.talratix.soft.tdm.storage.seekable.SeekableFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Below KitKat the engine writes through BufferedRandomAccessFile and creates files through
 * RawFileAccess; this platform never picks them, so they are built here as the engine would.
 */
public class OldPlatformFilesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static Object create(String type, Class<?>[] parameters, Object... args) throws Exception {
        // The class is loaded by name and its declared constructor opened with setAccessible,
        // since it is not public.
        Constructor<?> constructor = Class.forName(type).getDeclaredConstructor(parameters);
        constructor.setAccessible(true);
        return constructor.newInstance(args);
    }

    private static SeekableFile open(File file, int buffer) throws Exception {
        return (SeekableFile) create("com.talratix.soft.tdm.storage.seekable.BufferedRandomAccessFile",
                new Class<?>[] {File.class, String.class, int.class}, file, "rw", buffer);
    }

    @Test
    public void bufferedFileSeeksWritesFlushesAndSetsLength() throws Exception {
        File file = temp.newFile();
        SeekableFile out = open(file, 8);
        RandomAccessFile raf = (RandomAccessFile) out;
        // Seeking past the end of an empty file clamps to its length, so the pointer stays at 0
        // and the write below starts there.
        out.seek(5);
        assertEquals(0, raf.getFilePointer());
        out.write("abcdefghijklmnopqrst".getBytes(), 0, 20);
        // With an 8-byte buffer, 16 of the 20 bytes have been flushed as two full buffers; the
        // last 4 stay buffered until flush.
        assertEquals(16, file.length());
        out.seek(2);
        out.write("CD".getBytes(), 0, 2);
        out.flush();
        assertEquals("abCDefghijklmnopqrst", new String(Files.readAllBytes(file.toPath())));

        // A segment writer: the full length first, then its own range at its offset.
        out.setLength(40);
        out.seek(30);
        out.write("0123".getBytes(), 0, 4);
        out.seek(36);
        out.write("89".getBytes(), 0, 2);
        out.seek(99);
        assertEquals(40, raf.getFilePointer());
        out.close();
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals(40, bytes.length);
        assertArrayEquals("0123\0\00089\0\0".getBytes(), Arrays.copyOfRange(bytes, 30, 40));

        SeekableFile again = open(file, 8);
        RandomAccessFile single = (RandomAccessFile) again;
        again.seek(10);
        // The single-byte write path goes through the same buffer. Byte 11, "l", between the two
        // writes must be kept.
        single.write('X');
        again.seek(12);
        single.write('Y');
        again.flush();
        assertEquals("XlY", new String(Files.readAllBytes(file.toPath()), 10, 3));
        // Truncating to 12 drops the "Y" at offset 12 and pulls the pointer back from 13 to the
        // new end.
        again.setLength(12);
        assertEquals(12, single.getFilePointer());
        again.close();
        assertEquals("abCDefghijXl", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void rawFileAccessReportsFailureAsFalse() throws Exception {
        FileAccess access = (FileAccess) create("com.talratix.soft.tdm.storage.RawFileAccess", new Class<?>[0]);
        File dir = new File(temp.getRoot(), "a/b");
        File file = new File(dir, "f");
        // Creating a file whose parent directory is missing returns false rather than throwing.
        assertFalse(access.createFile(file));
        assertTrue(access.mkdirs(dir));
        assertTrue(access.isDirectory(dir) && access.canWrite(dir));
        assertTrue(access.createFile(file));
        // A second create of an existing file also returns false.
        assertFalse(access.createFile(file));
        assertTrue(access.exists(file) && access.delete(file));
        assertFalse(access.exists(file));
    }
}
