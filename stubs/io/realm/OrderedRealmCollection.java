// Stand-in for Realm's OrderedRealmCollection: what RealmResults and RealmList have in common.
package io.realm;

import java.util.List;

/**
 * Declares fewer members than Realm's interface: no last, createSnapshot, deleteFirstFromRealm or
 * deleteLastFromRealm.
 */
public interface OrderedRealmCollection<E> extends List<E> {

    RealmQuery<E> where();

    RealmResults<E> sort(String[] fieldNames, Sort[] sortOrders);

    default RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    default RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    default RealmResults<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return sort(new String[]{fieldName1, fieldName2}, new Sort[]{sortOrder1, sortOrder2});
    }

    default E first() {
        List<E> items = this;
        if (items.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return items.get(0);
    }

    // null when empty
    default Number max(String fieldName) {
        return RealmStore.extreme(this, fieldName, 1);
    }

    default Number min(String fieldName) {
        return RealmStore.extreme(this, fieldName, -1);
    }

    boolean deleteAllFromRealm();

    void deleteFromRealm(int location);
}
