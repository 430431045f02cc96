/*
 * Orders referee candidate rows by comparing their counters one after another, smallest value
 * first.
 */
package com.ralvotia.dbtables

import java.util.Comparator

class RefereeCompare : Comparator<RefereeCompare> {
    var teamId: Int = 0
    var hasGame: Int = 0
    var isSameGroup: Int = 0
    var isNextGame: Int = 0
    var isNextGroup: Int = 0
    var dutyTimes: Int = 0

    /**
     * The first field pair with a nonzero difference decides the result, and dutyTimes breaks any
     * remaining tie; for example, hasGame 0 against 1 gives -1, so team1 comes first.
     */
    override fun compare(team1: RefereeCompare, team2: RefereeCompare): Int {
        return when {team1.hasGame - team2.hasGame != 0 -> team1.hasGame - team2.hasGame
            team1.isSameGroup - team2.isSameGroup != 0 -> team1.isSameGroup - team2.isSameGroup
            team1.isNextGame - team2.isNextGame != 0 -> team1.isNextGame - team2.isNextGame
            team1.isNextGroup - team2.isNextGroup != 0 -> team1.isNextGroup - team2.isNextGroup
            else -> team1.dutyTimes - team2.dutyTimes
        }
    }
}
