/*
 * Fills a RealmSettings object with default values. When isInitial is set, the init block first
 * writes general defaults such as team count, play times, start and end dates and a single court.
 * Every run then overrides team, group and finals counts according to the tournament type. For
 * multiSport it also seeds six sport entries through setUpMultiSport, while the companion object
 * supplies start and end times relative to now and a single generic sport entry.
 */
package com.ralvotia.charcodes

import android.content.Context
import com.ralvotia.R
import com.ralvotia.dbtables.GamePoints
import com.ralvotia.dbtables.MultiSportSettings
import com.ralvotia.dbtables.RealmSettings
import io.realm.RealmList
import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone

class DefaultSettings(realmSettings: RealmSettings, private val context: Context, isInitial: Boolean) {
    init {
        if(isInitial) {
            realmSettings.playedOutPlaces = 3
            realmSettings.numberOfTeams = 16
            // Dates are appended, not replaced, so an initial run on a non-empty list keeps the
            // old entries ahead of the new ones.
            realmSettings.startDate.add(defaultStartDate)
            realmSettings.endDate.add(defaultEndDate)
            realmSettings.playTime = 20
            realmSettings.playTimeFinals = 20
            realmSettings.breakAfterQualification = 20
            realmSettings.pointsPer = RealmList(3, 1, 0)
            realmSettings.sets = 1
            realmSettings.courts = RealmList(context.getString(R.string.court) + " 1")
            realmSettings.refereeString = "-"
        }
        // Runs even when isInitial is false; numberOfGroups[0] is assigned by index, so the list
        // needs at least one entry for every listed type but multiSport.
        when (realmSettings.tournament) {
            "singleEli" -> {
                realmSettings.numberOfTeams = 16
                realmSettings.numberOfGroups[0] = 1
                // teamsInFinals is set to the full numberOfTeams, here 16.
                realmSettings.teamsInFinals = RealmList(realmSettings.numberOfTeams)
                realmSettings.isActive = false
                realmSettings.breakAfterQualification = 0
            }
            "league" -> {
                realmSettings.numberOfTeams = 18
                realmSettings.numberOfGroups[0] = 1
                realmSettings.teamsInFinals = RealmList(realmSettings.numberOfTeams)
                realmSettings.isActive = false
                realmSettings.breakAfterQualification = 0
            }
            "doubleEli" -> {
                realmSettings.numberOfTeams = 16
                realmSettings.numberOfGroups[0] = 1
                realmSettings.teamsInFinals = RealmList(realmSettings.numberOfTeams)
                realmSettings.isActive = false
                realmSettings.playedOutPlaces = 4
                realmSettings.breakAfterQualification = 0
            }
            "withEli" -> {
                realmSettings.numberOfTeams = 16
                realmSettings.numberOfGroups[0] = 4
                realmSettings.teamsInFinals = RealmList(8)
                realmSettings.isActive = false
                realmSettings.breakAfterQualification = 20
            }
            "withGroupFinals" -> {
                realmSettings.numberOfTeams = 16
                realmSettings.numberOfGroups[0] = 4
                // The second group count is written in place or appended, so either way the list
                // ends with at least two entries.
                if(realmSettings.numberOfGroups.size > 1){
                    realmSettings.numberOfGroups[1] = 2
                } else {
                    realmSettings.numberOfGroups.add(2)
                }
                realmSettings.teamsInFinals = RealmList(8)
                realmSettings.isActive = false
                realmSettings.breakAfterQualification = 20
            }
            "withInter" -> {
                realmSettings.numberOfTeams = 16
                realmSettings.numberOfGroups[0] = 4
                if(realmSettings.numberOfGroups.size > 1){
                    realmSettings.numberOfGroups[1] = 2
                } else {
                    realmSettings.numberOfGroups.add(2)
                }
                realmSettings.teamsInIntermediate = 8
                realmSettings.teamsInFinals = RealmList(4)
                realmSettings.isActive = false
                realmSettings.breakAfterQualification = 20
            }
            "multiSport" -> {
                realmSettings.numberOfTeams = 36
                // Cleared first so the list holds exactly 6 and 4.
                realmSettings.numberOfGroups.clear()
                realmSettings.numberOfGroups.add(6)
                realmSettings.numberOfGroups.add(4)
                realmSettings.teamsInFinals = RealmList(12)
                // Sports are seeded only into an empty list, so repeated runs do not duplicate
                // them.
                if(realmSettings.multiSportSettings.isEmpty()){
                    realmSettings.multiSportSettings.addAll(setUpMultiSport())
                }
                realmSettings.isActive = false
                realmSettings.breakAfterQualification = 20
            }
        }
    }

    /**
     * Builds one entry per sport name, six in all, with court labels numbered 1 to 6; all are
     * first-round sports, and the first three also play the second round.
     */
    private fun setUpMultiSport(): RealmList<MultiSportSettings>{
        val list = RealmList<MultiSportSettings>()
        val sportNames = ArrayList<String>()
        sportNames.add("Floorball")
        sportNames.add("Volleyball")
        sportNames.add("Basketball")
        sportNames.add("Kicker")
        sportNames.add("Headis")
        sportNames.add("Wii Bowling")
        val gamePoints = RealmList(GamePoints(1, -999, -7), GamePoints(2, -6, -4),
            GamePoints(3, -3, -1), GamePoints(4, 0, 0), GamePoints(5, 1, 3), GamePoints(6, 4, 6),
            GamePoints(7, 7, 999))
        var fieldNumber = 0
        for(sportName in sportNames){
            val multiSportSettings = MultiSportSettings()
            multiSportSettings.sportName = sportName
            multiSportSettings.fieldName = context.getString(R.string.court) + " " + (fieldNumber + 1)
            multiSportSettings.isFirstRound = true
            if(fieldNumber < 3) {
                multiSportSettings.isSecondRound = true
            }
            // All six entries get the same gamePoints list instance.
            multiSportSettings.gamePoints = gamePoints
            list.add(multiSportSettings)
            fieldNumber++
        }
        return list
    }

    companion object {
        /**
         * Recomputed on each access as the next hour with minutes zeroed, so 14:37 gives 15:00;
         * seconds and milliseconds stay as read, and hour 24 rolls into the next day.
         */
        val defaultStartDate: Long
            get() {
                val calStart = Calendar.getInstance(TimeZone.getDefault())
                calStart[Calendar.HOUR_OF_DAY] = calStart[Calendar.HOUR_OF_DAY] + 1
                calStart[Calendar.MINUTE] = 0
                return calStart.timeInMillis
            }

        /**
         * Eight hours after the start default: 14:37 gives 23:00, and 20:10 rolls over to 05:00
         * the next day.
         */
        val defaultEndDate: Long
            get() {
                val calEnd = Calendar.getInstance(TimeZone.getDefault())
                calEnd[Calendar.HOUR_OF_DAY] = calEnd[Calendar.HOUR_OF_DAY] + 9
                calEnd[Calendar.MINUTE] = 0
                return calEnd.timeInMillis
            }

        /**
         * Single sport entry with the generic game and court labels and the same seven gamePoints
         * as the defaults; the round flags are left unset.
         */
        fun setUpMultiSportOne(context: Context): MultiSportSettings {
            val multiSportSettings = MultiSportSettings()
            val gamePoints = RealmList(
                GamePoints(1, -999, -7), GamePoints(2, -6, -4),
                GamePoints(3, -3, -1), GamePoints(4, 0, 0), GamePoints(5, 1, 3), GamePoints(6, 4, 6),
                GamePoints(7, 7, 999)
            )
            multiSportSettings.sportName = context.getString(R.string.game)
            multiSportSettings.fieldName = context.getString(R.string.court)
            multiSportSettings.gamePoints = gamePoints
            return multiSportSettings
        }
    }
}
