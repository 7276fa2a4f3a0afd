/*
 * Boolean file operations, backed either by java.io.File or by DocumentFile, as CompatFileAccess
 * selects.
 */
package com.talratix.soft.tdm.storage;

import java.io.File;

public interface FileAccess {
  boolean createFile(File file);

  boolean canWrite(File dir);

  boolean exists(File dir);

  boolean mkdirs(File dir);

  boolean isDirectory(File dir);

  boolean delete(File file);
}
