// Stand-in for the Realm object store (io.realm), which needs a native library these machines cannot load.
package io.realm;

/**
 * Base of the model classes. An object returned by the store (from a query or copyToRealmOrUpdate)
 * is "managed": it is the stored instance itself, so it follows every later write.
 */
public abstract class RealmObject {

    /** The store holding this object, or null for an object the store has not handed out. */
    transient volatile RealmStore store;
    transient volatile boolean deleted;

    /** An unmanaged object is always valid; a managed one until it is deleted. */
    public final boolean isValid() {
        // Unlike Realm, this ignores whether the Realm was closed; Realm reports such objects
        // invalid.
        return !deleted;
    }

    /** Removes this managed object from the store; only inside a transaction. */
    public final void deleteFromRealm() {
        RealmStore owner = store;
        if (owner == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        owner.delete(this);
    }
}
