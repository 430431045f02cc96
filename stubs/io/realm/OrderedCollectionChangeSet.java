// Stand-in for Realm's OrderedCollectionChangeSet: the change a collection listener is told of.
package io.realm;

public interface OrderedCollectionChangeSet {
    // true once the query behind the collection has run in full
    boolean isCompleteResult();
}
