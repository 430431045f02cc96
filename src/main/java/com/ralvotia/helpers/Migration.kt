/*
 * Realm migration that makes no schema changes for any version step; all instances are equal to
 * each other and share one fixed hash code.
 */
package com.ralvotia.helpers

import io.realm.DynamicRealm
import io.realm.RealmMigration

class Migration : RealmMigration {

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        //no action
    }

    override fun hashCode(): Int {
        return 1
    }

    override fun equals(other: Any?): Boolean {
        return other is Migration
    }

}
