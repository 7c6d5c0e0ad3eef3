// Stand-in for io.realm.RealmObject (Realm Java): deletes a stored object from the in-memory Realm.
package io.realm;

public abstract class RealmObject implements RealmModel {

    public static <E extends RealmModel> void deleteFromRealm(E object) {
        RealmStore.current().delete(object);
    }
}
