/*
 * Gives each scheduled game a start time and a field number as GroupTimeField entries. getTimeList
 * expands the settings' date ranges into slot start times. getTimeOrder hands out those slots,
 * first to the group stages group by group and then to the later tabs after a qualification break.
 * multiSportTimeOrder does the same per round for multi-sport events. Once the slot list runs out,
 * further times are extended past its last slot.
 */
package com.ralvotia.calcs

import com.ralvotia.dbtables.GroupTimeField
import com.ralvotia.dbtables.RealmSettings
import org.apache.commons.lang3.ArrayUtils
import java.util.ArrayList
import kotlin.math.floor

class CreateTime constructor(private val settings : RealmSettings) {
    /**
     * Field numbers are n % fields + 1, so they cycle from 1 to the court count.
     */
    private val fields: Int = settings.courts.size

    fun getTimeOrder(): List<GroupTimeField> {
        val groupTimeFields: MutableList<GroupTimeField> = ArrayList()
        val timeList = getTimeList()
        // n counts every game placed so far over all stages; timeSlot indexes timeList for the
        // current row of fields, and currentFinal starts at the last slot and moves on once slots
        // run out.
        var currentGame = 0
        var timeSlot = 0
        var currentFinal = timeList[timeList.size - 1]
        var groupIntArray = IntArray(0)
        val tabs = ArrayList<Int>()
        val teams = ArrayList<Int>()

        val group1 = settings.numberOfGroups.first()!!
        var group2 = 0
        if (settings.numberOfGroups.size > 1) {
            group2 = settings.numberOfGroups[1]!!
        }
        // tabs holds stage boundaries as tab numbers: [0, group1, group1 + group2] with a second
        // group stage, else [0, group1]. Stage i covers tabs[i] up to but not including tabs[i +
        // 1] and has teams[i] teams.
        if(settings.tournament == "withGroupFinals" || settings.tournament == "withInter"){
            tabs.add(currentGame)
            tabs.add(group1)
            tabs.add(group2 + group1)
            teams.add(settings.numberOfTeams)
            teams.add(settings.teamsInIntermediate)
        } else {
            tabs.add(currentGame)
            tabs.add(group1)
            teams.add(settings.numberOfTeams)
        }

        val lastFieldPlay = ArrayList<Int>()
        val numFieldsPlay = ArrayList<Int>()
        var startGroup: Int
        var endGroup: Int
        var n = 0
        for (i in 0 until tabs.size - 1) {
            // Values are appended in tab order from tab 0, so groupIntArray, lastFieldPlay and
            // numFieldsPlay are all indexed by tab.
            val groupTeams = TeamsPerGroup().teamsPerGroup(teams[i], tabs[i + 1] - tabs[i])
            groupIntArray = ArrayUtils.addAll(groupIntArray, *groupTeams)

            startGroup = tabs[i]
            endGroup = tabs[i + 1]
            while (startGroup < endGroup) {
                // lastFieldPlay counts the games placed for a tab, numFieldsPlay the games
                // scheduled in it.
                lastFieldPlay.add(0)
                numFieldsPlay.add(settings.realmSchedules.where().equalTo("tab", startGroup).findAll().size)
                startGroup++
            }
            // Hand out time slots and fields group by group until every game up to this stage is placed

            while (n < settings.realmSchedules.where().lessThan("tab", tabs[i + 1]).findAll().size) {
                startGroup = tabs[i]
                endGroup = tabs[i + 1]
                while (startGroup < endGroup) {
                    if (numFieldsPlay[startGroup] > lastFieldPlay[startGroup]) {
                        // Each pass gives a group half its value, rounded down but at least 1: 5
                        // gives 2 games, 1 gives 1.
                        var gamesPerPass = floor(groupIntArray[startGroup] / 2.0).toInt()
                        if (gamesPerPass == 0) {
                            gamesPerPass = 1
                        }
                        for (m in 0 until gamesPerPass) {
                            // While slots remain, one row of fields shares a slot time: with 2
                            // courts, n = 0 and 1 use timeList[0] on fields 1 and 2, and n = 2
                            // moves to timeList[1].
                            if (timeList.size > timeSlot) {
                                groupTimeFields.add(
                                    GroupTimeField(
                                        startGroup,
                                        timeList[timeSlot],
                                        n % fields + 1
                                    )
                                )
                                lastFieldPlay[startGroup] =  lastFieldPlay[startGroup]+1

                                if ((n + 1) % fields == 0) {
                                    timeSlot += 1
                                }
                            } else {
                                // A new row of fields starts at n % fields == 0.
                                if (n % fields == 0) {
                                    // Rows past the last slot are spaced by play time alone, with
                                    // no break added.
                                    currentFinal += (settings.playTime * 1000 * 60).toLong()
                                }
                                groupTimeFields.add(
                                    GroupTimeField(
                                        startGroup,
                                        currentFinal,
                                        n % fields + 1
                                    )
                                )
                                lastFieldPlay[startGroup] =  lastFieldPlay[startGroup]+1
                            }
                            n++
                        }
                    }
                    startGroup++
                }
            }
        }

        // Later tabs run from the last stage boundary up to the highest tab; max returns null and
        // the !! throws when there are no schedules.
        val endPrep = settings.realmSchedules.max("tab")!!.toInt()
        // Every time in this phase gets breakAfterQualification minutes added, and its entry is
        // marked true.
        val timeBreak =
            (settings.breakAfterQualification * 1000 * 60).toLong()
        var k = tabs[tabs.size - 1]
        if (k <= endPrep) {
            while (k <= endPrep) {
                val games = settings.realmSchedules.where().equalTo("tab", k).findAll().size
                var l = 0
                while (l < games) {
                    if (timeList.size > timeSlot) {
                        groupTimeFields.add(
                            GroupTimeField(
                                k,
                                timeList[timeSlot] + timeBreak,
                                n % fields + 1,
                                true
                            )
                        )
                    } else {
                        // A new row of fields starts at n % fields == 0.
                        if (n % fields == 0) {
                            currentFinal += (settings.playTime * 1000 * 60).toLong()
                        }
                        groupTimeFields.add(
                            GroupTimeField(
                                k,
                                currentFinal + timeBreak,
                                n % fields + 1,
                                true
                            )
                        )
                    }
                    n++
                    l++
                    if (n % fields == 0) {
                        timeSlot += 1
                    }
                }
                k++
            }
        }
        // GroupTimeField() is the comparator, so the returned order is the one it defines, not the
        // order of placement.
        groupTimeFields.sortWith(GroupTimeField())
        return groupTimeFields
    }

    /**
     * Slots run from each start date to the end date at the same index, spaced by play time plus
     * break; a slot starting exactly at the end is left out. Start 9:00, end 10:00, 20 minutes of
     * play and a 10-minute break give 9:00 and 9:30, in milliseconds.
     */
    private fun getTimeList(): List<Long> {
        val startTimes = settings.startDate
        val endTimes = settings.endDate
        val timeList: MutableList<Long> = ArrayList()
        val gameTime = (settings.playTime * 60 * 1000).toLong()
        val timeBreak = settings.breakTime * 60 * 1000
        for (i in startTimes.indices) {
            val end = endTimes[i]!!
            var start = startTimes[i]!!
            while (start < end) {
                timeList.add(start)
                start += timeBreak + gameTime
            }
        }
        return timeList
    }

    fun multiSportTimeOrder(): List<GroupTimeField> {
        val groupTimeFields: MutableList<GroupTimeField> = ArrayList()
        // Tabs below the number of first-round settings take slots from index 0, and playFields
        // keeps their largest game count. Each later round takes slots from index playFields and
        // adds the qualification break.
        val endPrep = settings.realmSchedules.max("tab")!!.toInt()
        val timeBreak =
            (settings.breakAfterQualification * 1000 * 60).toLong()
        val firstRoundSize = settings.multiSportSettings.where().equalTo("isFirstRound", true).findAll().size
        var playFields = 0
        for (i in 0..endPrep) {
            val roundGames = settings.realmSchedules.where().equalTo("tab", i).findAll().size
            val timeList = getTimeList()
            if(i < firstRoundSize) {
                if (playFields < roundGames) playFields = roundGames
                for (prev in 0 until roundGames) {
                    var gameTime = (settings.playTime * 60 * 1000).toLong()
                    var gameBreak = (settings.breakTime * 60 * 1000).toLong()
                    var time: Long
                    // Past the end of the slot list, the time is carried on from the last slot:
                    // with 3 slots, index 4 gives last + 2 × (play + break). An empty slot list
                    // throws here.
                    time = if (timeList.size <= prev) {
                        timeList[timeList.size - 1] + (prev - timeList.size + 1) * (gameTime + gameBreak)
                    } else {
                        timeList[prev]
                    }
                    // The tab number is passed as the field value.
                    groupTimeFields.add(GroupTimeField(i, time, i))
                }
            } else {
                // Later rounds start after the slots used by the first round
                for (prev in playFields until roundGames + playFields) {
                    var gameTime = (settings.playTime * 60 * 1000).toLong()
                    var gameBreak = (settings.breakTime * 60 * 1000).toLong()
                    var time: Long
                    time = if (timeList.size <= prev) {
                        timeList[timeList.size - 1] + (prev - timeList.size + 1) * (gameTime + gameBreak)
                    } else {
                        timeList[prev]
                    }
                    groupTimeFields.add(GroupTimeField(i, time + timeBreak, i))
                }
            }
        }
        return groupTimeFields
    }
}
