/*
 * Sorts standing-table rows within a group and chooses the tie-breaking rules per sport from
 * stored settings. compare looks up the tableSorting setting for team1's sportId, and "direct"
 * selects head-to-head ordering, which queries RealmSchedule for a game between the two teams. Any
 * other value uses the standard rules. Each comparison opens and closes the default Realm, so a
 * default configuration must be set before sorting.
 */
package com.ralvotia.dbtables

import io.realm.Realm
import java.util.Comparator

class TableCompare : Comparator<TableCompare> {

    var id: String? = null
    var whichGroup: Int = 0
    var teamId: Int = 0
    var team : String? = null
    var sportId: String? = null
    var points: Int = 0
    var goalsScored : Int = 0
    var goalsReceived : Int = 0
    var goalDifference : Int = 0

    override fun compare(team1: TableCompare, team2: TableCompare): Int {

        // Only team1's sport is looked up; when no settings row exists, the lookup yields "null"
        // and the standard rules apply.
        return when (getTableSorting(team1)) {
            "direct" -> compareDirect(team1, team2)
            "standard" -> compareStandard(team1, team2)
            else -> compareStandard(team1, team2)
        }
    }

    private fun compareDirect(team: TableCompare, otherTeam: TableCompare): Int {
        // Groups sort ascending, then points descending; for example, 7 points against 4 gives 4 -
        // 7 = -3, so the 7-point team comes first.
        var result = team.whichGroup - otherTeam.whichGroup //sorts by WhichGroup
        if(result == 0) { //sorts by Points if group equals
            result = otherTeam.points - team.points
            if (result == 0) { //sort by direct value
                // The head-to-head result is used only after points tie and before goal
                // difference.
                result = valueDirectCompare(team, otherTeam)
                if (result == 0) { //sort by goaldifference if direct equals
                    // Goal difference is computed here from scored and received goals rather than
                    // read from goalDifference.
                    result = (otherTeam.goalsScored - otherTeam.goalsReceived) -
                            (team.goalsScored - team.goalsReceived)
                    if (result == 0) result = otherTeam.goalsScored - team.goalsScored //sort by goals if goaldifference equals
                }
            }
        }
        return result
    }

    private fun compareStandard(team: TableCompare, otherTeam: TableCompare): Int {
        var result = team.whichGroup - otherTeam.whichGroup //sorts by WhichGroup
        if(result == 0) { //sorts by Points if group equals
            result = otherTeam.points - team.points
            if (result == 0) { //sort by goaldifference if Points equals
                result = (otherTeam.goalsScored - otherTeam.goalsReceived) -
                        (team.goalsScored - team.goalsReceived)
                if (result == 0) result = otherTeam.goalsScored - team.goalsScored //sort by goals if goaldifference equals
            }
        }
        return result
    }

    /**
     * Returns a negative value when team won their single meeting, a positive value when it lost,
     * and 0 on a draw. It also returns 0 when the two teams have no game or have games in both
     * home and away order.
     */
    private fun valueDirectCompare(team: TableCompare, otherTeam: TableCompare): Int {
        Realm.getDefaultInstance().use { realm ->
            var directCompareValue = 0
            val nextGame = realm
                .where(RealmSchedule::class.java)
                .equalTo("sportId", team.sportId)
                .and()
                .equalTo("team1id", team.teamId)
                .and()
                .equalTo("team2id", otherTeam.teamId)
                .findFirst()

            val nextGameInverseHome = realm
                .where(RealmSchedule::class.java)
                .equalTo("sportId", team.sportId)
                .and()
                .equalTo("team1id", otherTeam.teamId)
                .and()
                .equalTo("team2id", team.teamId)
                .findFirst()

            if(nextGame != null && nextGameInverseHome == null) {
                // With team as team1, points1 3 and points2 1 give 1 - 3 = -2, so team sorts
                // ahead.
                directCompareValue = (nextGame.points2 - nextGame.points1)
            } else if (nextGame == null && nextGameInverseHome != null) {
                directCompareValue = (nextGameInverseHome.points1 - nextGameInverseHome.points2)
            }

            return directCompareValue
        }
    }

    /**
     * A missing settings row or a null tableSorting both produce the string "null".
     */
    private fun getTableSorting(team: TableCompare): String {
        Realm.getDefaultInstance().use { realm ->
            val settings = realm
                .where(RealmSettings::class.java)
                .equalTo("sportId", team.sportId)
                .findFirst()
            return settings?.tableSorting.toString()
        }
    }
}
