// Stand-in for Realm's RealmList: a list field of a model; once its owner is stored, what it holds is stored too.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

public class RealmList<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    final List<E> items = new ArrayList<>();
    // set when its owner is stored: the owner and its field that holds it
    RealmStore store;
    RealmObject owner;
    Field field;

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        items.addAll(Arrays.asList(objects));
    }

    private Object lock() {
        return store != null ? store : this;
    }

    List<E> snapshot() {
        synchronized (lock()) {
            return new ArrayList<>(items);
        }
    }

    // An object put into a stored list is stored (or updates the stored one with its primary key); one not
    // stored yet is stored as a copy, so the caller's object stays unmanaged and each add is a row of its own.
    @SuppressWarnings("unchecked")
    private E stored(E object) {
        if (store == null) return object;
        if (object instanceof RealmObject && !((RealmObject) object).isManaged()) {
            return (E) store.manage(RealmStore.copy(object, new IdentityHashMap<>(), true), true);
        }
        return (E) store.manage(object, true);
    }

    @Override
    public E get(int location) {
        synchronized (lock()) {
            return items.get(location);
        }
    }

    @Override
    public int size() {
        synchronized (lock()) {
            return items.size();
        }
    }

    @Override
    public E set(int location, E object) {
        synchronized (lock()) {
            return items.set(location, stored(object));
        }
    }

    @Override
    public void add(int location, E object) {
        synchronized (lock()) {
            items.add(location, stored(object));
        }
    }

    @Override
    public E remove(int location) {
        synchronized (lock()) {
            return items.remove(location);
        }
    }

    @Override
    public boolean remove(Object object) {
        synchronized (lock()) {
            return items.remove(object);
        }
    }

    @Override
    public void clear() {
        synchronized (lock()) {
            items.clear();
        }
    }

    // Iterates over the list as it is when it starts.
    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(snapshot()).iterator();
    }

    @Override
    public RealmQuery<E> where() {
        return new RealmQuery<>(store, store == null ? null : store.instance(), null, this::snapshot);
    }

    // Results that follow this list.
    @Override
    public RealmResults<E> sort(String[] fieldNames, Sort[] sortOrders) {
        return new RealmResults<>(store, store == null ? null : store.instance(), this::snapshot,
                RealmStore.order(fieldNames, sortOrders), false);
    }

    // Deletes every object it holds from the Realm; a list of values is emptied.
    @Override
    public boolean deleteAllFromRealm() {
        List<E> all = snapshot();
        if (store != null) store.delete(all);
        clear();
        return !all.isEmpty();
    }

    @Override
    public void deleteFromRealm(int location) {
        E object = get(location);
        if (object instanceof RealmObject && ((RealmObject) object).isManaged()) ((RealmObject) object).deleteFromRealm();
        else remove(location);
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmList<E>> listener) {
        RealmStore.listen(this, listener, true);
    }

    public void removeAllChangeListeners() {
        RealmStore.listen(this, null, false);
    }
}
