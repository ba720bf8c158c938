// Stand-in for Realm (io.realm), whose native library is Android-only. A Realm is one open instance
// of an in-memory store (RealmStore), one store per file name in the directory that init gave. The
// store keeps its own copies of the objects written to it; the objects queries return are those
// stored rows, so they stay readable after the Realm closes.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {
    private static File directory;

    final RealmStore store;
    private final RealmConfiguration configuration;
    private boolean closed;
    private boolean inTransaction;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.open(configuration);
    }

    /** Later configurations name their stores in the context's files directory. */
    public static synchronized void init(Context context) {
        directory = context.getFilesDir();
    }

    static synchronized File directory() {
        if (directory == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return directory;
    }

    /**
     * Every call opens a new instance, unlike Realm, which gives each thread one cached,
     * reference-counted instance per configuration.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(configuration);
    }

    /** A store in memory has no free space to reclaim; it succeeds at once. */
    public static boolean compactRealm(RealmConfiguration configuration) {
        return true;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        configuration.checkSchema(clazz);
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Runs the transaction holding the store's write lock; its writes are seen at once. A
     * transaction that throws keeps the writes it made before it threw.
     */
    public void executeTransaction(Transaction transaction) {
        // No thread check here, unlike Realm, which throws when an instance is used off its
        // thread.
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        store.lock.lock();
        inTransaction = true;
        try {
            transaction.execute(this);
        } finally {
            inTransaction = false;
            store.lock.unlock();
        }
    }

    /**
     * Stores a copy of the object and of the models its lists link (each a row of its own class),
     * replacing the row with the same primary key.
     */
    public void insertOrUpdate(RealmModel object) {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
        store.insert(object, configuration, new IdentityHashMap<>());
    }

    /** Deletes every object of the Realm, in a write transaction. */
    public void deleteAll() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
        store.clear();
    }

    /** A detached deep copy of a stored row; its @LinkingObjects fields stay unset. */
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        checkOpen();
        return store.copy(realmObject, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        checkOpen();
        Map<Object, Object> copies = new IdentityHashMap<>();
        List<E> list = new ArrayList<>();
        for (E object : realmObjects) {
            list.add(store.copy(object, copies));
        }
        return list;
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
