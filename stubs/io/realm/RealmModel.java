// Stand-in for Realm's RealmModel: the mark of a class Realm can store.
package io.realm;

public interface RealmModel {
}
