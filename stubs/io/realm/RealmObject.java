// Stand-in for Realm's RealmObject: the base of the app's stored classes; a stored object is the one the app holds.
package io.realm;

import java.util.Collections;

public abstract class RealmObject implements RealmModel {

    // transient: not one of the model's fields
    transient RealmStore store;
    transient boolean deleted;
    // from findFirstAsync: the first listener added is told once
    transient boolean asyncPending;

    public final boolean isManaged() {
        return store != null;
    }

    public final boolean isValid() {
        return store == null || !deleted;
    }

    public final boolean isLoaded() {
        return true;
    }

    public final void deleteFromRealm() {
        if (store == null) throw new IllegalStateException("Object malformed: missing object in Realm.");
        store.delete(Collections.singletonList(this));
    }

    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        if (store == null) return;
        Object registration = store.register(this, listener, store.instance());
        if (asyncPending) {
            asyncPending = false;
            store.postInitial(registration);
        }
    }

    public final void removeAllChangeListeners() {
        if (store != null) store.unregister(this, null);
    }
}
