// Stand-in for the Realm object store (io.realm), which needs a native library these machines cannot load.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The objects of one configuration, kept per model class by primary key and saved, with the
 * schema version, to one JSON file after each transaction that changed them. One lock guards it
 * all: a transaction holds it from start to save, and every read takes it.
 */
final class RealmStore {

    /** One condition of a query: the field equals one of the values (or, negated, none of them). */
    static final class Condition {
        final Field field;
        final boolean negate;
        final Object[] values;

        Condition(Field field, boolean negate, Object[] values) {
            this.field = field;
            this.negate = negate;
            this.values = values;
        }

        boolean matches(RealmObject object) {
            Object stored = get(field, object);
            boolean any = false;
            for (Object value : values) {
                if (same(stored, value)) {
                    any = true;
                    break;
                }
            }
            return any != negate;
        }
    }

    /**
     * One stored class, named by its simple class name. It holds the file's rows until a model
     * class of that name is first used, then that class's managed objects by primary key.
     */
    static final class Table {
        final String name;
        final Set<String> fieldNames = new LinkedHashSet<>();
        List<JsonObject> rows = new ArrayList<>();
        Class<?> type;
        List<Field> fields;
        Field primaryKey;
        Map<Object, RealmObject> objects;

        Table(String name) {
            this.name = name;
        }
    }

    /** A table as it was when the running transaction first saw it. */
    private static final class Snapshot {
        final Map<Object, RealmObject> objects;
        final Map<RealmObject, JsonObject> rows = new IdentityHashMap<>();

        Snapshot(Map<Object, RealmObject> objects) {
            this.objects = new LinkedHashMap<>(objects);
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final RealmConfiguration configuration;
    private final ReentrantLock lock = new ReentrantLock();
    private final Map<String, Table> tables = new LinkedHashMap<>();
    private boolean loaded;
    /** Counts finished transactions, so live results know whether their last answer holds. */
    private long version;
    private volatile Thread writer;
    private final Map<Table, Snapshot> before = new IdentityHashMap<>();
    private final Set<RealmResults<?>> observed = Collections.newSetFromMap(new IdentityHashMap<>());

    RealmStore(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    /** Reads the file on first use, running the migration when it is at a lower schema version. */
    void open() {
        lock.lock();
        try {
            if (!loaded) {
                load();
                loaded = true;
            }
        } finally {
            lock.unlock();
        }
    }

    private void load() {
        tables.clear();
        File file = configuration.file;
        if (!file.exists()) {
            return;
        }
        JsonObject root;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            root = GSON.fromJson(reader, JsonObject.class);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        if (root == null) {
            throw new IllegalStateException("Empty store file " + file);
        }
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("tables").entrySet()) {
            Table table = new Table(entry.getKey());
            JsonObject stored = entry.getValue().getAsJsonObject();
            for (JsonElement field : stored.getAsJsonArray("fields")) {
                table.fieldNames.add(field.getAsString());
            }
            for (JsonElement row : stored.getAsJsonArray("rows")) {
                table.rows.add(row.getAsJsonObject());
            }
            tables.put(table.name, table);
        }
        long storedVersion = root.get("schemaVersion").getAsLong();
        long wantedVersion = configuration.schemaVersion;
        if (storedVersion > wantedVersion) {
            throw new IllegalArgumentException("Provided schema version " + wantedVersion
                    + " is less than last set version " + storedVersion + ".");
        }
        if (storedVersion < wantedVersion) {
            if (configuration.migration == null) {
                throw new IllegalStateException("Migration is required: " + file + " is at schema version "
                        + storedVersion + ", the configuration at " + wantedVersion + ", and no migration is set.");
            }
            configuration.migration.migrate(new DynamicRealm(new RealmSchema(tables)), storedVersion, wantedVersion);
            save();
        }
    }

    private void save() {
        JsonObject all = new JsonObject();
        for (Table table : tables.values()) {
            JsonArray fields = new JsonArray();
            for (String field : table.fieldNames) {
                fields.add(field);
            }
            JsonArray rows = new JsonArray();
            if (table.objects == null) {
                for (JsonObject row : table.rows) {
                    rows.add(row);
                }
            } else {
                for (RealmObject object : table.objects.values()) {
                    rows.add(row(table, object));
                }
            }
            JsonObject stored = new JsonObject();
            stored.add("fields", fields);
            stored.add("rows", rows);
            all.add(table.name, stored);
        }
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", configuration.schemaVersion);
        root.add("tables", all);

        File file = configuration.file;
        File temporary = new File(file.getPath() + ".tmp");
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temporary), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + temporary, e);
        }
        if (!temporary.renameTo(file)) {
            throw new IllegalStateException("Cannot replace " + file);
        }
    }

    // ---- transactions (begin takes the lock; commit or rollback releases it)

    void begin() {
        lock.lock();
        if (writer == Thread.currentThread()) {
            lock.unlock();
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        writer = Thread.currentThread();
        // Managed objects are plain instances, so their fields can be set outside a transaction
        // without error, unlike Realm, which throws IllegalStateException; such a change is
        // already in the rows taken here, so commit does not count it, no listener hears of it,
        // and it reaches the file only when a later commit saves for another change.
        for (Table table : tables.values()) {
            if (table.objects != null) {
                snapshot(table);
            }
        }
    }

    private void snapshot(Table table) {
        Snapshot snapshot = new Snapshot(table.objects);
        for (RealmObject object : table.objects.values()) {
            snapshot.rows.put(object, row(table, object));
        }
        before.put(table, snapshot);
    }

    /** Saves and notifies when something changed; a failure undoes the transaction and is thrown. */
    void commit() {
        Set<Class<?>> changed = new HashSet<>();
        try {
            for (Map.Entry<Table, Snapshot> entry : before.entrySet()) {
                Table table = entry.getKey();
                Snapshot snapshot = entry.getValue();
                boolean differs = snapshot.objects.size() != table.objects.size();
                for (Map.Entry<Object, RealmObject> stored : table.objects.entrySet()) {
                    RealmObject object = stored.getValue();
                    // The key is checked only here, and a change rolls the whole transaction back;
                    // Realm throws as soon as the primary key of a managed object is set.
                    if (!Objects.equals(stored.getKey(), key(table, object))) {
                        throw new IllegalStateException("Primary key field '" + table.primaryKey.getName()
                                + "' of " + table.name + " cannot be changed after the object was created.");
                    }
                    JsonObject was = snapshot.rows.get(object);
                    differs |= was == null || !was.equals(row(table, object));
                }
                if (differs) {
                    changed.add(table.type);
                }
            }
            if (!changed.isEmpty()) {
                save();
            }
        } catch (RuntimeException e) {
            rollback();
            throw e;
        }
        finish();
        if (!changed.isEmpty()) {
            notifyChanged(changed);
        }
    }

    /** Puts every object the transaction touched back as it was; objects it added become invalid. */
    void rollback() {
        for (Map.Entry<Table, Snapshot> entry : before.entrySet()) {
            Table table = entry.getKey();
            Snapshot snapshot = entry.getValue();
            for (RealmObject object : table.objects.values()) {
                if (!snapshot.rows.containsKey(object)) {
                    object.deleted = true;
                }
            }
            for (Map.Entry<RealmObject, JsonObject> row : snapshot.rows.entrySet()) {
                read(table, row.getValue(), row.getKey());
                row.getKey().deleted = false;
            }
            table.objects = new LinkedHashMap<>(snapshot.objects);
        }
        finish();
    }

    private void finish() {
        before.clear();
        writer = null;
        version++;
        lock.unlock();
    }

    private void requireWriter() {
        if (writer != Thread.currentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    // ---- writes (inside a transaction, so the lock is held)

    @SuppressWarnings("unchecked")
    <E extends RealmObject> E copyToRealm(E object) {
        requireWriter();
        Table table = table(object.getClass());
        if (table.primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + table.name);
        }
        if (object.store == this) {
            if (object.deleted) {
                throw new IllegalStateException("This object was deleted from the Realm.");
            }
            return object;
        }
        Object key = key(table, object);
        RealmObject managed = table.objects.get(key);
        if (managed == null) {
            managed = newInstance(table.type);
            managed.store = this;
            table.objects.put(key, managed);
        }
        copyFields(table, object, managed);
        return (E) managed;
    }

    void delete(RealmObject object) {
        requireWriter();
        if (object.deleted) {
            throw new IllegalStateException("This object was already deleted from the Realm.");
        }
        Table table = table(object.getClass());
        table.objects.remove(key(table, object));
        object.deleted = true;
    }

    // ---- reads

    @SuppressWarnings("unchecked")
    <E extends RealmObject> E copyFromRealm(E object) {
        if (object == null || object.store != this || object.deleted) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        lock.lock();
        try {
            Table table = table(object.getClass());
            RealmObject copy = newInstance(table.type);
            copyFields(table, object, copy);
            return (E) copy;
        } finally {
            lock.unlock();
        }
    }

    /** Makes sure the class can be stored (and its stored rows match it). */
    void checkModel(Class<?> type) {
        lock.lock();
        try {
            table(type);
        } finally {
            lock.unlock();
        }
    }

    Field field(Class<?> type, String name) {
        lock.lock();
        try {
            return field(table(type), name);
        } finally {
            lock.unlock();
        }
    }

    private static Field field(Table table, String name) {
        for (Field field : table.fields) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + table.name + "'.");
    }

    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> select(RealmResults<E> results, List<Condition> conditions, String sortField, Sort order) {
        lock.lock();
        try {
            if (writer == null && results.cachedAt == version) {
                return results.cached;
            }
            Table table = table(results.type);
            List<E> rows = new ArrayList<>();
            for (RealmObject object : table.objects.values()) {
                if (matches(conditions, object)) {
                    rows.add((E) object);
                }
            }
            if (sortField != null) {
                Field field = field(table, sortField);
                Comparator<E> byField = (a, b) -> compare(get(field, a), get(field, b));
                rows.sort(order == Sort.DESCENDING ? byField.reversed() : byField);
            }
            List<E> answer = Collections.unmodifiableList(rows);
            if (writer == null) {
                results.cached = answer;
                results.cachedAt = version;
            }
            return answer;
        } finally {
            lock.unlock();
        }
    }

    Number aggregate(Class<?> type, List<Condition> conditions, String fieldName, boolean sum) {
        lock.lock();
        try {
            Table table = table(type);
            Field field = field(table, fieldName);
            Class<?> t = field.getType();
            boolean whole = t == long.class || t == Long.class || t == int.class || t == Integer.class
                    || t == short.class || t == Short.class || t == byte.class || t == Byte.class;
            boolean decimal = t == double.class || t == Double.class || t == float.class || t == Float.class;
            if (!whole && !decimal) {
                throw new IllegalArgumentException("Field '" + fieldName + "' of " + table.name + " is not a number.");
            }
            long wholeTotal = 0;
            double decimalTotal = 0;
            Number best = null;
            for (RealmObject object : table.objects.values()) {
                Number value = (Number) get(field, object);
                if (value == null || !matches(conditions, object)) {
                    continue;
                }
                wholeTotal += value.longValue();
                decimalTotal += value.doubleValue();
                if (best == null || compare(value, best) > 0) {
                    best = value;
                }
            }
            if (sum) {
                return whole ? (Number) wholeTotal : (Number) decimalTotal;
            }
            if (best == null) {
                return null;
            }
            return whole ? (Number) best.longValue() : (Number) best.doubleValue();
        } finally {
            lock.unlock();
        }
    }

    private static boolean matches(List<Condition> conditions, RealmObject object) {
        for (Condition condition : conditions) {
            if (!condition.matches(object)) {
                return false;
            }
        }
        return true;
    }

    // ---- change listeners

    void observe(RealmResults<?> results, boolean listening) {
        synchronized (observed) {
            if (listening) {
                observed.add(results);
            } else {
                observed.remove(results);
            }
        }
    }

    /** A closed Realm's results stop listening. */
    void forget(Realm realm) {
        synchronized (observed) {
            observed.removeIf(results -> results.realm == realm);
        }
    }

    private void notifyChanged(Set<Class<?>> changed) {
        List<RealmResults<?>> due = new ArrayList<>();
        synchronized (observed) {
            for (RealmResults<?> results : observed) {
                if (changed.contains(results.type)) {
                    due.add(results);
                }
            }
        }
        if (due.isEmpty()) {
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        for (RealmResults<?> results : due) {
            main.post(results::notifyListeners);
        }
    }

    // ---- tables and reflection (lock held)

    private Table table(Class<?> type) {
        String name = type.getSimpleName();
        Table table = tables.get(name);
        boolean fresh = table == null;
        if (fresh) {
            table = new Table(name);
            tables.put(name, table);
        }
        if (table.type == type) {
            return table;
        }
        if (table.type != null) {
            throw new IllegalArgumentException("Two model classes are named " + name);
        }
        List<Field> fields = storedFields(type);
        Set<String> names = new LinkedHashSet<>();
        for (Field field : fields) {
            names.add(field.getName());
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                table.primaryKey = field;
            }
        }
        if (fresh) {
            table.fieldNames.addAll(names);
        } else if (!table.fieldNames.equals(names)) {
            throw new IllegalStateException("Migration is required: " + name + " is stored with fields "
                    + table.fieldNames + " but the class has " + names);
        }
        table.type = type;
        table.fields = fields;
        Map<Object, RealmObject> objects = new LinkedHashMap<>();
        for (JsonObject row : table.rows) {
            RealmObject object = newInstance(type);
            read(table, row, object);
            object.store = this;
            objects.put(key(table, object), object);
        }
        table.objects = objects;
        table.rows = null;
        if (writer != null) {
            snapshot(table);
        }
        return table;
    }

    private static List<Field> storedFields(Class<?> type) {
        if (!RealmObject.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException(type.getName() + " is not a RealmObject.");
        }
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || field.isAnnotationPresent(Ignore.class)) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /** Whole-number keys are compared as Long, so Integer 5 and Long 5 are one key. */
    private static Object key(Table table, RealmObject object) {
        if (table.primaryKey == null) {
            return object;
        }
        Object value = get(table.primaryKey, object);
        return isWhole(value) ? (Object) ((Number) value).longValue() : value;
    }

    private static RealmObject newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName() + " needs a no-argument constructor.", e);
        }
    }

    private static JsonObject row(Table table, RealmObject object) {
        JsonObject row = new JsonObject();
        for (Field field : table.fields) {
            row.add(field.getName(), GSON.toJsonTree(get(field, object), field.getGenericType()));
        }
        return row;
    }

    /** Fields the row lacks keep the value the constructor gave them. */
    private static void read(Table table, JsonObject row, RealmObject object) {
        for (Field field : table.fields) {
            JsonElement value = row.get(field.getName());
            if (value == null || (value.isJsonNull() && field.getType().isPrimitive())) {
                continue;
            }
            set(field, object, GSON.fromJson(value, field.getGenericType()));
        }
    }

    private static void copyFields(Table table, RealmObject from, RealmObject to) {
        for (Field field : table.fields) {
            Object value = get(field, from);
            if (value != null && !value.getClass().getName().startsWith("java.lang.")) {
                value = GSON.fromJson(GSON.toJsonTree(value, field.getGenericType()), field.getGenericType());
            }
            set(field, to, value);
        }
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isWhole(Object value) {
        return value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        return Objects.equals(a, b);
    }

    /** Nulls first; numbers by value; otherwise the natural order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            if (isWhole(a) && isWhole(b)) {
                return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            }
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }
}
