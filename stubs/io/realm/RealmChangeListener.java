// Stand-in for io.realm.RealmChangeListener (Realm Java): called after a committed write changed the data.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T element);
}
