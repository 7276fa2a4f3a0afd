// Stand-in for the Realm object store (io.realm), which needs a native library these machines cannot load.
package io.realm;

import java.util.ArrayList;
import java.util.List;

/** Conditions on one model class, all of which an object must meet. */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> type;
    private final List<RealmStore.Condition> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
        // Any RealmObject subclass gets a table here; Realm throws for a class that is not in its
        // schema.
        realm.store.checkModel(type);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, false, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, false, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, false, value);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return add(fieldName, true, value);
    }

    /** Objects whose field equals one of the values; an empty array matches nothing. */
    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return add(fieldName, false, (Object[]) values);
    }

    private RealmQuery<E> add(String fieldName, boolean negate, Object... values) {
        realm.checkOpen();
        // The value's type is not checked against the field's, so a mismatch matches nothing here,
        // where Realm throws IllegalArgumentException.
        conditions.add(new RealmStore.Condition(realm.store.field(type, fieldName), negate, values));
        return this;
    }

    public long count() {
        return findAll().rows().size();
    }

    /** The largest value (Long for whole numbers, Double otherwise), or null when nothing matches. */
    public Number max(String fieldName) {
        realm.checkOpen();
        return realm.store.aggregate(type, conditions, fieldName, false);
    }

    /** The total (Long for whole numbers, Double otherwise); 0 when nothing matches. */
    public Number sum(String fieldName) {
        realm.checkOpen();
        return realm.store.aggregate(type, conditions, fieldName, true);
    }

    /** A live view: it runs the query again whenever it is read. */
    public RealmResults<E> findAll() {
        realm.checkOpen();
        return new RealmResults<>(realm, type, new ArrayList<>(conditions), null, Sort.ASCENDING);
    }

    /** The first managed object that matches, or null. */
    public E findFirst() {
        List<E> rows = findAll().rows();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
