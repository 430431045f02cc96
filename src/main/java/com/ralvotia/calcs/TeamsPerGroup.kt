/*
 * Splits teams as evenly as possible over groups and gives each group's start offset.
 */
package com.ralvotia.calcs

class TeamsPerGroup {

	fun teamsPerGroup(numberOfTeams: Int, numberOfGroups: Int): IntArray {
		val teamsPerGroup = IntArray(numberOfGroups)
		// The remainder goes one each to the first groups: 10 teams in 4 groups give 3, 3, 2, 2.
		var extraTeams = numberOfTeams % numberOfGroups
		for (i in 0 until numberOfGroups) {
			val extra = if (extraTeams > 0) {
				extraTeams--
				1
			} else 0
			teamsPerGroup[i] = numberOfTeams / numberOfGroups + extra
		}
		return teamsPerGroup
	}

	fun teamsPerGroupAscending(numberOfTeams: Int, numberOfGroups: Int): IntArray {
		val teamsPerGroup = TeamsPerGroup().teamsPerGroup(numberOfTeams, numberOfGroups)
		val teamPosition = IntArray(numberOfGroups)
		var groupStart = 0
		for (i in 0 until numberOfGroups) {
			// Those sizes give starts of 0, 3, 6 and 8.
			teamPosition[i] = groupStart
			groupStart += teamsPerGroup[i]
		}
		return teamPosition
	}
}
