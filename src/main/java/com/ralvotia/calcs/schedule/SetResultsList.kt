/*
 * Rebuilds each game's results by deleting the stored entries from the Realm and then filling a
 * new list. The new list holds one empty result per configured set.
 */
package com.ralvotia.calcs.schedule

import com.ralvotia.dbtables.RealmGameResult
import com.ralvotia.dbtables.RealmSchedule
import com.ralvotia.dbtables.RealmSettings

import io.realm.RealmList
import io.realm.RealmResults

class SetResultsList(realmSchedules: RealmResults<RealmSchedule>, realmSettings: RealmSettings) {
    init {
        for (game in realmSchedules) {
            game.resultList.deleteAllFromRealm()
            game.resultList = RealmList()
            for (i in 0 until realmSettings.sets) {
                game.resultList.add(RealmGameResult(null, null))
            }
        }
    }
}
