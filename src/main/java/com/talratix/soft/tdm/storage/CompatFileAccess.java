/*
 * Forwards every file operation to a backend picked once, by platform version, inside one lazily
 * created process-wide instance. Callers get the backend's boolean results unchanged. getInstance
 * uses double-checked locking on a volatile field, so concurrent first calls build only one
 * instance.
 */
package com.talratix.soft.tdm.storage;

import android.os.Build;

import java.io.File;

public class CompatFileAccess implements FileAccess {
  private FileAccess delegate;
  private static volatile CompatFileAccess instance;

  /**
   * Fixed at construction: API level 19 (KitKat) or later uses DocumentFileAccess, and older
   * devices use plain java.io.File calls.
   */
  private CompatFileAccess() {
    delegate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? new DocumentFileAccess()
        : new RawFileAccess();
  }

  public static CompatFileAccess getInstance() {
    if (instance == null) {
      synchronized (CompatFileAccess.class) {
        if (instance == null) {
          instance = new CompatFileAccess();
        }
      }
    }
    return instance;
  }

  @Override
  public boolean canWrite(File dir) {
    return delegate.canWrite(dir);
  }

  @Override
  public boolean exists(File dir) {
    return delegate.exists(dir);
  }

  @Override
  public boolean mkdirs(File dir) {
    return delegate.mkdirs(dir);
  }

  @Override
  public boolean isDirectory(File dir) {
    return delegate.isDirectory(dir);
  }

  @Override
  public boolean delete(File file) {
    return delegate.delete(file);
  }

  @Override
  public boolean createFile(File file) {
    return delegate.createFile(file);
  }
}
