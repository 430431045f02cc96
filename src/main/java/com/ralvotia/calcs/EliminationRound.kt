/*
 * On construction, builds knockout games and appends them to realmSettings.realmSchedules. The
 * tournament type sets the bracket sizes and the tabs already used by group rounds. Each bracket
 * gets floor(log2(size)) rounds of size/2 games, split into placement sub-brackets, and all
 * brackets end on the same tab.
 */
package com.ralvotia.calcs

import android.content.Context
import com.ralvotia.charcodes.FinalNames
import com.ralvotia.dbtables.RealmSchedule
import com.ralvotia.dbtables.RealmSettings
import io.realm.RealmList
import java.util.Collections
import java.util.UUID

class EliminationRound (context: Context, realmSettings: RealmSettings) {
	init {
		var teamsInFinals = RealmList<Int>()
		var groupGameNumber: Int
		var numberOfRounds: Int
		val numberOfFinals: Int
		when(realmSettings.tournament){
			"singleEli" -> {
				teamsInFinals.add(realmSettings.numberOfTeams)
				val maxFinals = Collections.max(teamsInFinals)
				// The round count is floor(log2) of the largest bracket, so 12 teams give 3
				// rounds.
				numberOfRounds = if (maxFinals != 0) (Math.log(maxFinals.toDouble()) / Math.log(2.0)).toInt() else 0
				numberOfFinals = teamsInFinals.size
				groupGameNumber = realmSettings.numberOfGroups[0]!!
			}
			"withEli" -> {
				teamsInFinals = realmSettings.teamsInFinals
				val maxFinals = Collections.max(teamsInFinals)
				numberOfRounds = if (maxFinals != 0) (Math.log(maxFinals.toDouble()) / Math.log(2.0)).toInt() else 0
				numberOfFinals = teamsInFinals.size
				groupGameNumber = realmSettings.numberOfGroups[0]!!
			}
			"withInter" -> {
				teamsInFinals = realmSettings.teamsInFinals
				val maxFinals = Collections.max(teamsInFinals)
				numberOfRounds =if (maxFinals != 0) (Math.log(maxFinals.toDouble()) / Math.log(2.0)).toInt() else 0
				groupGameNumber = realmSettings.numberOfGroups[0]!! + realmSettings.numberOfGroups[1]!!
				numberOfFinals = teamsInFinals.size
			}
			else -> {
				numberOfRounds = 0
				groupGameNumber = 0
				numberOfFinals = 0
			}
		}
		// Per-round game counters start at 1 and are shared by all brackets, so numbering in a
		// round continues across them.
		val gameIdNumber = IntArray(numberOfRounds)
		for(i in 0 until numberOfRounds) gameIdNumber[i] = 1
		var step = 0
		for(i in 0 until numberOfFinals) {
			val numberOffinalists = teamsInFinals[i]!!

			// Number of rounds by which this final bracket is shorter than the largest one
			val finalStartPosition = numberOfRounds - (if (numberOffinalists != 0) (Math.log(numberOffinalists.toDouble()) / Math.log(2.0)).toInt() else 0)
			// The epsilon stops a power of two from truncating one round short; a bracket of 1
			// gets no rounds.
			val numberOfFinalRounds = if (numberOffinalists != 1) (Math.log(numberOffinalists.toDouble()) / Math.log(2.0) + 0.0000000001).toInt() else 0
			for (j in 0 until numberOfFinalRounds) {
				val numberOfPairs = Math.pow(2.0, j.toDouble()).toInt()
				for (k in 0 until numberOfPairs) {
					// This is the best place that the sub-bracket decides: for 8 finalists, at j 2
					// it splits into places 1, 3, 5 and 7.
					val maxRankingNumber = k * numberOffinalists / Math.pow(2.0, j.toDouble()).toInt() + 1
					// There are 2^j sub-brackets of size/2^(j+1) games each, so every round has
					// size/2 games.
					val numberOfGames = numberOffinalists / Math.pow(2.0, (j + 1).toDouble()).toInt()
					for (l in 0 until numberOfGames) {
						val game = RealmSchedule()
						game.sportId = realmSettings.sportId
						game.id = UUID.randomUUID().toString()
						game.maxRanking = maxRankingNumber + step
						game.sortOrder = l
						// With brackets of 8 and 4, the 4 starts one tab later, so both end on the
						// same tab.
						game.tab = groupGameNumber + finalStartPosition + j
						// The index counts the rounds still to come, so 0 is the last round.
						game.gameIdString = FinalNames(context).getShortFinalName(numberOfFinalRounds - j - 1) + gameIdNumber[finalStartPosition + j]
						game.round = "elimination"
						realmSettings.realmSchedules.add(game)
						gameIdNumber[finalStartPosition + j]++
					}
				}
			}
			// Places in the next bracket follow those already given out.
			step += numberOffinalists
		}
	}
}
