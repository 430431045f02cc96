/*
 * A Realm record of one scheduled game in a sport, keyed by id. It holds the two teams, their
 * points, a list of RealmGameResult entries and optional time, place and referee details.
 */
package com.ralvotia.dbtables

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class RealmSchedule() : RealmObject() {
    // Properties
    @PrimaryKey
    @Required
    var id: String
    @Required
    var sportId: String
    var sortOrder: Int = 0
    var tab: Int = 0
    var maxRanking: Int = 0
    var team1: String? = null
    var team2: String? = null
    var team1id: Int = 0
    var team2id: Int = 0
    var points1: Int = 0
    var points2: Int = 0
    var resultList: RealmList<RealmGameResult>
    var dateTime: Long? = null
    var gameIdString: String? = null
    var location: String? = null
    var referee: String? = null
    var round: String? = null

    // Default values
    init {
        id = "hasNoId"
        sportId = "hasNoSportId"
        // Team ids start at -1, which overrides the 0 initializers above.
        team1id = -1
        team2id = -1
        // A new list lets results be added before the object is saved.
        resultList = RealmList()
    }
}
