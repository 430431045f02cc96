/*
 * Appends the games of a double-elimination bracket to realmSettings.realmSchedules when the
 * object is constructed. Each round adds its named games in its own tab and its LB games in the
 * next tab, and after the last round a final game is added. maxRanking is 1 for named games, 2 or
 * 3 for LB games and 4 for the final.
 */
package com.ralvotia.calcs

import android.content.Context
import com.ralvotia.charcodes.FinalNames
import com.ralvotia.dbtables.RealmSchedule
import com.ralvotia.dbtables.RealmSettings
import java.util.UUID
import kotlin.math.pow

class DoubleEliminationRound(context: Context, realmSettings: RealmSettings) {
    init {
        var rounds = 0
        val teams = realmSettings.numberOfTeams
        if (teams != 0 && teams != 1) {
            // Rounds are log2 of the team count, rounded down: 0 or 1 team gives no games, 6 teams
            // give 2 rounds, 8 teams give 3.
            rounds = (Math.log(teams.toDouble()) / Math.log(2.0)).toInt()
        }
        var losersGame = 1
        var currentRound = 0
        while (currentRound < rounds) {
            currentRound++
            val teamsPerRound = (teams.toDouble() / 2.0.pow(currentRound.toDouble())).toInt()
            for (i in 0 until teamsPerRound) {
                val schedule = RealmSchedule()
                schedule.sportId = realmSettings.sportId
                schedule.id = UUID.randomUUID().toString()
                schedule.maxRanking = 1

                schedule.sortOrder = i
                schedule.tab = currentRound

                // The name is the FinalNames short name for the rounds still to play, plus a
                // 1-based index.
                schedule.gameIdString = FinalNames(context).getShortFinalName(rounds - currentRound) + (i + 1)
                schedule.round = "elimination"
                realmSettings.realmSchedules.add(schedule)
            }

            // losersGame numbers LB games across all rounds. For 8 teams, round 1 adds LB1 and LB2
            // at tab 2, round 2 adds LB3 and LB4 (maxRanking 2) and LB5 (maxRanking 3) at tab 3,
            // and round 3 adds LB6 at tab 4 and no maxRanking 3 game, since 1 / 2 is 0.
            if (currentRound == 1) {
                for (i in 0 until teamsPerRound / 2) {
                    val schedule = RealmSchedule()
                    schedule.sportId = realmSettings.sportId
                    schedule.id = UUID.randomUUID().toString()
                    schedule.maxRanking = 2

                    schedule.sortOrder = i + teamsPerRound / 2
                    schedule.tab = currentRound + 1

                    schedule.gameIdString = "LB" + losersGame
                    losersGame++
                    schedule.round = "elimination"
                    realmSettings.realmSchedules.add(schedule)
                }
            } else {
                for (i in 0 until teamsPerRound) {
                    val schedule = RealmSchedule()
                    schedule.sportId = realmSettings.sportId
                    schedule.id = UUID.randomUUID().toString()
                    schedule.maxRanking = 2
                    schedule.sortOrder = i + teamsPerRound / 2
                    schedule.tab = currentRound + 1
                    schedule.gameIdString = "LB" + losersGame
                    losersGame++
                    schedule.round = "elimination"
                    realmSettings.realmSchedules.add(schedule)
                }
                for (i in 0 until teamsPerRound / 2) {
                    val schedule = RealmSchedule()
                    schedule.sportId = realmSettings.sportId
                    schedule.id = UUID.randomUUID().toString()
                    schedule.maxRanking = 3
                    // With 2 games in the round this gives 3, after the maxRanking 2 games at 1
                    // and 2.
                    schedule.sortOrder = (
                        (i + teamsPerRound * 1.5).toInt()
                    )
                    schedule.tab = currentRound + 1
                    schedule.gameIdString = "LB" + losersGame
                    losersGame++
                    schedule.round = "elimination"
                    realmSettings.realmSchedules.add(schedule)
                }
            }
            // The final takes the tab after the last round, tab 4 for 8 teams, the same tab as the
            // last LB game.
            if (currentRound == rounds) {
                val schedule = RealmSchedule()
                schedule.sportId = realmSettings.sportId
                schedule.id = UUID.randomUUID().toString()
                schedule.maxRanking = 4
                schedule.sortOrder = 1
                schedule.tab = currentRound + 1
                schedule.gameIdString = "Fin"
                schedule.round = "elimination"
                realmSettings.realmSchedules.add(schedule)
            }
        }
    }
}
