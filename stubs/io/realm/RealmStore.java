// Part of the in-memory stand-in for Realm Java (io.realm): the process-wide store behind every Realm instance.
// Not a Realm API class; package-private.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {

    private static volatile RealmStore current = new RealmStore(null);
    private static final Map<String, Field> FIELDS = new ConcurrentHashMap<>();

    /** Identifies the data directory the store belongs to (one store per app sandbox). */
    final String key;
    final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private List<Runnable> undo = new ArrayList<>();
    private long version;
    long schemaVersion = -1;

    private RealmStore(String key) {
        this.key = key;
    }

    static RealmStore current() {
        return current;
    }

    static synchronized void init(String key) {
        if (current.key == null || !current.key.equals(key)) {
            current = new RealmStore(key);
        }
    }

    // ---------------------------------------------------------------- transactions

    void begin() {
        writeLock.lock();
        synchronized (this) {
            undo = new ArrayList<>();
        }
    }

    void commit() {
        checkInTransaction();
        synchronized (this) {
            version++;
            undo = new ArrayList<>();
        }
        writeLock.unlock();
        notifyListeners();
    }

    void cancel() {
        checkInTransaction();
        synchronized (this) {
            for (int i = undo.size() - 1; i >= 0; i--) {
                undo.get(i).run();
            }
            undo = new ArrayList<>();
            version++;
        }
        writeLock.unlock();
    }

    boolean inTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    synchronized long version() {
        return version;
    }

    // ---------------------------------------------------------------- storage

    private List<Object> table(Class<?> cls) {
        List<Object> table = tables.get(cls);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(cls, table);
        }
        return table;
    }

    synchronized List<Object> snapshot(Class<?> cls) {
        return new ArrayList<>(table(cls));
    }

    synchronized List<Object> snapshotByName(String simpleName) {
        List<Object> all = new ArrayList<>();
        for (Map.Entry<Class<?>, List<Object>> entry : tables.entrySet()) {
            if (entry.getKey().getSimpleName().equals(simpleName)) {
                all.addAll(entry.getValue());
            }
        }
        return all;
    }

    synchronized boolean isEmpty() {
        for (List<Object> table : tables.values()) {
            if (!table.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    synchronized boolean isManaged(Object object) {
        if (object == null) {
            return false;
        }
        for (Object stored : table(object.getClass())) {
            if (stored == object) {
                return true;
            }
        }
        return false;
    }

    synchronized <E> E add(final E object) {
        checkInTransaction();
        if (isManaged(object)) {
            return object;
        }
        final List<Object> table = table(object.getClass());
        // Realm's copyToRealm hands back a managed copy; this stub stores and returns the caller's
        // own instance, so later field writes on that object change the stored data at once,
        // inside a transaction or not.
        table.add(object);
        version++;
        undo.add(new Runnable() {
            @Override
            public void run() {
                removeIdentity(table, object);
            }
        });
        return object;
    }

    /** Stores object, or copies its fields onto the stored object it equals. */
    synchronized <E> E addOrUpdate(E object) {
        checkInTransaction();
        for (Object stored : table(object.getClass())) {
            if (stored == object) {
                return object;
            }
        }
        // Realm's copyToRealmOrUpdate matches on the @PrimaryKey field and throws for a class
        // without one; this stub matches on equals(), so a class that keeps Object's identity
        // equals never gets a stored object updated.
        for (Object stored : table(object.getClass())) {
            if (stored.equals(object)) {
                copyFields(object, stored, new IdentityHashMap<Object, Object>(), false);
                version++;
                @SuppressWarnings("unchecked") E result = (E) stored;
                return result;
            }
        }
        return add(object);
    }

    synchronized void delete(final Object object) {
        checkInTransaction();
        final List<Object> table = table(object.getClass());
        final int index = indexOfIdentity(table, object);
        if (index < 0) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        table.remove(index);
        version++;
        undo.add(new Runnable() {
            @Override
            public void run() {
                table.add(Math.min(index, table.size()), object);
            }
        });
    }

    private static int indexOfIdentity(List<Object> table, Object object) {
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i) == object) {
                return i;
            }
        }
        return -1;
    }

    private static void removeIdentity(List<Object> table, Object object) {
        int index = indexOfIdentity(table, object);
        if (index >= 0) {
            table.remove(index);
        }
    }

    // ---------------------------------------------------------------- change listeners

    private static final class Listener {
        final Object owner;
        final Object target;
        final RealmChangeListener<Object> listener;
        final Handler handler;

        Listener(Object owner, Object target, RealmChangeListener<Object> listener, Handler handler) {
            this.owner = owner;
            this.target = target;
            this.listener = listener;
            this.handler = handler;
        }
    }

    @SuppressWarnings("unchecked")
    void addListener(Object owner, Object target, RealmChangeListener<?> listener) {
        Looper looper = Looper.myLooper();
        listeners.add(new Listener(owner, target, (RealmChangeListener<Object>) listener,
                looper != null ? new Handler(looper) : null));
    }

    void removeListener(Object target, RealmChangeListener<?> listener) {
        for (Listener l : listeners) {
            if (l.target == target && l.listener == listener) {
                listeners.remove(l);
            }
        }
    }

    void removeListeners(Object target) {
        for (Listener l : listeners) {
            if (l.target == target) {
                listeners.remove(l);
            }
        }
    }

    void removeListenersOf(Object owner) {
        for (Listener l : listeners) {
            if (l.owner == owner) {
                listeners.remove(l);
            }
        }
    }

    private void notifyListeners() {
        for (final Listener l : listeners) {
            Runnable call = new Runnable() {
                @Override
                public void run() {
                    if (listeners.contains(l)) {
                        l.listener.onChange(l.target);
                    }
                }
            };
            if (l.handler != null) {
                // Like Realm, a listener added on a looper thread is called from that looper,
                // after the writing code has returned.
                l.handler.post(call);
            } else {
                call.run();
            }
        }
    }

    // ---------------------------------------------------------------- reflection

    static Field field(Class<?> cls, String name) {
        String key = cls.getName() + "#" + name;
        Field found = FIELDS.get(key);
        if (found != null) {
            return found;
        }
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                FIELDS.put(key, f);
                return f;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + cls.getSimpleName());
    }

    static Object get(Object object, String name) {
        try {
            return field(object.getClass(), name).get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object object, String name, Object value) {
        try {
            field(object.getClass(), name).set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A detached copy: model objects and lists of them are copied too. */
    @SuppressWarnings("unchecked")
    static <E> E detachedCopy(E object, Map<Object, Object> copies) {
        if (object == null) {
            return null;
        }
        Object done = copies.get(object);
        if (done != null) {
            return (E) done;
        }
        E copy = (E) newInstance(object.getClass());
        copies.put(object, copy);
        copyFields(object, copy, copies, true);
        return copy;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void copyFields(Object from, Object to, Map<Object, Object> copies, boolean deep) {
        for (Class<?> c = from.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod)) {
                    continue;
                }
                f.setAccessible(true);
                try {
                    Object value = f.get(from);
                    if (deep && value instanceof RealmModel) {
                        value = detachedCopy(value, copies);
                    } else if (deep && value instanceof Collection) {
                        Collection list = value instanceof RealmList ? new RealmList() : new ArrayList();
                        for (Object item : (Collection) value) {
                            list.add(item instanceof RealmModel ? detachedCopy(item, copies) : item);
                        }
                        value = list;
                    }
                    f.set(to, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static Object newInstance(Class<?> cls) {
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(cls.getName() + " needs a constructor without arguments", e);
        }
    }
}
