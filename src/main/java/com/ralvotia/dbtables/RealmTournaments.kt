/*
 * Stores one tournament as a Realm object keyed by tournamentId, with descriptive strings and
 * lists linking it to its settings, permissions and news objects.
 */
package com.ralvotia.dbtables

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class RealmTournaments : RealmObject() {
    @PrimaryKey @Required
    var tournamentId: String = "hasNoId"
    var timestamp: Long = 0
    var tournamentString : String? = null
    var organizer : String? = null
    var location : String? = null
    var ownerId: String? = null

    /**
     * Each list holds Realm relationships to other stored objects and starts empty.
     */
    var realmSettings: RealmList<RealmSettings> = RealmList()
    var realmPermissions: RealmList<RealmPermissions> = RealmList()
    var realmNews: RealmList<RealmNews> = RealmList()
}
