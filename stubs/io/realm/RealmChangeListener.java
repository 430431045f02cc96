// Stand-in for Realm's RealmChangeListener: told when a Realm, collection or object has changed.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
