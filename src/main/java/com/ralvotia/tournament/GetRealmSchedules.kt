/*
 * Selects the settings' schedules for one tab and round, and orders them, based on the tournament
 * type. Round membership is decided by comparing the tab column against group counts.
 * Knockout-style tabs keep only schedules with maxRanking up to playedOutPlaces, ordered by
 * maxRanking and then sortOrder.
 */
package com.ralvotia.tournament

import com.ralvotia.dbtables.RealmSchedule
import com.ralvotia.dbtables.RealmSettings
import io.realm.RealmResults
import io.realm.Sort

class GetRealmSchedules(private val realmSettings: RealmSettings, private val whichRound: String, private val tab: Int) {

    fun getSchedule(): RealmResults<RealmSchedule> {

        return when (realmSettings.tournament) {

            "withInter" -> {

                // For withInter, numberOfGroups holds the first-round group count and, if present,
                // the intermediate group count. Without a second entry, two intermediate tabs are
                // assumed.
                val firstRoundTabs = realmSettings.numberOfGroups.first()!!
                val secondRoundTabs: Int? = if (realmSettings.numberOfGroups.size > 1) {
                    realmSettings.numberOfGroups[1]
                } else {
                    2
                }
                if (whichRound == "first") {
                    realmSettings.realmSchedules.where().lessThan("tab", firstRoundTabs).sort("sortOrder")
                            .findAll()

                } else {
                    // With secondRoundTabs 2 and firstRoundTabs 4, a tab of 0 or 1 selects
                    // schedule tabs 4 and 5. Any higher tab gets the knockout query for that exact
                    // tab.
                    if (tab < secondRoundTabs!!) {

                        realmSettings.realmSchedules.where().greaterThanOrEqualTo("tab", firstRoundTabs).and().lessThan("tab", firstRoundTabs + secondRoundTabs)
                                .sort("sortOrder")
                                .findAll()
                    } else {

                        // The final sort on the results replaces the query-level sort: highest
                        // maxRanking first, with ties broken by sortOrder.
                        realmSettings.realmSchedules.where().lessThanOrEqualTo("maxRanking", realmSettings.playedOutPlaces)
                                .sort("sortOrder")
                                .equalTo("tab", tab)
                                .findAll()
                                .sort(arrayOf("maxRanking", "sortOrder"), arrayOf(Sort.DESCENDING, Sort.ASCENDING))
                    }
                }
            }
            "multiSport" -> {

                // For multiSport, the first-round tab count is the number of multiSportSettings
                // flagged isFirstRound.
                val firstRoundTabs = realmSettings.multiSportSettings.where().equalTo("isFirstRound", true).findAll().size
                if (whichRound == "first") {
                    realmSettings.realmSchedules.where().lessThan("tab", firstRoundTabs).sort("sortOrder")
                            .findAll()

                } else {
                    realmSettings.realmSchedules.where().greaterThanOrEqualTo("tab", firstRoundTabs).sort("sortOrder")
                            .findAll()
                }

            }
            else -> {

                // For other types, tabs below the first group count show every schedule up to
                // playedOutPlaces, not only that tab's.
                if ((tab >= 0) && (tab < realmSettings.numberOfGroups[0]!!)) {

                    realmSettings.realmSchedules.where().lessThanOrEqualTo("maxRanking", realmSettings.playedOutPlaces)
                            .sort("sortOrder")
                            .findAll()
                } else {
                    if (realmSettings.tournament != "league") {

                        realmSettings.realmSchedules.where().lessThanOrEqualTo("maxRanking", realmSettings.playedOutPlaces)
                                .sort("sortOrder")
                                .equalTo("tab", tab)
                                .findAll()
                                .sort(arrayOf("maxRanking", "sortOrder"), if (realmSettings.tournament == "doubleEli") {
                                    arrayOf(Sort.ASCENDING, Sort.ASCENDING)
                                } else {
                                    arrayOf(Sort.DESCENDING, Sort.ASCENDING)
                                })
                    } else {

                        // A league tab outside the group range still gets the list without the tab
                        // filter.
                        realmSettings.realmSchedules.where().lessThanOrEqualTo("maxRanking", realmSettings.playedOutPlaces).sort("sortOrder")
                                .findAll()
                    }

                }

            }

        }

    }
}
