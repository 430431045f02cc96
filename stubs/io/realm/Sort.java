// Stand-in for Realm's Sort: the order of a sorted Realm collection.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
