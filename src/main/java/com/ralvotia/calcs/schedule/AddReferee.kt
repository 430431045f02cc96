/*
 * Picks a referee for every scheduled game. When team referees are on, it scores each candidate
 * team for first and second round games and takes the best one under the RefereeCompare ordering.
 * All other games get the fixed referee text from the settings. The duty count map lives for the
 * whole loop, so each pick affects the scores for later games.
 */
package com.ralvotia.calcs.schedule

import com.ralvotia.dbtables.RealmSchedule
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.RefereeCompare

import io.realm.RealmResults

import java.util.Collections

class AddReferee (realmSchedules: RealmResults<RealmSchedule>, realmSettings: RealmSettings) {

    init {
        // Every team in realmTables starts at zero, and the !! reads below assume each candidate
        // team was seeded here.
        val dutyTimes = mutableMapOf<Int, Int>() // Teamid, # duty times
        for (table in realmSettings.realmTables) {
            dutyTimes[table.teamId] = 0
        }
        val refCompares = mutableListOf<RefereeCompare>()
        for ( game in realmSchedules ) {
            // The first round list is the default. Only "second" switches lists, and other rounds
            // never use the list.
            var refereeList = RealmSettings.getTableList(realmSettings,"first","teamId")
            if (game.round == "second") {
                refereeList = RealmSettings.getTableList(realmSettings,"second","teamId")
            }
            if (realmSettings.isTeamReferees && (game.round == "first" || game.round == "second")) {
                refCompares.clear()
                for ( ref in refereeList ) {
                    val refCompare = RefereeCompare()
                    refCompare.teamId = ref.teamId
                    // A team counts as busy if it plays as team1 or team2 at the same dateTime,
                    // which includes the game being refereed.
                    val result1 = realmSchedules.where().equalTo("dateTime", game.dateTime).and()
                            .equalTo("team1id", ref.teamId).findAll()
                    var hasGame = result1.isNotEmpty()
                    val result2 = realmSchedules.where().equalTo("dateTime", game.dateTime).and()
                            .equalTo("team2id", ref.teamId).findAll()
                    if (!hasGame) hasGame = (result2.isNotEmpty())
                    if (hasGame) refCompare.hasGame = 1
                    if (game.tab == ref.whichGroup) refCompare.isSameGroup = 1
                    refCompare.dutyTimes = dutyTimes[ref.teamId]!!
                    refCompares.add(refCompare)
                }
                Collections.sort(refCompares, RefereeCompare())
                // realmTables is indexed by teamId, so the winning teamId must be a valid position
                // in it.
                game.referee = realmSettings.realmTables[refCompares[0].teamId]!!.team
                dutyTimes[refCompares[0].teamId] = dutyTimes[refCompares[0].teamId]!! + 1
            } else {
                game.referee = realmSettings.refereeString
            }
        }
    }

}
