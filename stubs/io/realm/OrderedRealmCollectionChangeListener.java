// Stand-in for Realm's OrderedRealmCollectionChangeListener: told when a Realm collection has changed.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
