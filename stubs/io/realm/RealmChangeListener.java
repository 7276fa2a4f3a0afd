package io.realm;

/** Called on the main thread after a transaction changed the class a live result reads. */
public interface RealmChangeListener<T> {
    void onChange(T t);
}
