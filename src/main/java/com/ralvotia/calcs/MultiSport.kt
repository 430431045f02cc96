/*
 * Builds the first- and second-round games of a multi-sport event, with one tab per sport. Each
 * round cuts the teams into blocks of the group size and takes pairings from the SelectGroupGames
 * table. Every sport shifts both the pairing and the field by half a group, and slots beyond the
 * team count become placeholders.
 */
package com.ralvotia.calcs

import calcs.CharForNumber
import com.ralvotia.dbtables.RealmSchedule
import com.ralvotia.dbtables.RealmSettings
import io.realm.RealmList
import java.util.UUID

class MultiSport {
	fun multiSport(realmSettings: RealmSettings): RealmList<RealmSchedule> {
		val round = ArrayList<Int>()
		// Games per sport are half the teams in round one and half the first finals entry in round
		// two.
		round.add(realmSettings.numberOfTeams/2)
		round.add(realmSettings.teamsInFinals.first()!!/2)
		val numberOfGroups = realmSettings.numberOfGroups
		val numberOfSports = ArrayList<Int>()
		numberOfSports.add(realmSettings.multiSportSettings.where().equalTo("isFirstRound", true).findAll().size)
		numberOfSports.add(realmSettings.multiSportSettings.where().equalTo("isSecondRound", true).findAll().size)
		val realmSchedule = RealmList<RealmSchedule>()
		for (i in numberOfSports.indices) {
			// The group size for this round is 2 when no groups are set.
			val numberOfTeams = if (!numberOfGroups.isNullOrEmpty()) numberOfGroups[i]!! else 2
			val schedule = SelectGroupGames().select( numberOfTeams, false) // true = 2 draws

			//There might occur the set, where the number of sport fields is not an even number: {1, 3, 5, 7, 2, 4, 6,...}
			//To rectify set of games for that case, it should be ordered as: {1, 2, 3, 4, 5, 6, ...} - simple ascending.
			//This problem might occur only in first round
			var sportFieldRearrange = 0
			// If the sports outnumber the blocks, extra slots are added; their teams fall past
			// numberOfTeams, so they become placeholders.
			if (i == 0 && numberOfSports[0] > round[0] / (numberOfTeams / 2)) {
				sportFieldRearrange = numberOfSports[0] - round[0] / (numberOfTeams / 2)
			}
			for (j in 0 until numberOfSports[i]) {
				for (k in 0 until round[i] + sportFieldRearrange * (numberOfTeams / 2)) {
					val game = RealmSchedule()
					// Example with 8 teams in groups of 4: sport 1 with k 3 picks pairing 3 (teams
					// 4 and 2), and block 1 adds 4, giving ids 7 and 5 and names "8" and "6".
					val gameNumber = (k % (numberOfTeams / 2) + j * (numberOfTeams / 2)) % schedule[0].size
					val roundStartValue = (Math.floor((k.toFloat() / (numberOfTeams / 2)).toDouble()) * numberOfTeams).toInt()
					// The field rotates by half a group per sport and wraps at the slot count.
					val fieldNumber = (k + j * (numberOfTeams / 2)) % (round[i] + sportFieldRearrange * (numberOfTeams / 2))
					if (schedule[0][gameNumber]!! + roundStartValue - 1 >= realmSettings.numberOfTeams) {
						game.id = UUID.randomUUID().toString()
						game.sportId = realmSettings.sportId
						// Second-round tabs follow all first-round tabs.
						game.tab = j + i * numberOfSports[0]
						game.sortOrder = fieldNumber
						game.maxRanking = -1 //marks a placeholder game without teams
						if (i == 0) { game.round = "first" } else { game.round = "second" }
					} else {
						game.id = UUID.randomUUID().toString()
						game.gameIdString = CharForNumber().getCharForNumber(j + i * numberOfSports[0])!! + (fieldNumber + 1).toString()
						game.sportId = realmSettings.sportId
						game.team1id = schedule[0][gameNumber]!! + roundStartValue - 1
						game.team2id = schedule[1][gameNumber]!! + roundStartValue - 1
						game.team1 = (schedule[0][gameNumber]!! + roundStartValue).toString()
						game.team2 = (schedule[1][gameNumber]!! + roundStartValue).toString()
						game.tab = j + i * numberOfSports[0]
						game.sortOrder = fieldNumber
						if (i == 0) { game.round = "first" } else { game.round = "second" }
					}
					realmSchedule.add(game)
				}
			}
		}
		return realmSchedule
	}
}
