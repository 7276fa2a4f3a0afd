/*
 * Gathers path-string helpers, free-space and storage-root lookup, and file creation and deletion.
 * Existence, creation and deletion checks go through CompatFileAccess rather than java.io.File. On
 * Lollipop and later, root lookup goes through DocumentFiles using the context held by AppContext.
 */
package com.talratix.soft.tdm.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.talratix.soft.tdm.storage.CompatFileAccess;
import com.talratix.soft.tdm.storage.DocumentFiles;

import java.io.File;
import java.io.IOException;

public class FileUtils {
    /**
     * Returns the text after the last dot in the last path segment, or an empty string for null or
     * for no dot. For example, "dl/a.tar.gz" gives "gz", while "v1.2/readme" gives "" because the
     * separator at 4 comes after the dot at 2.
     */
    public static String getExtension(String filename) {
        int index;
        if (filename != null) {
            index = filename.lastIndexOf('.');
            // a dot inside a directory name is not an extension
            if (indexOfLastSeparator(filename) > index) {
                index = -1;
            }
        } else {
            index = -1;
        }
        if (index == -1) {
            return "";
        }
        return filename.substring(index + 1);
    }

    public static String getFileName(String filename) {
        if (filename == null) {
            return null;
        }
        int index = indexOfLastSeparator(filename);
        // With no separator the index is -1, so the whole name comes back; "x\y.txt" gives
        // "y.txt".
        return filename.substring(index + 1);
    }

    public static int indexOfLastSeparator(String filename) {
        if (filename == null) {
            return -1;
        }
        int lastUnixPos = filename.lastIndexOf('/');
        int lastWindowsPos = filename.lastIndexOf('\\');
        // Slash and backslash both count, and whichever appears later wins.
        return Math.max(lastUnixPos, lastWindowsPos);
    }

    @SuppressLint("NewApi")
    public static long getAvailableSpace(File path) {
        StatFs statFs = new StatFs(path.getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long blockSize = statFs.getBlockSizeLong();
            long blocks = statFs.getAvailableBlocksLong();
            // Free bytes are available blocks times block size, computed in long.
            return blocks * blockSize;
        } else {
            // The older int getters are widened into long variables before multiplying, so the
            // product cannot overflow int.
            long blockSize = statFs.getBlockSize();
            long blocks = statFs.getAvailableBlocks();
            return blocks * blockSize;
        }
    }

    public static File getStorageRoot(File path) {
        File root = Environment.getExternalStorageDirectory();
        if (path.getAbsolutePath().startsWith(root.getAbsolutePath())) {
            return Environment.getExternalStorageDirectory();
        } else {
            return findWritableRoot(path);
        }
    }

    /**
     * 寻找文件路径下第一层可访问的目录
     */
    private static File findWritableRoot(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String relative = DocumentFiles.getRootPath(AppContext.getInstance().getAppContext(), file);
            // A null or empty root path falls back to the file itself.
            if (!TextUtils.isEmpty(relative)) {
                return new File(relative);
            } else {
                return file;
            }
        } else {
            File parent = file.getParentFile();
            if (parent != null && parent.canWrite()) {
                // Climbs while the parent is writable, so the result is the highest ancestor
                // reached through an unbroken chain of writable parents. For example, if /a is not
                // writable but /a/b and /a/b/c are, then /a/b/c/f yields /a/b.
                return findWritableRoot(parent);
            }
            return file;
        }
    }


    /**
     * 删除文件
     */
    public static void deleteFile(File file) {
        if (file != null) {
            if (CompatFileAccess.getInstance().exists(file)) {
                CompatFileAccess.getInstance().delete(file);
            }
        }
    }

    public static boolean canAccess(File file) {
        return CompatFileAccess.getInstance().canWrite(file);
    }

    public static boolean exists(File file) {
        return CompatFileAccess.getInstance().exists(file);
    }

    public static File createFile(String dirname, String filename) throws IOException {
        File directory = new File(dirname);
        // A missing directory is created together with its parents, while an existing path must be
        // a directory or IOException is thrown.
        if (!exists(directory)) {
            if (!CompatFileAccess.getInstance().mkdirs(directory)) {
                throw new IOException("Create folder fail: " + dirname);
            }
        } else {
            if (!CompatFileAccess.getInstance().isDirectory(directory)) {
                throw new IOException("Is not directory: " + dirname);
            }
        }
        File file = new File(dirname, filename);
        // An existing file is returned as found, and only a missing one is created.
        if (!exists(file)) {
            if (!CompatFileAccess.getInstance().createFile(file)) {
                throw new IOException("Create file fail: " + file.getPath());
            }
        }
        return file;
    }

    public static void deleteFileAt(String dirname, String filename) {
        FileUtils.deleteFile(new File(dirname, filename));
    }
}
