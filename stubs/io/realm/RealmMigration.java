package io.realm;

/** Brings a stored file from its schema version up to the configuration's. */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
