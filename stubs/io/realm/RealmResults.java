// Stand-in for the Realm object store (io.realm), which needs a native library these machines cannot load.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A live view of a query: each read runs it against the store again (while nothing was written
 * since the last read, the last answer is reused); while listened to, it keeps its answer until
 * its listeners are told of a change. Its elements are the managed objects.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> implements OrderedRealmCollection<E> {

    final Realm realm;
    final Class<E> type;
    private final List<RealmStore.Condition> conditions;
    private final String sortField;
    private final Sort sortOrder;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();

    /** Written and read under the store's lock. */
    List<E> cached;
    long cachedAt = -1;

    /** While listened to, the answer changes only when the listeners are told, as Realm's do. */
    private volatile List<E> snapshot;

    RealmResults(Realm realm, Class<E> type, List<RealmStore.Condition> conditions, String sortField, Sort sortOrder) {
        this.realm = realm;
        this.type = type;
        this.conditions = conditions;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    List<E> rows() {
        realm.checkOpen();
        List<E> held = snapshot;
        return held != null ? held : realm.store.select(this, conditions, sortField, sortOrder);
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Iterates over the objects that match when the iteration starts. */
    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    @Override
    public boolean isValid() {
        return !realm.isClosed();
    }

    /** The same query, ordered by the field (a stable sort; nulls first when ascending). */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        realm.checkOpen();
        realm.store.field(type, fieldName);
        return new RealmResults<>(realm, type, conditions, fieldName, sortOrder);
    }

    /** Deletes every object that matches now; only inside a transaction. */
    public boolean deleteAllFromRealm() {
        List<E> matching = new ArrayList<>(rows());
        for (E object : matching) {
            realm.store.delete(object);
        }
        return !matching.isEmpty();
    }

    /** The listener runs on the main thread after each transaction that changed this class. */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        realm.checkOpen();
        snapshot = realm.store.select(this, conditions, sortField, sortOrder);
        listeners.add(listener);
        // No Looper check is made: Realm throws IllegalStateException when a listener is added on
        // a thread without one, and calls it on that thread, not always the main one.
        realm.store.observe(this, true);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        // A null listener is ignored here; Realm throws IllegalArgumentException.
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            realm.store.observe(this, false);
            snapshot = null;
        }
    }

    void notifyListeners() {
        if (!listeners.isEmpty() && !realm.isClosed()) {
            snapshot = realm.store.select(this, conditions, sortField, sortOrder);
        }
        for (RealmChangeListener<RealmResults<E>> listener : listeners) {
            if (realm.isClosed()) {
                return;
            }
            listener.onChange(this);
        }
    }
}
