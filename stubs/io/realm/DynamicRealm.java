// Stand-in for the Realm object store (io.realm), which needs a native library these machines cannot load.
package io.realm;

/** The stored data seen by class name during a migration. */
public class DynamicRealm {

    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
