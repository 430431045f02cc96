package com.ralvotia.dbtables

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required
import java.util.Comparator

/**
 * This class handles all data for standing tables.
 *
 * A RealmObject that stores all data which are displayed in standing tables.
 * It implements the abstract method from Comparator to sort
 *  teams into the order of the standing table.
 *
 * @constructor Creates an empty RealmTable
 * @property id the primary ID of this table line
 * @property sportId the sportId, shows in which sport the table is
 * @property whichGroup the group, defines the group in which the team is playing
 * @property groupPosition 1 for first place, 2 for second etc.
 * @property points the points for the standing
 * @property pointsPerGame a list of the points per game played
 * @property extraPoints additional points stored separately from the points
 * @property team the team which plays in this particular
 *  line of the standing table
 * @property goalsScored all goals shot by this team in the whole tournament.
 *  Similar do all other goals variables.
 *
 **/

open class RealmTable : RealmObject(), Comparator<RealmTable> {
    /**
     * The default id is shared by every new instance, so a unique id must be set before the row is
     * stored.
     */
    @PrimaryKey
    @Required
    var id: String = "hasNoId"

    @Required
    var sportId: String = "hasNoId"
    var whichGroup: Int = 0
    var groupPosition: Int = 0
    var teamId: Int = 0
    var team : String? = null

    var points: Int = 0
    @Required
    var pointsPerGame: RealmList<Int> = RealmList()
    var extraPoints: Int = 0

    var goalsScored : Int = 0
    var goalsReceived : Int = 0
    /**
     * Stored separately; compare below recomputes the difference from goalsScored and
     * goalsReceived.
     */
    var goalDifference : Int = 0

    /**
     * Order: group ascending, then points, goal difference and goals scored, each descending.
     * Returns 0 when all four tie.
     */
    override fun compare(team1: RealmTable, team2: RealmTable): Int {
        var result = team1.whichGroup - team2.whichGroup //sorts by WhichGroup
        if(result == 0) { //sorts by Points if group equals
            // Reversed operands give descending points: 7 vs 5 yields 5 - 7 = -2, so the 7-point
            // team comes first.
            result = team2.points - team1.points
            if (result == 0) { //sort by goaldifference if Points equals
                result = (team2.goalsScored - team2.goalsReceived) -
                        (team1.goalsScored - team1.goalsReceived)
                if (result == 0) result = team2.goalsScored - team1.goalsScored //sort by goals if goaldifference equals
            }
        }
        return result
    }
}
