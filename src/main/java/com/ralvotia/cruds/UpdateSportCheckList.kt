/*
 * Compares an old and a new RealmSettings snapshot and reports, per group of fields, whether
 * anything differs. Groups are: tournament structure with per-sport round flags, sets, pointsPer,
 * scheduling with per-sport field names, referees, and played-out places. Each check reads only
 * the two snapshots passed to the constructor and never writes to them. The checks can therefore
 * be called in any order and repeated with the same result.
 */
package com.ralvotia.cruds

import com.ralvotia.dbtables.MultiSportSettings
import com.ralvotia.dbtables.RealmSettings
import io.realm.Realm

class UpdateSportCheckList (newSettings: RealmSettings, oldSettings: RealmSettings) {
    private val newSettings = newSettings
    private val oldSettings = oldSettings

    fun checkForMajorChanges(): Boolean {
        Realm.getDefaultInstance().use { realm ->

            var majorChanges = false

            // Kotlin != calls equals, so null on one side and a value on the other counts as a
            // change.
            if (oldSettings.numberOfTeams !=  newSettings.numberOfTeams ||
                oldSettings.numberOfGroups != newSettings.numberOfGroups ||
                oldSettings.isSecondLeg != newSettings.isSecondLeg ||
                oldSettings.teamsInIntermediate != newSettings.teamsInIntermediate ||
                oldSettings.teamsInFinals != newSettings.teamsInFinals ||
                oldSettings.tournament != newSettings.tournament ) {

                majorChanges = true
            }

            // A different sport count is a major change by itself and skips the loop, whose index
            // pairing needs equal sizes.
            if (oldSettings.multiSportSettings.size != newSettings.multiSportSettings.size) {

                majorChanges = true
            } else {
                // Sports are paired by list position, so order matters. Old isFirstRound flags
                // false,true against new true,false return true, though the same flags appear in
                // both lists.
                for (i in 0..<oldSettings.multiSportSettings.size) {
                    // The !! throws a NullPointerException if either list holds a null entry at
                    // this index.
                    val oldSportSettings: MultiSportSettings = oldSettings.multiSportSettings[i]!!
                    val newSportSettings: MultiSportSettings = newSettings.multiSportSettings[i]!!
                    if (oldSportSettings.isFirstRound != newSportSettings.isFirstRound ) {

                        majorChanges = true
                    }
                    if (oldSportSettings.isSecondRound != newSportSettings.isSecondRound) {


                        majorChanges = true
                    }
                }
            }

            return majorChanges
        }
    }

    fun checkForSetChanges(): Boolean {
        Realm.getDefaultInstance().use { realm ->

            var setChanges = false

            if (oldSettings.sets !=  newSettings.sets) {
                setChanges = true
            }

            return setChanges
        }
    }

    fun checkForPointsPerChanges(): Boolean {
        Realm.getDefaultInstance().use { realm ->

            var pointsPerChanges = false

            if (oldSettings.pointsPer != newSettings.pointsPer) {
                pointsPerChanges = true
            }

            return pointsPerChanges
        }
    }

    fun checkForTimeChanges(): Boolean {
        Realm.getDefaultInstance().use { realm ->

            var timeChanges = false

            if (oldSettings.courts !=  newSettings.courts ||
                oldSettings.startDate !=  newSettings.startDate ||
                oldSettings.endDate !=  newSettings.endDate ||
                oldSettings.playTime !=  newSettings.playTime ||
                oldSettings.playTimeFinals !=  newSettings.playTimeFinals ||
                oldSettings.breakTime !=  newSettings.breakTime ||
                oldSettings.breakAfterQualification !=  newSettings.breakAfterQualification ) {

                timeChanges = true
            }

            // With differing sport counts, field names are not compared. A count change alone
            // therefore returns false here and is caught only by checkForMajorChanges.
            if (oldSettings.multiSportSettings.size == newSettings.multiSportSettings.size) {
                for (i in 0..<oldSettings.multiSportSettings.size) {
                    val oldSportSettings: MultiSportSettings = oldSettings.multiSportSettings[i]!!
                    val newSportSettings: MultiSportSettings = newSettings.multiSportSettings[i]!!
                    if (oldSportSettings.fieldName != newSportSettings.fieldName ) {

                        timeChanges = true
                    }

                }

            }


            return  timeChanges
        }
    }

    fun checkForRefereeChanges(): Boolean {
        Realm.getDefaultInstance().use { realm ->

            var refereeChanges = false

            if (oldSettings.isTeamReferees !=  newSettings.isTeamReferees ||
                oldSettings.refereeString !=  newSettings.refereeString) {

                refereeChanges = true
            }

            return refereeChanges
        }
    }

    fun checkForMaxRankingChanges(): Boolean {
        Realm.getDefaultInstance().use { realm ->

            var maxRankingChanges = false

            if (oldSettings.playedOutPlaces !=  newSettings.playedOutPlaces) {


                maxRankingChanges = true
            }

            return maxRankingChanges
        }
    }
}
