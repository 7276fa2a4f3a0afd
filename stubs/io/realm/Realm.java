// Stand-in for the Realm object store (io.realm), which needs a native library these machines cannot load.
package io.realm;

import android.content.Context;

/**
 * An open handle on the default store. Every instance from getDefaultInstance shares the one
 * store of the default configuration; closing an instance ends only that handle and the live
 * results read through it.
 */
public class Realm {

    private static Context applicationContext;
    private static RealmStore defaultStore;

    final RealmStore store;
    private volatile boolean closed;

    /** A write: it runs under the store's lock and is saved, or undone if it throws. */
    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmStore store) {
        this.store = store;
    }

    /** Keeps the context whose files folder holds the store, and sets the default configuration. */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        Context application = context.getApplicationContext();
        applicationContext = application != null ? application : context;
        setDefaultConfiguration(new RealmConfiguration.Builder().build());
    }

    /** The store is read from its file on the next getDefaultInstance. */
    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultStore = new RealmStore(configuration);
    }

    static synchronized Context applicationContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return applicationContext;
    }

    public static Realm getDefaultInstance() {
        RealmStore store;
        synchronized (Realm.class) {
            if (defaultStore == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
            }
            store = defaultStore;
        }
        store.open();
        // Every call builds a new handle, unlike Realm, which gives a thread the same
        // reference-counted instance until its last close.
        return new Realm(store);
    }

    public void executeTransaction(Transaction transaction) {
        checkOpen();
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        store.begin();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            store.rollback();
            throw e;
        }
        store.commit();
    }

    /** Stores the object's fields under its primary key and returns the stored (managed) object. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object, ImportFlag... flags) {
        checkOpen();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        // This stub ignores the flags; in Realm, CHECK_SAME_VALUES_BEFORE_SET leaves fields whose
        // values are unchanged unwritten.
        return store.copyToRealm(object);
    }

    /** A detached copy of a managed object, made through the model's no-arg constructor. */
    public <E extends RealmObject> E copyFromRealm(E realmObject) {
        checkOpen();
        return store.copyFromRealm(realmObject);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void close() {
        closed = true;
        store.forget(this);
    }

    boolean isClosed() {
        return closed;
    }

    void checkOpen() {
        // Only closing is checked here; Realm also throws when an instance is used on a thread
        // other than the one that opened it.
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }
}
