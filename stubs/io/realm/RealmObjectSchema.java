// Stand-in for io.realm.RealmObjectSchema (Realm Java): the schema of one stored class, as a migration
// changes it. The in-memory store keeps the model classes' own fields, so adding a field checks that the
// class has it, and transform() visits every stored object of the class.
package io.realm;

import java.util.HashSet;
import java.util.Set;

public class RealmObjectSchema {

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final RealmStore store;
    private final String className;
    private final Set<String> primaryKeys = new HashSet<>();

    RealmObjectSchema(RealmStore store, String className) {
        this.store = store;
        this.className = className;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        for (Object object : store.snapshotByName(className)) {
            RealmStore.field(object.getClass(), fieldName);
        }
        for (FieldAttribute attribute : attributes) {
            if (attribute == FieldAttribute.PRIMARY_KEY) {
                primaryKeys.add(fieldName);
            }
        }
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        if (!primaryKeys.add(fieldName)) {
            throw new IllegalStateException(className + " already has a primary key: " + fieldName);
        }
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (Object object : store.snapshotByName(className)) {
            function.apply(new DynamicRealmObject(object));
        }
        return this;
    }
}
