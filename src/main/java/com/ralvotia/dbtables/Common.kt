/*
 * Realm-persisted tournament metadata, one record per tournamentId primary key, with
 * activeTimeStamp defaulting to 0.
 */
package com.ralvotia.dbtables

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Common : RealmObject() {

    @PrimaryKey
    var tournamentId: String? = null
    var organizer: String? = null
    var tournamentString: String? = null
    var activeTimeStamp: Long = 0
    var location: String? = null

}
