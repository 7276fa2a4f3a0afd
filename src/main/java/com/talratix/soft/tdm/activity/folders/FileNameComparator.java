/*
 * Case-sensitive name order for the folder listing: "Zip" sorts before "apps" because uppercase
 * letters come first.
 */
package com.talratix.soft.tdm.activity.folders;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name.
 */
final class FileNameComparator implements Comparator<File> {
    @Override
    public int compare(File first, File second) {
        return first.getName().compareTo(second.getName());
    }
}
