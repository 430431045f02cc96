// Stand-in for Realm's RealmResults: live results; reading them runs their query again over the current data.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    // null for results of a list that is not stored
    final RealmStore store;
    final Realm realm;
    private final Supplier<List<E>> source;
    private final Comparator<Object> order;
    // from findAllAsync: the first listener added is told once
    private boolean asyncPending;

    RealmResults(RealmStore store, Realm realm, Supplier<List<E>> source, Comparator<Object> order, boolean async) {
        this.store = store;
        this.realm = realm;
        this.source = source;
        this.order = order;
        this.asyncPending = async;
    }

    // A later sort orders first; the earlier order breaks its ties.
    List<E> snapshot() {
        synchronized (store != null ? store : this) {
            List<E> items = new ArrayList<>(source.get());
            if (order != null) items.sort(order);
            return items;
        }
    }

    @Override
    public E get(int location) {
        return snapshot().get(location);
    }

    @Override
    public int size() {
        return snapshot().size();
    }

    // Iterates over the results as they are when it starts.
    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(snapshot()).iterator();
    }

    @Override
    public RealmQuery<E> where() {
        return new RealmQuery<>(store, realm, null, this::snapshot);
    }

    @Override
    public RealmResults<E> sort(String[] fieldNames, Sort[] sortOrders) {
        return new RealmResults<>(store, realm, this::snapshot, RealmStore.order(fieldNames, sortOrders), false);
    }

    @Override
    public boolean deleteAllFromRealm() {
        List<E> items = snapshot();
        if (store != null) store.delete(items);
        return !items.isEmpty();
    }

    @Override
    public void deleteFromRealm(int location) {
        ((RealmObject) get(location)).deleteFromRealm();
    }

    public boolean isLoaded() {
        return true;
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listen(listener);
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        listen(listener);
    }

    private void listen(Object listener) {
        if (store == null) return;
        Object registration = store.register(this, listener, realm);
        if (asyncPending) {
            asyncPending = false;
            store.postInitial(registration);
        }
    }

    public void removeAllChangeListeners() {
        RealmStore.listen(this, null, false);
    }
}
