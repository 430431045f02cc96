/*
 * Works out the two sides' points for one schedule entry from its game results and stores them as
 * schedule.points1 and points2. Both methods skip any result with a null score, keep running
 * totals for each side and write those totals inside a Realm write. getPoints uses fixed win, draw
 * and loss values, while multiSportPoints looks up points in score-difference bands from the
 * multi-sport settings.
 */
package com.ralvotia.calcs

import com.ralvotia.dbtables.GamePoints
import com.ralvotia.dbtables.MultiSportSettings
import com.ralvotia.dbtables.RealmGameResult
import com.ralvotia.dbtables.RealmSchedule
import com.ralvotia.dbtables.RealmSettings
import io.realm.Realm
import io.realm.RealmList

class CalcPoints(private val schedule: RealmSchedule, private val settings : RealmSettings) {

    /**
     * Bands come from a list of first-round settings followed by second-round settings, indexed by
     * schedule.tab; a tab past the end of that list throws.
     */
    fun multiSportPoints() {
        val sportSettingsList = RealmList<MultiSportSettings>()
        sportSettingsList.addAll(settings.multiSportSettings.where().equalTo("isFirstRound", true).findAll())
        sportSettingsList.addAll(settings.multiSportSettings.where().equalTo("isSecondRound", true).findAll())
        val points: RealmList<GamePoints> = sportSettingsList[schedule.tab]!!.gamePoints
        val resultList: RealmList<RealmGameResult> = schedule.resultList
        var points1 = 0
        var points2 = 0
        // Points add up over all results, as in getPoints.
        for (gameResult in resultList) {
            val result1 = gameResult.result1
            val result2 = gameResult.result2
            if (result1 != null) {
                if (result2 != null) {
                    var diff1 = result1 - result2
                    var diff2 = result2 - result1
                    // Look up the points for the goal difference of each side
                    val pointsRes1: GamePoints? = points.where().lessThanOrEqualTo("diffMin", diff1).and().greaterThanOrEqualTo("diffMax", diff1).findFirst()
                    val pointRes2: GamePoints? = points.where().lessThanOrEqualTo("diffMin", diff2).and().greaterThanOrEqualTo("diffMax", diff2).findFirst()
                    points1 += pointsRes1!!.points
                    points2 += pointRes2!!.points
                }
            }
            // Totals are stored after each result. The write is direct when the default Realm is
            // already in a transaction, because executeTransaction cannot be nested, and is
            // wrapped in one otherwise.
            val finalPoints1 = points1
            val finalPoints2 = points2
            Realm.getDefaultInstance().use { realm ->
                if (realm.isInTransaction) {
                    schedule.points1 = finalPoints1
                    schedule.points2 = finalPoints2
                } else {
                    realm.executeTransaction {
                        schedule.points1 = finalPoints1
                        schedule.points2 = finalPoints2
                    }
                }
            }
        }
    }

    /**
     * Win, draw and loss default to 3, 1 and 0 and are replaced only when pointsPer has exactly
     * three entries, in that order. With the defaults, results 2:1 and 1:1 give side 1 3 + 1 = 4
     * and side 2 0 + 1 = 1.
     */
    fun getPoints() {
        var drawPoints = 1
        var winPoints = 3
        var lossPoints = 0
        if (settings.pointsPer.size == 3) {
            winPoints = settings.pointsPer[0]!!
            drawPoints = settings.pointsPer[1]!!
            lossPoints = settings.pointsPer[2]!!
        }
        val resultList: RealmList<RealmGameResult> = schedule.resultList
        var points1 = 0
        var points2 = 0
        for (gameResult in resultList) {
            val result1 = gameResult.result1
            val result2 = gameResult.result2
            if (result1 != null) {
                if (result2 != null) {
                    if (result1 > result2) {
                        points1 += winPoints
                        points2 += lossPoints
                    } else if (result1.equals(result2)) {
                        points1 += drawPoints
                        points2 += drawPoints
                    } else {
                        points1 += lossPoints
                        points2 += winPoints
                    }
                }
            }
            val finalPoints1 = points1
            val finalPoints2 = points2
            Realm.getDefaultInstance().use { realm ->
                if (realm.isInTransaction) {
                    schedule.points1 = finalPoints1
                    schedule.points2 = finalPoints2
                } else {
                    realm.executeTransaction {
                        schedule.points1 = finalPoints1
                        schedule.points2 = finalPoints2
                    }
                }
            }
        }
    }
}
