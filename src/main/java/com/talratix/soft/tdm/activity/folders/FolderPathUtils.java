/*
 * Decides whether a folder gets a parent row and can go up a level.
 */
package com.talratix.soft.tdm.activity.folders;

import java.io.File;

@Deprecated
class FolderPathUtils {

    static boolean isNotRoot(File folder){
        try {
            // "/sdcard" splits into two parts, so true. "/" splits into none, and a null folder
            // throws, so both give false.
            return folder.getPath().split("/").length > 1;
        } catch (Exception e) {
            return false;
        }
    }

}
