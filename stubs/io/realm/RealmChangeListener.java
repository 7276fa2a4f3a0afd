// Stand-in for the Realm object store (io.realm), which needs a native library these machines cannot load.
package io.realm;

/** Called on the main thread after a transaction changed the class a live result reads. */
public interface RealmChangeListener<T> {
    void onChange(T t);
}
