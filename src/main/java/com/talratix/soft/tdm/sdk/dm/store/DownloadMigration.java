package com.talratix.soft.tdm.sdk.dm.store;

import io.realm.A;
import io.realm.C;
import io.realm.g;

public class DownloadMigration {

    /**
     * Steps run in order, so a version 0 or 1 database can gain both columns in one call. Each
     * step skips a column that already exists.
     */
    public void migrate(g realm, long oldVersion, long newVersion) {
        C schema = realm.o();

        // Versions 0 and 1: add the singleSegment column
        if (oldVersion == 0 || oldVersion == 1) {
            A taskSchema = schema.a("DownloadTask");
            if (taskSchema != null && !taskSchema.e("singleSegment")) {
                taskSchema.a("singleSegment", boolean.class);
                oldVersion = 2;
            }
        }

        // Version 2: add the cookie column
        if (oldVersion == 2) {
            A taskSchema = schema.a("DownloadTask");
            if (taskSchema != null && !taskSchema.e("cookie")) {
                taskSchema.a("cookie", String.class);
            }
        }
    }

    @Override
    public boolean equals(Object object) {
        // Every instance is equal to every other, which matches the constant hashCode.
        return object instanceof DownloadMigration;
    }

    @Override
    public int hashCode() {
        return 37;
    }
}
