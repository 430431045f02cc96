/*
 * Builds the first-stage table. TeamsPerGroup splits numberOfTeams over numberOfGroups[0]. Teams
 * are then dealt into groups in teamId order, each with its position inside its group, and named
 * from the sport text followed by a 1-based number.
 */
package com.ralvotia.calcs.tableCalc

import android.util.Log

import com.ralvotia.calcs.TeamsPerGroup
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.RealmTable

import io.realm.RealmList

import java.util.UUID

class CreateTableQualifications {


    fun create(settings: RealmSettings): RealmList<RealmTable> {

        val sport = settings.sport
        val teams = settings.numberOfTeams
        val groups = settings.numberOfGroups[0]!!

        val teamsPerGroup = TeamsPerGroup().teamsPerGroup(
            numberOfTeams = teams,
            numberOfGroups = groups
        )

        val whichGroup = IntArray(teams)

        val groupPosition = IntArray(teams)

        var team = 0

        // Fills the groups one after another, so sizes 3 and 2 give whichGroup 0,0,0,1,1 and
        // groupPosition 0,1,2,0,1.
        for (i in 0 until groups) {
            for (j in 0 until teamsPerGroup[i]) {
                whichGroup[team] = i

                groupPosition[team] = j
                team++
            }
        }
        val returnList = RealmList<RealmTable>()

        for (i in 0 until teams) {
            try {
                val item = RealmTable()
                item.id = UUID.randomUUID().toString()
                item.sportId = settings.sportId
                item.whichGroup = whichGroup[i]
                item.groupPosition = groupPosition[i]
                item.teamId = i
                // The number follows the sport text with no space between them.
                item.team = sport + (i + 1).toString()
                returnList.add(item)
            } catch (e: Exception) {
                // On an exception, the rows built so far are returned after logging.
                Log.d("Create Table", "Exception: $e")
                return returnList
            }
        }
        return returnList
    }
}
