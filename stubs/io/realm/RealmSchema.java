// Stand-in for the Realm object store (io.realm), which needs a native library these machines cannot load.
package io.realm;

import java.util.Map;

/** The classes stored in the file, by simple class name. */
public class RealmSchema {

    private final Map<String, RealmStore.Table> tables;

    RealmSchema(Map<String, RealmStore.Table> tables) {
        this.tables = tables;
    }

    /** Null when the file stores no class of that name. */
    public RealmObjectSchema get(String className) {
        RealmStore.Table table = tables.get(className);
        return table != null ? new RealmObjectSchema(table) : null;
    }
}
