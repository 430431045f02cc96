// Stand-in for Realm's DynamicRealm: the Realm a migration is handed (the in-memory store never migrates).
package io.realm;

public final class DynamicRealm {
    private DynamicRealm() {
    }
}
