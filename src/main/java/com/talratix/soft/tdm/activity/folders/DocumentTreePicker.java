/*
 * FolderCallback for Lollipop and later that opens the system document-tree picker and turns the
 * chosen tree into a path string. attachActivity starts the picker with request code 1. The owning
 * activity must pass its result to onActivityResult, which returns the path, or null when the
 * choice is canceled or unusable.
 */
package com.talratix.soft.tdm.activity.folders;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;

import com.talratix.soft.tdm.util.AppContext;
import com.talratix.soft.tdm.storage.DocumentFiles;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DocumentTreePicker implements FolderCallback {

    @Override
    public void attachActivity(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Limits the picker to local storage and asks it to show advanced storage roots.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        activity.startActivityForResult(intent, 1);
    }

    @Override
    public String onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and non-OK results return null.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            Context context = AppContext.getInstance().getAppContext();
            Uri treeUri = data.getData();
            // Only the read and write grant bits from the result are kept, since
            // takePersistableUriPermission accepts just those. Taking the permission keeps access
            // to the tree after the app restarts.
            int ownPermissions = data.getFlags() &
                    (Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            AppContext.getInstance().getAppContext().getContentResolver()
                    .takePersistableUriPermission(treeUri, ownPermissions);
            DocumentFile realTree = DocumentFile.fromTreeUri(context, treeUri);
            // 仍然无法访问
            if (!realTree.canWrite() || !realTree.exists()) return null;

            // The path is resolved only after the tree is shown to exist and to be writable.
            return DocumentFiles.resolveTreePath(context, treeUri, true);
        }
        return null;
    }
}
