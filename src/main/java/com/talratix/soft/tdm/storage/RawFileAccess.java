/*
 * Maps each operation directly onto the matching java.io.File method; this is the backend used
 * below KitKat.
 */
package com.talratix.soft.tdm.storage;

import java.io.File;
import java.io.IOException;

class RawFileAccess implements FileAccess {
  @Override
  public boolean createFile(File file) {
    // createNewFile gives false when the file already exists; a swallowed IOException also ends in
    // false.
    try {
      return file.createNewFile();
    } catch (IOException ignored) {
    }
    return false;
  }

  @Override
  public boolean canWrite(File dir) {
    return dir.canWrite();
  }

  @Override
  public boolean exists(File dir) {
    return dir.exists();
  }

  @Override
  public boolean mkdirs(File dir) {
    return dir.mkdirs();
  }

  @Override
  public boolean isDirectory(File dir) {
    return dir.isDirectory();
  }

  @Override
  public boolean delete(File file) {
    return file.delete();
  }
}
