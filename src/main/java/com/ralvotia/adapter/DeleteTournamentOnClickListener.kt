/*
 * Deletes a whole tournament when the delete dialog is confirmed. It queues an asynchronous lookup
 * of the tournament's Common row whose listener deletes the first match once results arrive. In a
 * transaction it then passes each settings entry to the adapter and removes the settings,
 * permissions, news and the tournament itself.
 */
package com.ralvotia.adapter

import android.content.DialogInterface
import com.ralvotia.dbtables.Common
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults

internal class DeleteTournamentOnClickListener(
        private val adapter: ExpandableListAdapter,
        private val groupPosition: Int
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Captured before any transaction, because the tournament object is deleted below and
        // can't be read afterwards.
        val realmTournament = adapter.realmTournaments!![groupPosition]
        val settings = realmTournament!!.realmSettings
        Realm.getDefaultInstance().use { realm ->
            val commonRealmResultsAsync = realm.where(Common::class.java)
                    .equalTo("tournamentId", realmTournament.tournamentId)
                    .findAllAsync()
            commonRealmResultsAsync.addChangeListener(
                    RealmChangeListener<RealmResults<Common>> {
                        // Empty results, such as an unfinished async load, are ignored. The
                        // listener stays registered until a non-empty result arrives.
                        if (commonRealmResultsAsync.size > 0) {
                            commonRealmResultsAsync.removeAllChangeListeners()
                            try {
                                // Uses the running transaction when there is one, since starting a
                                // nested one throws.
                                if (realm.isInTransaction) {
                                    commonRealmResultsAsync.first()!!.deleteFromRealm()
                                } else {
                                    realm.executeTransaction { commonRealmResultsAsync.first()!!.deleteFromRealm() }
                                }
                            } catch (e: Exception) {
                                commonRealmResultsAsync.first()!!.deleteFromRealm()
                            }
                        }
                    }
            )

            // The child lists are cleared before their parent tournament, which is deleted last
            // while its list fields are still readable.
            realm.executeTransaction {
                for (mRealmSettings in settings) {
                    adapter.deleteSettings(mRealmSettings)
                }
                settings.deleteAllFromRealm()
                realmTournament.realmPermissions.deleteAllFromRealm()
                realmTournament.realmNews.deleteAllFromRealm()
                realmTournament.deleteFromRealm()
            }
        }
    }
}
