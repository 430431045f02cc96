/*
 * Creates all rows for a multi-sport tournament in one list: numberOfTeams first-stage rows in
 * group 0, followed by teamsInFinals.first() second-stage rows in groups numbered from 1. Each row
 * gets the localized team word plus a number, and a per-game points list with one -1 entry for
 * each sport flagged for its round.
 */
package com.ralvotia.calcs.tableCalc

import android.content.Context

import com.ralvotia.R
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.RealmTable

import io.realm.RealmList

import java.util.UUID

import kotlin.math.floor

class CreateTableMultiSport {
    fun create(context: Context, settings: RealmSettings) : RealmList<RealmTable> {
        val numberOfTeams = settings.numberOfTeams

        val returnList = RealmList<RealmTable>()

        val firstRoundSize = settings.multiSportSettings.where().equalTo("isFirstRound", true).findAll().size
        val pointsFirstRound = RealmList<Int>()
        for (i in 0 until firstRoundSize) {
            pointsFirstRound.add(-1)
        }
        val secondRoundSize = settings.multiSportSettings.where().equalTo("isSecondRound", true).findAll().size
        val pointsSecondRound = RealmList<Int>()
        for (i in 0 until secondRoundSize) {
            pointsSecondRound.add(-1)
        }

        for (i in 0 until numberOfTeams) {
            val table = RealmTable()
            table.id = UUID.randomUUID().toString()
            table.sportId = settings.sportId
            table.whichGroup = 0
            table.groupPosition = i
            table.teamId = i
            table.team = context.getString(R.string.team) + " " + (i + 1)
            // Every first-stage row is given this same list object.
            table.pointsPerGame = pointsFirstRound
            returnList.add(table)
        }
        val qualificants = settings.teamsInFinals.first()!!

        val groupsPerRound = settings.numberOfGroups[1]!!

        for (i in 0 until qualificants) {
            // Here groupsPerRound counts rows per group: with 3, rows 0-2 go to group 1 and rows
            // 3-5 to group 2.
            val group = floor(i.toFloat() / groupsPerRound).toInt() + 1
            val table = RealmTable()
            table.id = UUID.randomUUID().toString()
            table.sportId = settings.sportId
            table.whichGroup = group
            table.groupPosition = i
            // teamId restarts at 0, so whichGroup tells the two stages apart.
            table.teamId = i
            table.team = context.getString(R.string.team) + " " + (i + 1)
            table.pointsPerGame = pointsSecondRound
            returnList.add(table)
        }

        return returnList
    }
}
