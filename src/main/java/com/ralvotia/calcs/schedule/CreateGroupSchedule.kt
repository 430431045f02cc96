/*
 * Builds the games for one round, group by group. It chooses the team and group counts from the
 * round and the tournament type. Each group's local team numbers are shifted by
 * groupOrderAscending to get team ids. Later rounds offset their group numbers past the first
 * round groups.
 */
package com.ralvotia.calcs.schedule

import calcs.CharForNumber

import com.ralvotia.calcs.SelectGroupGames
import com.ralvotia.calcs.TeamsPerGroup
import com.ralvotia.dbtables.RealmSchedule
import com.ralvotia.dbtables.RealmSettings

import io.realm.RealmList

import java.util.UUID

class CreateGroupSchedule {

    /**
     * This counter is not reset between calls, so calling again on the same instance continues the
     * sortOrder numbering from the previous round.
     */
    private var sortOrderCounter = 0

    fun createGroupSchedule (settings: RealmSettings,
                             whichRound: String): RealmList<RealmSchedule>{
        val tournament = settings.tournament
        var nOfTeams: Int
        var nOfGroups: Int
        // With 4 first round groups, second round group 0 becomes groupNumber 4 for its letter and
        // tab.
        var groupNumberCorrection = 0
        when {
            whichRound == "first" -> {
                nOfTeams = settings.numberOfTeams
                nOfGroups = settings.numberOfGroups.first()!!
            }
            tournament == "withInter" -> {
                nOfTeams = settings.teamsInIntermediate
                nOfGroups = settings.numberOfGroups[1]!!
                groupNumberCorrection = settings.numberOfGroups.first()!!
            }
            tournament == "withGroupFinals" -> {
                // Each group finals round takes one team per slot, for example 4 groups × 2 = 8
                // teams.
                nOfTeams = settings.numberOfGroups.first()!! * settings.numberOfGroups[1]!!
                nOfGroups = settings.numberOfGroups[1]!!
                groupNumberCorrection = settings.numberOfGroups.first()!!
            }
            else -> {
                nOfTeams = settings.numberOfTeams
                nOfGroups = settings.numberOfGroups.first()!!
            }
        }
        val teamsPerGroup = TeamsPerGroup().teamsPerGroup(nOfTeams, nOfGroups)
        val groupOrderAscending = TeamsPerGroup().teamsPerGroupAscending(nOfTeams, nOfGroups)
        val realmSchedule = RealmList<RealmSchedule>()
        val isLeague = settings.tournament == "league"
        // This uses the total team count for every round, so with 9 teams the value is 4.
        val gamesPerPage = kotlin.math.floor(settings.numberOfTeams / 2.0).toInt()
        var page = 0
        for (group in 0 until nOfGroups) {
            val groupNumber = group + groupNumberCorrection
            val groupName = CharForNumber(groupNumber).character
            val gameSelection = SelectGroupGames().select(teamsPerGroup[group],settings.isSecondLeg)
            for (i in 0 until gameSelection[0].size) {
                // With 4 games per page, games 0–3 stay on the current page and game 4 moves to
                // the next. The page counter carries on across groups.
                if (i % gamesPerPage == 0 && i != 0) page++
                val game = RealmSchedule()
                game.id = UUID.randomUUID().toString()
                game.sortOrder = sortOrderCounter
                // Local position 1 maps to groupOrderAscending[group]; for example, if that value
                // is 5, position 3 becomes team 7.
                val constTeam1ID = gameSelection[0][i]!! + groupOrderAscending[group] - 1
                val constTeam2ID = gameSelection[1][i]!! + groupOrderAscending[group] - 1
                game.sportId = settings.sportId
                if (isLeague)    game.tab = page
                else    game.tab = groupNumber
                game.team1id = constTeam1ID
                game.team2id = constTeam2ID
                // Game labels combine the group letter and a number starting at 1.
                game.gameIdString = groupName + (i+1)
                game.resultList = RealmList()
                game.round = whichRound
                realmSchedule.add(game)
                sortOrderCounter++
            }
        }
        return realmSchedule
    }
}
