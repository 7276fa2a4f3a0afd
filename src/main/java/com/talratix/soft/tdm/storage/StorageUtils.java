/*
 * Finds storage roots that may hold removable cards. listVolumes parses the output of the shell
 * mount command into StorageVolume entries, and adds the standard external directory if it is
 * mounted but unlisted. getExternalSdCardPaths derives roots from the app's secondary external
 * files directories, then appends fixed well-known paths.
 */
package com.talratix.soft.tdm.storage;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class StorageUtils {
  /**
   * Fixed candidate mount points, appended after the discovered roots. Exact duplicates are
   * skipped, and the list is unmodifiable once built.
   */
  private static final List<String> knownSdCardPaths;

  static {
    LinkedList<String> paths = new LinkedList<>();
    paths.add("/storage/sdcard1");
    paths.add("/storage/extsdcard");
    paths.add("/storage/sdcard0/external_sdcard");
    paths.add("/mnt/extsdcard");
    paths.add("/mnt/sdcard/external_sd");
    paths.add("/mnt/external_sd");
    paths.add("/mnt/media_rw/sdcard1");
    paths.add("/removable/microsd");
    paths.add("/mnt/emmc");

    paths.add("/storage/external_SD");
    paths.add("/storage/ext_sd");
    paths.add("/storage/removable/sdcard1");
    paths.add("/data/sdext");
    paths.add("/data/sdext2");
    paths.add("/data/sdext3");
    paths.add("/data/sdext4");
    knownSdCardPaths = Collections.unmodifiableList(paths);
  }

  @Deprecated public static List<StorageVolume> listVolumes() {
    List<StorageVolume> volumes = new ArrayList<>();
    String stdCardPath = Environment.getExternalStorageDirectory().getPath();
    boolean stdCardInternal = !Environment.isExternalStorageRemovable();
    String stdCardState = Environment.getExternalStorageState();
    boolean stdCardMounted =
        stdCardState.equals(Environment.MEDIA_MOUNTED) || stdCardState.equals(
            Environment.MEDIA_MOUNTED_READ_ONLY);
    boolean stdCardReadOnly =
        Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);

    // Stays empty if the command fails; then no line matches, and only the standard directory can
    // be returned.
    String mountOutput = "";

    try {
      Process process = new ProcessBuilder().command("mount")
          .redirectErrorStream(true)
          .start();
      InputStream is = process.getInputStream();
      byte[] buffer = new byte[1024];
      int read;
      while ((read = is.read(buffer)) != -1) {
        mountOutput = mountOutput + new String(buffer, 0, read);
      }
      is.close();
      process.waitFor();
    } catch (Exception ignored) {
    }

    List<String> mountPaths = new ArrayList<>();
    String[] lines = mountOutput.split("\n");
    int nextExternalId = 1;
    for (String line : lines) {
      // Lines mentioning asec are dropped. Of the rest, only lines naming vold, one of the listed
      // filesystem types and a later rw are kept, ignoring case.
      if (!line.toLowerCase(Locale.US).contains("asec")) {
        if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
          String[] parts = line.split(" ");
          for (String part : parts) {
            // Every absolute-path token that lacks vold becomes a volume, e.g. 'vold
            // /dev/block/vold/x /mnt/ext vfat rw' keeps only /mnt/ext.
            if (part.startsWith("/")) {
              if (!part.toLowerCase(Locale.US).contains("vold")) {
                mountPaths.add(part);
                // The standard directory gets index -1; other paths are numbered 1, 2, … in the
                // order found.
                if (TextUtils.equals(part, stdCardPath)) {
                  volumes.add(
                      new StorageVolume(part, true, !isWritableDirectory(part), -1));
                } else {
                  volumes.add(new StorageVolume(part, false, !isWritableDirectory(part),
                      nextExternalId++));
                }
              }
            }
          }
        }
      }
    }

    // Inserted at the front only when the mount output never listed the standard directory but the
    // platform reports it mounted.
    if (!mountPaths.contains(stdCardPath) && stdCardMounted) {
      volumes.add(0, new StorageVolume(stdCardPath, stdCardInternal, stdCardReadOnly, -1));
    }
    return volumes;
  }

  @Deprecated @SuppressWarnings("deprecation") private static boolean isWritableDirectory(
      String path) {
    // False for empty paths, non-directories, states other than unknown or mounted, and any
    // exception.
    if (TextUtils.isEmpty(path)) return false;
    try {
      File file = new File(path);
      if (file.isDirectory()) {
        String state = EnvironmentCompat.getStorageState(file);
        switch (state) {
          case Environment.MEDIA_UNKNOWN:
          case Environment.MEDIA_MOUNTED:
            return file.canWrite();
          default:
            return false;
        }
      }
    } catch (Exception ignored) {
    }
    return false;
  }

  /**
   * 获取外部sdcard根目录
   *
   * @return 外部sdcard根目录
   */
  public static List<String> getExternalSdCardPaths(Context context) {
    List<String> paths = new ArrayList<>();
    // Entries can be null for unavailable storage, and the primary directory is skipped by
    // equality, leaving secondary volumes.
    final File[] files = ContextCompat.getExternalFilesDirs(context, "external");
    File primaryFilesDir = context.getExternalFilesDir("external");
    for (int i = 0; i < files.length; i++) {
      File file = files[i];
      if (file != null && !file.equals(primaryFilesDir)) {
        String applicationSpecificAbsolutePath = file.getAbsolutePath();
        // The root is everything before the last /Android/data, e.g.
        // /storage/card/Android/data/pkg/files/external gives /storage/card; paths without that
        // marker are skipped.
        int pos = applicationSpecificAbsolutePath.lastIndexOf("/Android/data");
        if (pos < 0) {
          continue;
        }
        String root = applicationSpecificAbsolutePath.substring(0, pos);
        try {
          root = new File(root).getCanonicalPath();
        } catch (IOException ignored) {
        }
        paths.add(root);
      }
    }
    // The duplicate test is an exact string match, so a known path equal to a discovered root is
    // not added twice.
    for (String knownPath : knownSdCardPaths) {
      if (!paths.contains(knownPath)) {
        paths.add(knownPath);
      }
    }

    return paths;
  }

  @Deprecated public static class StorageVolume {

    private final String path;
    private final boolean internal;
    private final boolean readOnly;
    private final int index;

    StorageVolume(String path, boolean internal, boolean readOnly, int index) {
      this.path = path;
      this.internal = internal;
      this.readOnly = readOnly;
      this.index = index;
    }

    public String getPath() {
      return path;
    }

    @Override public String toString() {
      StringBuilder sb = new StringBuilder();
      // An internal volume reads 'Internal SD card'. An index above 1 adds the number, e.g. 2
      // gives 'SD card 2', while index 1 or -1 gives plain 'SD card'.
      if (internal) {
        sb.append("Internal SD card");
      } else if (index > 1) {
        sb.append("SD card ").append(index);
      } else {
        sb.append("SD card");
      }

      if (readOnly) {
        sb.append(" (Read only)");
      }

      return sb.toString();
    }
  }
}
