package com.ralvotia.dbtables

import android.text.TextUtils
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.Sort
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class RealmSettings : RealmObject() {
    @PrimaryKey
    @Required
    var sportId : String = "hasNoId"
    /**
     * Unknown names return null. Each name matches at most one branch, so the order of the checks
     * does not matter.
     */
    fun getValueByFieldName (fieldName:String) :String? {
        var result : String? = null
        if(fieldName == "sport") result = sport
        if (fieldName == "active") result   = isActive.toString()
        if (fieldName == "numberOfTeams") result  = numberOfTeams.toString()
        if (fieldName == "numberOfGroups") result  = numberOfGroups.first().toString()
        if (fieldName == "isSecondLeg") result  = isSecondLeg.toString()
        if (fieldName == "teamsInIntermediate") result  = teamsInIntermediate.toString()
        // This throws unless numberOfGroups has at least two entries, and the default has only
        // one.
        if (fieldName == "groupsInIntermediate") result  = numberOfGroups[1].toString()
        if (fieldName == "groupsInFinals") result  = numberOfGroups[1].toString()
        if (fieldName == "teamsInFinals") result  = teamsInFinals.first().toString()
        if (fieldName == "playedOutPlaces") result  = playedOutPlaces.toString()
        if (fieldName == "sets") result  = sets.toString()
        // With the default this gives "3, 1, 0".
        if (fieldName == "pointsPer") result  = TextUtils.join(", ",pointsPer)
        if (fieldName == "courts") result  = TextUtils.join(", ",courts)
        // startDate always yields null here, even when dates are stored.
        if (fieldName == "startDate") result  = null
        if (fieldName == "playTime") result  = playTime.toString()
        if (fieldName == "playTimeFinals") result  = playTimeFinals.toString()
        if (fieldName == "breakTime") result  = breakTime.toString()
        if (fieldName == "breakAfter") result  = breakAfterQualification.toString()
        if (fieldName == "isTeamReferees") result  = isTeamReferees.toString()
        if (fieldName == "refereeString") result  = refereeString.toString()
        if (fieldName == "multiSportSettings") result  = multiSportSettings.toString()
        return result
    }
    @Required
    var sport: String = "Sport"
    var isActive : Boolean = false
    var activeTimeStamp : Long = 0
    var numberOfTeams: Int = 0 // number of teams in that tournament
    @Required
    var numberOfGroups: RealmList<Int> = RealmList(4) // how many groups
    var realmSchedules: RealmList<RealmSchedule> = RealmList() // array of RealmSchedule Classes
    var realmTables: RealmList<RealmTable> = RealmList() // array of single Table entries
    var isSecondLeg :  Boolean = false // also play games a second time

    //intermediates
    var teamsInIntermediate : Int = 0 // teams in the intermediate round

    //loser rounds
    @Required
    var teamsInFinals : RealmList<Int> = RealmList(0) // teams in the finals
    var playedOutPlaces : Int = 3 // in loser rounds play for which place

    @Required
    var pointsPer: RealmList<Int> = RealmList(3, 1, 0) // points per result
    var timestamp : Long = 0
    var courts: RealmList<String> = RealmList("Court 1") //["Court 1", "Court 2"]
    @Required
    var startDate: RealmList<Long> = RealmList() // for all the games
    @Required
    var endDate : RealmList<Long> = RealmList() // for all the games
    var playTime: Int = 0
    var sets: Int = 0 // no of sets for that sport 1 or 2 etc
    var playTimeFinals : Int = 0 // in minutes
    var breakTime : Int = 0 // in minutes
    var isFinalsActive  : Boolean = false // are finals active
    var isIntermediatesActive :  Boolean = false
    var permissionsRealmList: RealmList<RealmPermissions> = RealmList()
    var breakAfterQualification : Int = 0
    var isTeamReferees: Boolean = false
    var refereeString: String? = ""
    var multiSportSettings : RealmList<MultiSportSettings> = RealmList() // settings for each sport
    var tableSorting : String = "standard" // what kind of criteria for order of Table
    var tournament: String = "" // tournament type, e.g. multiSport, withInter or withGroupFinals
    var tournamentId : String? = null

    companion object {
        fun getTableList(realmSettings : RealmSettings, whichRound : String,sortOrder : String): RealmResults<RealmTable>{ //first is groups, second is finals
            var result : RealmResults<RealmTable>
            // last group index of the first round
            val lastFirstRoundGroup : Int = if (realmSettings.tournament == "multiSport" ) {
                // multiSport treats only group 0 as the first round.
                0
            } else {
                // Groups are indexed from 0, so the first round covers whichGroup 0 up to count -
                // 1. With numberOfGroups = [4], lastFirstRoundGroup = 3: groups 0–3 form the first
                // round and group 4 upward the later ones. This throws if the list is empty or its
                // first entry is null.
                realmSettings.numberOfGroups.first()!! - 1
            }
            if (realmSettings.tournament =="multiSport" || realmSettings.tournament =="withInter" || realmSettings.tournament =="withGroupFinals") {
                if (whichRound == "first") {
                    if (sortOrder == "teamId") {
                        result = realmSettings.realmTables.where().lessThanOrEqualTo("whichGroup", lastFirstRoundGroup).findAll().sort("teamId", Sort.ASCENDING)
                    } else {
                        result = realmSettings.realmTables.where().lessThanOrEqualTo("whichGroup",lastFirstRoundGroup)
                            .findAll().sort("whichGroup", Sort.ASCENDING, "groupPosition", Sort.ASCENDING)
                    }
                } else {
                    if (sortOrder == "teamId") {
                        // greaterThan mirrors the lessThanOrEqualTo of the first round, so the two
                        // rounds never share or drop a table.
                        result = realmSettings.realmTables.where().greaterThan("whichGroup", lastFirstRoundGroup).findAll().sort("teamId", Sort.ASCENDING)
                    } else {
                        result = realmSettings.realmTables.where().greaterThan("whichGroup", lastFirstRoundGroup)
                            .findAll().sort("whichGroup", Sort.ASCENDING, "groupPosition", Sort.ASCENDING)
                    }
                }

            } else { //regular games
                // Other tournament types ignore whichRound and return every table.
                if (sortOrder == "teamId") {
                    result = realmSettings.realmTables.sort("teamId", Sort.ASCENDING)
                } else {
                    result = realmSettings.realmTables.sort("whichGroup", Sort.ASCENDING, "groupPosition", Sort.ASCENDING)
                }
            }
        return result
        }
    }
}
