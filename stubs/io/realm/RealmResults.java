// Stand-in for io.realm.RealmResults (Realm Java): the live result of a query. Its content follows the
// stored data, and its change listeners are called after each committed write.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmModel> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final RealmQuery<E> query;
    private final String sortField;
    private List<E> cache = new ArrayList<>();
    private long cacheVersion = -1;

    RealmResults(RealmQuery<E> query, String sortField) {
        this.query = query;
        this.sortField = sortField;
        refresh();
    }

    private synchronized List<E> refresh() {
        Realm realm = query.realm();
        if (!realm.isClosed()) {
            long version = realm.store().version();
            if (version != cacheVersion) {
                cache = query.evaluate(sortField);
                cacheVersion = version;
            }
        }
        return cache;
    }

    @Override
    public E get(int location) {
        query.realm().checkIfValid();
        return refresh().get(location);
    }

    @Override
    public int size() {
        if (!isValid()) {
            return 0;
        }
        return refresh().size();
    }

    @Override
    public boolean isValid() {
        return !query.realm().isClosed();
    }

    public boolean deleteAllFromRealm() {
        query.realm().checkIfValid();
        List<E> current = new ArrayList<>(refresh());
        for (E object : current) {
            RealmObject.deleteFromRealm(object);
        }
        return !current.isEmpty();
    }

    /**
     * Realm throws IllegalStateException when a listener is added on a thread without a Looper;
     * this stub accepts it, and the store then calls it inside commit() on the committing thread.
     */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        query.realm().checkIfValid();
        query.realm().store().addListener(query.realm(), this, listener);
    }

    /**
     * Realm throws on a null listener or a closed Realm; this stub checks neither.
     */
    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        query.realm().store().removeListener(this, listener);
    }

    public void removeAllChangeListeners() {
        query.realm().store().removeListeners(this);
    }
}
