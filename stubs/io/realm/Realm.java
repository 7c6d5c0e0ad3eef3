// Stand-in for io.realm.Realm (Realm Java): an in-memory database. Queries return the stored instances,
// writes happen inside transactions (one writer at a time, across threads), RealmResults are live and
// their change listeners are called after each commit.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.IdentityHashMap;

public class Realm implements Closeable {

    private static final Object DEFAULT_MODULE = new Object();
    private static volatile boolean initialized;
    private static volatile RealmConfiguration defaultConfiguration;

    private final RealmStore store;
    private final RealmConfiguration configuration;
    private volatile boolean closed;

    Realm(RealmStore store, RealmConfiguration configuration) {
        this.store = store;
        this.configuration = configuration;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    // ---------------------------------------------------------------- setup

    public static synchronized void init(Context context) {
        // One store per data directory: a new app sandbox starts with an empty database.
        RealmStore.init(context.getApplicationContext() != null
                ? context.getApplicationContext().getFilesDir().getAbsolutePath()
                : context.getFilesDir().getAbsolutePath());
        initialized = true;
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
        RealmStore store = RealmStore.current();
        long stored = store.schemaVersion;
        long wanted = configuration.getSchemaVersion();
        // Migration runs here when the configuration is set, while Realm runs it when the file is
        // first opened, and a version below the stored one is simply taken here, where Realm
        // throws.
        if (stored >= 0 && stored < wanted && !store.isEmpty() && configuration.getMigration() != null) {
            DynamicRealm dynamicRealm = new DynamicRealm(store);
            store.begin();
            try {
                configuration.getMigration().migrate(dynamicRealm, stored, wanted);
                store.commit();
            } catch (RuntimeException e) {
                store.cancel();
                throw e;
            }
        }
        store.schemaVersion = wanted;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = defaultConfiguration;
        if (!initialized || configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        // A new instance on each call, unlike Realm, which hands out one reference-counted
        // instance per thread.
        return new Realm(RealmStore.current(), configuration);
    }

    public static Object getDefaultModule() {
        return DEFAULT_MODULE;
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    public void close() {
        if (closed) {
            return;
        }
        if (store.inTransaction()) {
            store.cancel();
        }
        closed = true;
        store.removeListenersOf(this);
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Only closing is checked here, while Realm also throws IllegalStateException when an instance
     * is used on a thread other than the one that opened it.
     */
    void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    RealmStore store() {
        return store;
    }

    // ---------------------------------------------------------------- transactions

    public void beginTransaction() {
        checkIfValid();
        store.begin();
    }

    public void commitTransaction() {
        checkIfValid();
        store.commit();
    }

    public void cancelTransaction() {
        checkIfValid();
        store.cancel();
    }

    public boolean isInTransaction() {
        return !closed && store.inTransaction();
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            if (e instanceof Error) {
                throw (Error) e;
            }
            throw new RuntimeException(e);
        }
    }

    // ---------------------------------------------------------------- reads and writes

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        checkIfValid();
        checkNotNull(object);
        return store.add(object);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkIfValid();
        checkNotNull(object);
        return store.addOrUpdate(object);
    }

    public <E extends RealmModel> E copyFromRealm(E object) {
        checkIfValid();
        checkNotNull(object);
        if (!store.isManaged(object)) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return RealmStore.detachedCopy(object, new IdentityHashMap<Object, Object>());
    }

    private static void checkNotNull(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
    }
}
