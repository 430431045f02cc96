// Stand-in for Realm: an instance, one per thread and configuration, over the configuration's in-memory store.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    private static volatile RealmConfiguration defaultConfiguration;

    final RealmStore store;
    final Thread thread = Thread.currentThread();
    // opens on its thread not yet closed
    int count;
    private boolean inTransaction;

    Realm(RealmStore store) {
        this.store = store;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public abstract static class Callback {
        public abstract void onSuccess(Realm realm);

        public void onError(Throwable exception) {
        }
    }

    /**
     * Realm's init loads the library and sets a default configuration, but this does nothing, so
     * getDefaultInstance needs setDefaultConfiguration first.
     */
    public static void init(Context context) {
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        // With no default configuration this throws NullPointerException, where Realm throws
        // IllegalStateException.
        return defaultConfiguration.store.open();
    }

    public static int getGlobalInstanceCount(RealmConfiguration configuration) {
        return configuration.store.instanceCount();
    }

    // Opens the instance now and hands it over from the thread's Looper.
    public static void getInstanceAsync(RealmConfiguration configuration, Callback callback) {
        Realm realm = configuration.store.open();
        new Handler(Looper.myLooper()).post(() -> callback.onSuccess(realm));
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, this, clazz, () -> store.all(clazz));
    }

    // Writes are one at a time: the block runs holding the store; listeners are told after the commit.
    public void executeTransaction(Transaction transaction) {
        if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction.");
        synchronized (store) {
            inTransaction = true;
            // Realm cancels a block that throws; nothing is cancelled here, the exception passes
            // out and committed() is skipped.
            try {
                transaction.execute(this);
            } finally {
                inTransaction = false;
            }
            store.committed();
        }
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealm(E object) {
        return (E) store.manage(object, false);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return (E) store.manage(object, true);
    }

    public void insertOrUpdate(RealmModel object) {
        store.manage(object, true);
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        synchronized (store) {
            for (RealmModel object : objects) store.manage(object, true);
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E object) {
        synchronized (store) {
            return (E) RealmStore.copy(object, new IdentityHashMap<>());
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        synchronized (store) {
            Map<Object, Object> copies = new IdentityHashMap<>();
            List<E> list = new ArrayList<>();
            for (E object : objects) list.add((E) RealmStore.copy(object, copies));
            return list;
        }
    }

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        store.register(this, listener, this);
    }

    // Only the Realm's own listeners, not those of its results and objects.
    public void removeAllChangeListeners() {
        store.unregister(this, null);
    }

    @Override
    public void close() {
        store.close(this);
    }
}
