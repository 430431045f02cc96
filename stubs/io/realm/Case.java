// Stand-in for Realm's Case: whether a Realm string condition minds upper and lower case.
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
