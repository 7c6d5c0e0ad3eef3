// Stand-in for io.realm.RealmQuery (Realm Java): filters the stored objects of one class by field values.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmQuery<E extends RealmModel> {

    interface Condition {
        boolean matches(Object object);
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Condition> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    // ---------------------------------------------------------------- conditions

    private RealmQuery<E> equal(final String fieldName, final Object value) {
        RealmStore.field(clazz, fieldName);
        conditions.add(new Condition() {
            @Override
            public boolean matches(Object object) {
                return same(RealmStore.get(object, fieldName), value);
            }
        });
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return equal(fieldName, value);
    }

    private RealmQuery<E> less(final String fieldName, final double value) {
        RealmStore.field(clazz, fieldName);
        conditions.add(new Condition() {
            @Override
            public boolean matches(Object object) {
                Object stored = RealmStore.get(object, fieldName);
                return stored instanceof Number && ((Number) stored).doubleValue() < value;
            }
        });
        return this;
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return less(fieldName, value);
    }

    private static boolean same(Object stored, Object value) {
        if (stored == null || value == null) {
            return stored == value;
        }
        if (stored instanceof Number && value instanceof Number) {
            // Numbers compare as doubles here, so two long values above 2^53 can count as equal,
            // while Realm compares integer fields exactly.
            return ((Number) stored).doubleValue() == ((Number) value).doubleValue();
        }
        return stored.equals(value);
    }

    // ---------------------------------------------------------------- results

    List<E> evaluate(String sortField) {
        realm.checkIfValid();
        List<E> matches = new ArrayList<>();
        for (Object object : realm.store().snapshot(clazz)) {
            boolean ok = true;
            for (Condition condition : conditions) {
                if (!condition.matches(object)) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                matches.add(clazz.cast(object));
            }
        }
        if (sortField != null) {
            Collections.sort(matches, new Comparator<E>() {
                @SuppressWarnings({"unchecked", "rawtypes"})
                @Override
                public int compare(E a, E b) {
                    Comparable x = (Comparable) RealmStore.get(a, sortField);
                    Comparable y = (Comparable) RealmStore.get(b, sortField);
                    if (x == null || y == null) {
                        return x == null ? (y == null ? 0 : -1) : 1;
                    }
                    return x.compareTo(y);
                }
            });
        }
        return matches;
    }

    Realm realm() {
        return realm;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null);
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        RealmStore.field(clazz, fieldName);
        return new RealmResults<>(this, fieldName);
    }

    public E findFirst() {
        List<E> matches = evaluate(null);
        return matches.isEmpty() ? null : matches.get(0);
    }

    public Number max(String fieldName) {
        RealmStore.field(clazz, fieldName);
        Number max = null;
        for (E object : evaluate(null)) {
            Object value = RealmStore.get(object, fieldName);
            // Non-numeric values are skipped here, while Realm throws IllegalArgumentException
            // when max is asked of a non-numeric field.
            if (value instanceof Number && (max == null || ((Number) value).doubleValue() > max.doubleValue())) {
                max = (Number) value;
            }
        }
        return max;
    }
}
