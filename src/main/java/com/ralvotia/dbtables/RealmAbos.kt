/*
 * Realm object storing one user's consent flags, consent timestamp and linked RealmTournaments
 * list, keyed by userId.
 */
package com.ralvotia.dbtables

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class RealmAbos : RealmObject {
    @PrimaryKey @Required
    var userId: String = "hasNoId"
    var userName: String = ""

    var termsAndConditions: Boolean = false  // actual user acceptance
    var privacyPolicy: Boolean = false  // actual user acceptance
    var timestampConsent: Long = 0
    var tournamentsRealmList = RealmList<RealmTournaments>()

    constructor()
}
