// Stand-in for the Realm object store (io.realm), which needs a native library these machines cannot load.
package io.realm;

/** Brings a stored file from its schema version up to the configuration's. */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
