// Stand-in for the Realm object store (io.realm), which needs a native library these machines cannot load.
package io.realm;

import java.io.File;

/** Where the store lives, its schema version and the migration that reaches that version. */
public class RealmConfiguration {

    /** The store file, in the files folder of the context given to Realm.init. */
    final File file;
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        // Realm names the default file default.realm; this stub writes its JSON under another
        // name.
        this.file = new File(builder.directory, "default.realm.json");
        this.schemaVersion = builder.schemaVersion;
        this.migration = builder.migration;
    }

    public static class Builder {

        private final File directory;
        private long schemaVersion;
        private RealmMigration migration;

        public Builder() {
            directory = Realm.applicationContext().getFilesDir();
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) {
                throw new IllegalArgumentException("A non-null migration must be provided");
            }
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
