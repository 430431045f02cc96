/*
 * Returns the tournaments list of the first RealmAbos record whose userId matches the current sync
 * user's identity.
 */
package com.ralvotia.querys

import com.ralvotia.dbtables.RealmAbos
import com.ralvotia.dbtables.RealmTournaments
import io.realm.Realm
import io.realm.RealmList
import io.realm.SyncUser

class RealmTournamentsQuery {

    private var realmTournaments: RealmList<RealmTournaments>? = RealmList()

    fun setUpRealm(realm: Realm): RealmList<RealmTournaments>? {

        val myAbos = realm.where(RealmAbos::class.java)?.equalTo("userId", SyncUser.current().identity)?.findAll()
        if ((myAbos?.size ?: 0) > 0) {
            val myAbo = myAbos?.first()

            realmTournaments = myAbo?.tournamentsRealmList

        } else {
            val realmQueryAbos = realm.where(RealmAbos::class.java)
            // When the synchronous query finds nothing, an async query starts, and its change
            // listener fills the field later. This call still returns the field's current value,
            // which is an empty list unless an earlier call set it.
            realmQueryAbos?.equalTo("userId", SyncUser.current().identity)?.findAllAsync()?.apply {

                addChangeListener { abos ->

                    if (abos.isLoaded && !abos.isEmpty()) {
                        val myAbo = abos.first()

                        realmTournaments = myAbo?.tournamentsRealmList
                    }
                }
            }
        }
        return realmTournaments
    }
}
