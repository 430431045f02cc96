/*
 * Deletes a tournament's dependent data: its sports, their settings list, its permissions and its
 * news are removed in one transaction. The Common row with the same tournamentId is deleted
 * separately, once an asynchronous query returns it.
 */
package com.ralvotia.cruds

import com.ralvotia.dbtables.Common
import com.ralvotia.dbtables.RealmTournaments

import io.realm.Realm

import kotlin.io.use

class DeleteTournament(tournamentToDelete: RealmTournaments) {

    init {
        val realmSettings = tournamentToDelete.realmSettings
        Realm.getDefaultInstance().use { realm ->
            val commonRealmResults = realm.where(Common::class.java)
                .equalTo("tournamentId", tournamentToDelete.tournamentId).findAllAsync()
            // The listener removes itself before deleting, so the delete runs only once. It opens
            // a transaction only when none is already active, and any error is swallowed.
            commonRealmResults.addChangeListener { _ ->
                if (commonRealmResults.size > 0) {
                    commonRealmResults.removeAllChangeListeners()
                    try {
                        if (realm.isInTransaction) {
                            commonRealmResults.first()!!.deleteFromRealm()
                        } else {
                            realm.executeTransaction {
                                commonRealmResults.first()!!.deleteFromRealm()
                            }
                        }
                    } catch (e: Exception) {
                        // failures while deleting are ignored
                    }
                }
            }
            // DeleteSport changes Realm data, so it has to run inside this transaction.
            realm.executeTransaction {
                for (realmSetting in realmSettings) {
                    DeleteSport(realmSetting)
                }
                realmSettings.deleteAllFromRealm()
                tournamentToDelete.realmPermissions.deleteAllFromRealm()
                tournamentToDelete.realmNews.deleteAllFromRealm()
            }
        }
    }
}
