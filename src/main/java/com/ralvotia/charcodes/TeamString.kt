/*
 * Picks the name shown for one side of a scheduled match, taken either from the schedule row or
 * from the team table by id.
 */
package com.ralvotia.charcodes

import com.ralvotia.dbtables.RealmSchedule
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.RealmTable

import io.realm.RealmResults

class TeamString(private val realmSettings: RealmSettings, private val realmSchedule: RealmSchedule, private val realmTables: RealmResults<RealmTable>, private val isFirst: Boolean, private val isEliRound: Boolean) {
    fun getTeamString(): String {
        var team: String? = "Team"
        try {
            // singleEli and doubleEli with both ids set (neither is -1) look the name up by that
            // side's teamId.
            team = if ((realmSettings.tournament == "singleEli" || realmSettings.tournament == "doubleEli") && realmSchedule.team1id != -1 && realmSchedule.team2id != -1){
                if (isFirst)
                    realmTables.where().equalTo("teamId", realmSchedule.team1id).findFirst()!!.team
                else
                    realmTables.where().equalTo("teamId", realmSchedule.team2id).findFirst()!!.team
            } else {
                // Other elimination rounds outside league and multiSport use the stored name; for
                // example, doubleEli with team2id -1, isEliRound true and isFirst false returns
                // team2.
                if (isEliRound && realmSettings.tournament != "league" && realmSettings.tournament != "multiSport") {
                    if (isFirst) realmSchedule.team1
                    else realmSchedule.team2
                } else {
                    if (isFirst) realmTables.where().equalTo("teamId", realmSchedule.team1id).findFirst()!!.team
                    else realmTables.where().equalTo("teamId", realmSchedule.team2id).findFirst()!!.team
                }
            }

        } catch (e: Exception) {
        }
        // An exception, such as no matching table row, keeps the initial value, and a null name
        // also gives Team.
        return team ?: "Team"
    }
}
