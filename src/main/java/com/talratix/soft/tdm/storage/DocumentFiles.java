/*
 * Every public lookup first asks findGrantedTree whether a persisted, writable tree grant covers
 * the path. It does this by turning each granted tree URI back into a filesystem path with
 * resolveTreePath and testing containment with holds. When a grant covers the path, findInTree
 * walks the DocumentFile tree from that root; otherwise java.io.File and DocumentFile.fromFile are
 * used.
 */
package com.talratix.soft.tdm.storage;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import com.talratix.soft.tdm.util.AppContext;

import java.io.File;
import java.io.IOException;

/**
 * Maps a path to a DocumentFile: inside a folder tree the user granted write access to (see
 * DocumentTreePicker) it is the tree's document, anywhere else the plain file.
 */
public class DocumentFiles {

    /**
     * Null when the path lies in a granted tree but no document exists there.
     */
    public static DocumentFile getDocumentFile(File file) {
        Uri tree = findGrantedTree(file);
        return tree != null ? findInTree(tree, file, false) : DocumentFile.fromFile(file);
    }

    /**
     * The parent folder must exist. Null when the file cannot be created.
     */
    public static DocumentFile createFile(File file) {
        Uri tree = findGrantedTree(file);
        if (tree != null) {
            // The parent is looked up without create, so a parent folder missing inside a tree
            // gives null instead of being made.
            DocumentFile parent = findInTree(tree, file.getParentFile(), false);
            return parent != null ? parent.createFile("application/octet-stream", file.getName()) : null;
        }
        try {
            // createNewFile returns false when the file already exists, so an existing file also
            // gives null here.
            return file.createNewFile() ? DocumentFile.fromFile(file) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Creates the missing parent folders too. Null when the folder cannot be created.
     */
    public static DocumentFile createDirectory(File dir) {
        Uri tree = findGrantedTree(dir);
        if (tree != null) {
            return findInTree(tree, dir, true);
        }
        // mkdirs returns false when the folder already exists, which also gives null here.
        return dir.mkdirs() ? DocumentFile.fromFile(dir) : null;
    }

    /**
     * The root of the removable volume that holds the file, e.g. /storage/ABCD-1234; null when no
     * such volume holds it.
     */
    public static String getRootPath(Context context, File file) {
        for (String root : StorageUtils.getExternalSdCardPaths(context)) {
            if (holds(root, file.getAbsolutePath())) {
                return root;
            }
        }
        return null;
    }

    /**
     * The path of an external-storage document, e.g. "primary:Download" gives
     * /storage/emulated/0/Download and "ABCD-1234:Music" /storage/ABCD-1234/Music. isTree tells a
     * tree URI from a document URI. Null when the volume is not found.
     */
    public static String resolveTreePath(Context context, Uri uri, boolean isTree) {
        String documentId = isTree ? DocumentsContract.getTreeDocumentId(uri)
                : DocumentsContract.getDocumentId(uri);
        // A document id has the form volume:relative path. With no colon, the whole id is the
        // volume and the relative part is empty.
        int colon = documentId.indexOf(':');
        String volume = colon >= 0 ? documentId.substring(0, colon) : documentId;
        String relative = colon >= 0 ? documentId.substring(colon + 1) : "";
        String root = null;
        // The primary volume maps to the external storage directory. Any other volume id is
        // matched against the folder names of the removable roots, so ABCD-1234 matches
        // /storage/ABCD-1234.
        if ("primary".equals(volume)) {
            root = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            for (String path : StorageUtils.getExternalSdCardPaths(context)) {
                if (new File(path).getName().equals(volume)) {
                    root = path;
                    break;
                }
            }
        }
        if (root == null) {
            return null;
        }
        return relative.isEmpty() ? root : new File(root, relative).getAbsolutePath();
    }

    /**
     * The granted, writable tree that holds the path; null when none does. Trees exist from
     * Lollipop.
     */
    private static Uri findGrantedTree(File file) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        Context context = AppContext.getInstance().getAppContext();
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            String treePath = resolveTreePath(context, permission.getUri(), true);
            // Read-only grants are skipped, as are trees whose volume is not found; the first
            // writable match wins.
            if (permission.isWritePermission() && treePath != null
                    && holds(treePath, file.getAbsolutePath())) {
                return permission.getUri();
            }
        }
        return null;
    }

    /**
     * Walks down from the tree's top folder, one path part at a time; a missing part gives null,
     * or with create a new folder.
     */
    private static DocumentFile findInTree(Uri tree, File file, boolean create) {
        Context context = AppContext.getInstance().getAppContext();
        // Resolved the same way as in findGrantedTree, so the file path starts with treePath and
        // the substring is the part below the tree.
        String treePath = resolveTreePath(context, tree, true);
        DocumentFile document = DocumentFile.fromTreeUri(context, tree);
        // For example, tree /storage/ABCD-1234/Music and file /storage/ABCD-1234/Music/Rock/a.mp3
        // give the parts "", Rock and a.mp3; the empty first part is skipped.
        for (String name : file.getAbsolutePath().substring(treePath.length()).split("/")) {
            // Once a step gives null, the remaining parts are skipped and null is returned.
            if (document == null || name.isEmpty()) {
                continue;
            }
            DocumentFile child = document.findFile(name);
            // With create, only folders are made, so a missing last part also becomes a folder;
            // this is why createFile walks only to the parent.
            document = child == null && create ? document.createDirectory(name) : child;
        }
        return document;
    }

    private static boolean holds(String root, String path) {
        // The added slash keeps /storage/ABCD-1234 from counting as holding
        // /storage/ABCD-12345/a.mp3.
        return path.equals(root) || path.startsWith(root + "/");
    }
}
