/*
 * Realm schema migration that adds the boolean singleSegment and string cookie fields to
 * DownloadTask, one version step at a time.
 */
package com.talratix.soft.tdm.sdk.dm.store;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public class DownloadMigration implements RealmMigration {

    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        // Versions 0 and 1: add the singleSegment column
        if (oldVersion == 0 || oldVersion == 1) {
            RealmObjectSchema taskSchema = schema.get("DownloadTask");
            // The hasField check skips a column that already exists, so the step also works on a
            // schema that has it.
            if (taskSchema != null && !taskSchema.hasField("singleSegment")) {
                taskSchema.addField("singleSegment", boolean.class);
            }
            // Moving oldVersion to 2 lets the next block run in the same pass, so a version 0 or 1
            // file gets both columns.
            oldVersion = 2;
        }

        // Version 2: add the cookie column
        if (oldVersion == 2) {
            RealmObjectSchema taskSchema = schema.get("DownloadTask");
            if (taskSchema != null && !taskSchema.hasField("cookie")) {
                taskSchema.addField("cookie", String.class);
            }
        }
    }

    @Override
    public boolean equals(Object object) {
        // All instances are equal and share a fixed hash code, so configurations built with
        // separate instances count as the same migration.
        return object instanceof DownloadMigration;
    }

    @Override
    public int hashCode() {
        return 37;
    }
}
