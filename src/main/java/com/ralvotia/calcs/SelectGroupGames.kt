package com.ralvotia.calcs

class SelectGroupGames {
	/**
	 * Returns two parallel arrays of 1-based team numbers, and match i is schedule[0][i] against
	 * schedule[1][i]. Sizes 2 to 8 use fixed tables of n(n-1)/2 matches, e.g. 28 for 8. Other
	 * sizes go to roundRobin.
	 */
	fun select(numberOfTeams: Int, doubleMatch: Boolean): ArrayList<Array<Int?>> {
		val schedule = ArrayList<Array<Int?>>()
		var firstTeam: Array<Int?>
		var secondTeam: Array<Int?>
		when (numberOfTeams) {
			2 -> {//2
				firstTeam = arrayOf(1)
				secondTeam = arrayOf(2)
			}
			3 -> {//3
				firstTeam = arrayOf(1, 3, 2)
				secondTeam = arrayOf(2, 1, 3)
			}
			4 -> {//4
				firstTeam = arrayOf(1, 3, 1, 4, 4, 2)
				secondTeam = arrayOf(2, 4, 3, 2, 1, 3)
			}
			5 -> {//5
				firstTeam = arrayOf(5, 1, 2, 3, 4, 2, 4, 1, 3, 5)
				secondTeam = arrayOf(2, 3, 4, 5, 1, 3, 5, 2, 4, 1)
			}
			6 -> {//6
				firstTeam = arrayOf(1, 3, 5, 1, 2, 4, 5, 2, 6, 1, 6, 3, 6, 2, 4)
				secondTeam = arrayOf(2, 4, 6, 3, 5, 6, 1, 4, 3, 4, 2, 5, 1, 3, 5)
			}
			7 -> {//7
				firstTeam = arrayOf(1, 3, 5, 7, 2, 4, 6, 1, 5, 7, 6, 3, 2, 4, 1, 7, 6, 4, 5, 3, 2)
				secondTeam = arrayOf(2, 4, 6, 1, 3, 5, 7, 3, 2, 4, 1, 5, 7, 6, 5, 3, 2, 1, 7, 6, 4)
			}
			8 -> {//8
				firstTeam = arrayOf(1, 3, 5, 7, 4, 2, 8, 6, 5, 1, 2, 6, 4, 7, 8, 3, 4, 2, 1, 5, 8, 6, 7, 5, 4, 3, 2, 1)
				secondTeam = arrayOf(2, 4, 6, 8, 1, 3, 5, 7, 4, 3, 7, 8, 2, 5, 1, 6, 7, 8, 6, 3, 4, 2, 3, 1, 6, 8, 5, 7)
			}
			else -> {
				val groupGames = roundRobin(numberOfTeams)
				firstTeam = groupGames[0]
				secondTeam = groupGames[1]
			}
		}

		if (doubleMatch) {//true = 2 draws
			// The second leg repeats every match with home and away swapped.
			val newSchedule = firstTeam + secondTeam

			val newSchedule2 = secondTeam + firstTeam
			schedule.add(newSchedule)
			schedule.add(newSchedule2)
		} else {
			schedule.add(firstTeam)
			schedule.add(secondTeam)
		}
		return schedule
	}

	/**
	 * Circle method: team 1 stays fixed and meets numberOfSlots - round, and the home side alternates
	 * each round. 9 teams give numberOfSlots 10 and 9 rounds of 4 matches, 36 in all. Fewer than 2
	 * teams give empty arrays.
	 */
	private fun roundRobin(numberOfTeams: Int): ArrayList<Array<Int?>>{
		// If odd number of teams add one slot to be the opponent of the bye each round
		val numberOfSlots: Int = if (numberOfTeams % 2 != 0) numberOfTeams + 1 else numberOfTeams
		val rounds = numberOfSlots-1
		val matches = numberOfSlots / 2

		val numberList1 = ArrayList<Int>() // First team of each match
		val numberList2 = ArrayList<Int>() // Second team of each match
		for (round in 0 until rounds) {
			// Opponent of team 1 in this round
			val noTeam = numberOfSlots - round
			// If odd number of teams, the last slot is the bye and its match is skipped.
			if (numberOfTeams % 2 != 0 && noTeam == numberOfSlots) {
				// No need to add this one to the line-up. It represents the bye.
			} else if (round % 2 == 0) {
				numberList1.add(1)
				numberList2.add(noTeam)
			} else {
				numberList1.add(noTeam)
				numberList2.add(1)
			}
			/* To create the remaining matches, add and subtract j to/from the round's opponent,
			 * wrapping the results to keep them within the 1 -> numberOfSlots numbers. */
			for (j in 1 until matches) {
				var add = noTeam + j //Add to round opponent
				var sub = noTeam - j //Subtract from round opponent
				//Wrap by numberOfSlots to keep it within the range 1 -> number of teams.
				if (add >= numberOfSlots) {
					// The wraps below count cyclically over 2..numberOfSlots, since team 1 is fixed.
					// For numberOfSlots 10, add 11 becomes 2 and add 10 stays 10.
					add = add % numberOfSlots + 1
				}
				if (add == 1) {
					add = numberOfSlots
				}
				if (sub >= numberOfSlots) {
					sub = sub % numberOfSlots + 1
				}
				if (sub == 1) {
					sub = numberOfSlots
				}

				// Negative modulo does not work like positive, so use addition if we fall below 1.
				if (sub <= 0) {
					// For numberOfSlots 10, sub 0 becomes 9 and -1 becomes 8.
					sub += numberOfSlots - 1
				}

				// Make sure we don't add the match if it represents a team with 'bye'
				if (numberOfTeams % 2 != 0 && (add == numberOfSlots || sub == numberOfSlots)) {
					continue
				}
				if (round % 2 == 0) {
					numberList1.add(add)
					numberList2.add(sub)
				} else {
					numberList1.add(sub)
					numberList2.add(add)
				}
			}
		}
		val first = numberList1.toTypedArray<Int?>()
		val second = numberList2.toTypedArray<Int?>()
		val result = ArrayList<Array<Int?>>()
		result.add(first)
		result.add(second)
		return result
	}

}
