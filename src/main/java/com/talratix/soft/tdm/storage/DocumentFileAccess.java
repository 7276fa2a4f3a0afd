/*
 * Answers each FileAccess call through DocumentFile objects from DocumentFiles. A null lookup or
 * creation result counts as failure, so nothing is dereferenced on a missing document.
 */
package com.talratix.soft.tdm.storage;

import android.support.v4.provider.DocumentFile;

import java.io.File;

class DocumentFileAccess implements FileAccess {
  @Override
  public boolean createFile(File file) {
    return DocumentFiles.createFile(file) != null;
  }

  @Override
  public boolean canWrite(File dir) {
    // A null lookup means no document for this path, so the check reports false instead of
    // throwing.
    DocumentFile documentFile = DocumentFiles.getDocumentFile(dir);
    return documentFile != null && documentFile.canWrite();
  }

  @Override
  public boolean exists(File dir) {
    DocumentFile documentFile = DocumentFiles.getDocumentFile(dir);
    return documentFile != null && documentFile.exists();
  }

  @Override
  public boolean mkdirs(File dir) {
    // Success here means only that a directory document came back; no separate existence check is
    // made.
    return DocumentFiles.createDirectory(dir) != null;
  }

  @Override
  public boolean isDirectory(File dir) {
    DocumentFile documentFile = DocumentFiles.getDocumentFile(dir);
    return documentFile != null && documentFile.isDirectory();
  }

  @Override
  public boolean delete(File file) {
    DocumentFile documentFile = DocumentFiles.getDocumentFile(file);
    return documentFile != null && documentFile.delete();
  }
}
