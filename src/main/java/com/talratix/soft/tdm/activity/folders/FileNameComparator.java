package com.talratix.soft.tdm.activity.folders;

import java.io.File;
import java.util.Comparator;

/**
 * Orders File objects by name; any other type throws ClassCastException.
 */
final class FileNameComparator implements Comparator {
    @Override
    public int compare(Object obj1, Object obj2) {
        File fr1 = (File) obj1;
        File fr2 = (File) obj2;
        return fr1.getName().compareTo(fr2.getName());
    }
}
