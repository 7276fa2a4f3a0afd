// Stand-in for the Realm object store (io.realm), which needs a native library these machines cannot load.
package io.realm;

import java.util.List;

/** A list view of stored objects. */
public interface OrderedRealmCollection<E> extends List<E> {

    /** False once the Realm the collection was read through is closed. */
    boolean isValid();
}
