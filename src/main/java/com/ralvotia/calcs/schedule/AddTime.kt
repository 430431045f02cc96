/*
 * Writes a start time and a place into each game in the order given by CreateTime. Slot i goes to
 * game i, and extra slots past the last game are ignored.
 */
package com.ralvotia.calcs.schedule

import com.ralvotia.calcs.CreateTime
import com.ralvotia.dbtables.RealmSchedule
import com.ralvotia.dbtables.RealmSettings

import io.realm.RealmResults

class AddTime(realmSchedules: RealmResults<RealmSchedule>, realmSettings: RealmSettings,
              finalsOnly: Boolean ) {
    init {
            if (realmSettings.tournament == "multiSport") {
                // Time and field name for each game come from the multiSport time order
                val timeOrder = CreateTime(realmSettings).multiSportTimeOrder()
                val firstRoundList = realmSettings.multiSportSettings.where()
                        .equalTo("isFirstRound", true).findAll()
                val secondRoundList = realmSettings.multiSportSettings.where()
                        .equalTo("isSecondRound", true).findAll()
                for (i in timeOrder.indices) {
                    if (realmSchedules.size > i) {
                        realmSchedules[i]!!.dateTime = timeOrder[i].time
                        val group = timeOrder[i].group
                        // Group numbers count the first round fields first and then the second
                        // round ones. For example, with 3 first round entries, group 4 reads
                        // secondRoundList[1].
                        val field = if (group < firstRoundList.size) {
                            firstRoundList[group]!!.fieldName
                        } else {
                            secondRoundList[group - firstRoundList.size]!!.fieldName
                        }
                        realmSchedules[i]!!.location = field
                    }
                }
            } else { // else single sport
                val timeOrder = CreateTime(realmSettings).getTimeOrder()
                val courts = realmSettings.courts
                for (i in timeOrder.indices) {
                    if (realmSchedules.size > i) {
                        // Skipped slots keep their index, so game i still pairs with slot i, and
                        // non-final games keep their old time and place.
                        if (finalsOnly && !timeOrder[i].isFinal) continue
                        val game = realmSchedules[i]!!
                        game.dateTime = timeOrder[i].time
                        // Field numbers start at 1, so field 1 maps to courts[0].
                        game.location = courts[timeOrder[i].field - 1]
                    }
                }
            }
    }
}
