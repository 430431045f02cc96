// Stand-in for Realm's RealmMigration: moves a Realm file from one schema version to the next.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
