// Stand-in for the Realm object store (io.realm), which needs a native library these machines cannot load.
package io.realm;

/**
 * Names two sort directions; lacks Realm's boolean getValue() accessor.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
