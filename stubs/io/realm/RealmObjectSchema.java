// Stand-in for the Realm object store (io.realm), which needs a native library these machines cannot load.
package io.realm;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** The stored fields of one class during a migration. */
public class RealmObjectSchema {

    private final RealmStore.Table table;

    RealmObjectSchema(RealmStore.Table table) {
        this.table = table;
    }

    public boolean hasField(String fieldName) {
        return table.fieldNames.contains(fieldName);
    }

    /** Every stored object gains the field with the type's default: false, 0, or null. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        if (hasField(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + table.name + "': " + fieldName);
        }
        // Any field type is accepted here, unlike Realm, which throws IllegalArgumentException for
        // a type it cannot store; the rows keep only the name.
        JsonElement initial;
        if (fieldType == boolean.class) {
            initial = new JsonPrimitive(false);
        } else if (fieldType.isPrimitive() && fieldType != char.class) {
            initial = new JsonPrimitive(0);
        } else {
            initial = JsonNull.INSTANCE;
        }
        table.fieldNames.add(fieldName);
        for (JsonObject row : table.rows) {
            row.add(fieldName, initial);
        }
        return this;
    }
}
