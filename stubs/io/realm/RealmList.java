// Stand-in for io.realm.RealmList (Realm Java): an unmanaged RealmList is a plain list.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {

    public RealmList() {
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
