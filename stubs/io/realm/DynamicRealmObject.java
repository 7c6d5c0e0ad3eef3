// Stand-in for io.realm.DynamicRealmObject (Realm Java): field access by name on a stored object.
package io.realm;

public class DynamicRealmObject {

    private final Object object;

    DynamicRealmObject(Object object) {
        this.object = object;
    }

    public void setInt(String fieldName, long value) {
        Class<?> type = RealmStore.field(object.getClass(), fieldName).getType();
        Object boxed;
        if (type == long.class || type == Long.class) {
            boxed = value;
        } else if (type == short.class || type == Short.class) {
            boxed = (short) value;
        } else if (type == byte.class || type == Byte.class) {
            boxed = (byte) value;
        } else {
            // Other field types are given an int here, where Realm throws
            // IllegalArgumentException.
            boxed = (int) value;
        }
        RealmStore.set(object, fieldName, boxed);
    }
}
