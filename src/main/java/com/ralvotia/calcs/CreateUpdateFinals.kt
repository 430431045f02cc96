/*
 * Fills in who plays in each knockout fixture of a tournament, writing team names, table indexes
 * and "winner"/"loser" labels onto the RealmSchedule rows reached through the settings object,
 * with all the work run from the constructor. The init block picks a route from
 * settings.tournament. Single and double elimination seed the first tab straight from the table
 * rows. The group formats compute seeding pairs in groupGames, write the first knockout tab in
 * first, then carry results forward tab by tab in sequel. Fixtures are found by Realm queries on
 * tab and maxRanking, and the shared state is tableList, firstFinalSettings and startTab.
 */
package com.ralvotia.calcs

import android.content.Context
import android.util.Log
import com.ralvotia.R
import com.ralvotia.charcodes.StringPosition
import com.ralvotia.dbtables.FirstFinalSettings
import com.ralvotia.dbtables.RealmSchedule
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.RealmTable
import com.ralvotia.dbtables.TableCompare
import io.realm.RealmList
import io.realm.RealmResults
import io.realm.Sort
import java.util.Collections
import java.util.Objects
import kotlin.math.ln
import kotlin.math.pow

/**
 * isInitial only decides whether EliminationRound or DoubleEliminationRound is constructed before
 * the fixtures are filled. isActive chooses between real team names from the table and placeholder
 * labels, and decides whether the seeds at each group position are sorted with TableCompare.
 */
class CreateUpdateFinals(
    private val context: Context,
    private val settings: RealmSettings,
    isInitial: Boolean, isActive: Boolean
) {
    /**
     * Group count from the first numberOfGroups entry; withInter replaces it with the second entry
     * and singleEli sets it to 0. It is added into every tab number queried in first and sequel,
     * and its value at field-initialization time also feeds getTable.
     */
    private var groups = settings.numberOfGroups[0]!!
    /**
     * Nonzero only for withInter, where it holds the first numberOfGroups entry and is added to
     * tab numbers just like groups.
     */
    private var extraGroups = 0
    /**
     * Sizes of the playoff blocks in order. Each block's games carry a maxRanking equal to 1 plus
     * the sizes of all earlier blocks, so [8, 4] gives blocks ranked from 1 and from 9.
     */
    private val teamsInPlayoff: RealmList<Int> = settings.teamsInFinals
    /**
     * Filled by groupGames with one entry per first-round pairing and read by first, so groupGames
     * must run before first.
     */
    private val firstFinalSettings = RealmList<FirstFinalSettings>()
    /**
     * Built while properties are initialized, before init reassigns groups and extraGroups, so for
     * withInter the whichGroup threshold used in getTable is the first numberOfGroups entry plus
     * 0.
     */
    private val tableList: RealmResults<RealmTable> = getTable()

    /**
     * Truncated base-2 log of the largest block: 12 teams give log2 ≈ 3.58, hence 3. A largest
     * block of 0 gives 0, and an empty list makes Collections.max throw.
     */
    private var maxFinalsCount = Collections.max(teamsInPlayoff).let { if (it != 0) (ln(it.toDouble()) / ln(2.0)).toInt() else 0 }
    private var teamsInGroupStage = settings.numberOfTeams
    /**
     * Set by first and sequel for each block as maxFinalsCount minus that block's truncated log2,
     * so a smaller block starts its first round in a later tab than the largest one.
     */
    private var startTab = 0
    /**
     * Every query below filters this sortOrder-ordered result, so indexes such as
     * schedules[setting.id] and schedulesFoot[who / 2] count games in sortOrder.
     */
    private val schedules = settings.realmSchedules.sort("sortOrder", Sort.ASCENDING)

    init {

        // Any tournament value other than these four leaves every schedule untouched.
        when (settings.tournament) {
            "singleEli" -> {
                // Single elimination is handled as one block holding all teams.
                teamsInPlayoff.clear()
                teamsInPlayoff.add(settings.numberOfTeams)
                // With the +1, sequel computes startTab = 1 for this block, and with groups = 0 it
                // reads tab i and writes tab i + 1, starting from tab 1, which eliRoundOnly fills.
                // For example, 12 teams truncate to 3, so maxFinalsCount is 4 and sequel fills
                // tabs 2 and 3.
                maxFinalsCount = Collections.max(teamsInPlayoff).let { if (it != 0) (ln(it.toDouble()) / ln(2.0)).toInt() + 1 else 0 }
                groups = 0
                // The new instance is not stored; it is only constructed, and only on the initial
                // run.
                if (isInitial) EliminationRound(context,settings)
                eliRoundOnly()
                sequel()
            }

            "doubleEli" -> {
                // Double elimination seeds tab 1 the same way, then routes winners and losers
                // through the lanes kept in maxRanking 1 to 4.
                if (isInitial) DoubleEliminationRound(context,settings)
                eliRoundOnly()
                sequelDoubleElimination()
            }

            "withInter" -> {
                // The second numberOfGroups entry becomes the group count for seeding, and the
                // first becomes an extra tab offset. Seeding counts teamsInIntermediate instead of
                // numberOfTeams.
                groups = settings.numberOfGroups[1]!!
                extraGroups = settings.numberOfGroups[0]!!
                maxFinalsCount = Collections.max(teamsInPlayoff).let { if (it != 0) (ln(it.toDouble()) / ln(2.0)).toInt() else 0 }
                teamsInGroupStage = settings.teamsInIntermediate
                if (isInitial) EliminationRound(context,settings)

                // Order matters: groupGames fills firstFinalSettings, first consumes it, and
                // sequel reads the first-round tab that first has just written.
                groupGames(isActive)
                first(isActive)
                sequel()
            }

            "withEli" -> {
                if (isInitial) EliminationRound(context,settings)
                groupGames(isActive)
                first(isActive)
                sequel()
            }
        }
    }

    /**
     * Returns the sport's standings rows sorted by group, then by position in group, so each
     * group's rows are contiguous. A row's index here is what groupGames stores as a table place.
     * For withInter, only rows whose whichGroup is at least groups + extraGroups are kept.
     */
    private fun getTable(): RealmResults<RealmTable> {

        return if ("withInter" == settings.tournament) {
            settings.realmTables.where().equalTo("sportId", settings.sportId).and()
                .greaterThanOrEqualTo("whichGroup", groups + extraGroups)
                .findAll()
                .sort("whichGroup", Sort.ASCENDING, "groupPosition", Sort.ASCENDING)
        } else {
            settings.realmTables.where().equalTo("sportId", settings.sportId)
                .findAll()
                .sort("whichGroup", Sort.ASCENDING, "groupPosition", Sort.ASCENDING)

        }
    }

    /**
     * Seeds tab 1 straight from table order: the k-th game (from 0) among tab 1, maxRanking 1 gets
     * rows 2k and 2k+1, so the third game gets rows 4 and 5. team1id and team2id store those row
     * indexes, not the rows' teamId, and tableList must hold two rows per game.
     */
    private fun eliRoundOnly() {
        var teamPosition = 0 // Team position in table.
        for (schedule in schedules.where().equalTo("tab", 1).and().equalTo("maxRanking", 1).findAll()) {
            schedule.team1 = tableList[teamPosition]!!.team
            schedule.team1id = teamPosition
            teamPosition++
            schedule.team2 = tableList[teamPosition]!!.team
            schedule.team2id = teamPosition
            teamPosition++
        }
    }


    /**
     * Computes the first knockout pairings for group formats and stores one FirstFinalSettings
     * entry per game. The cross-group ranking scheme is used when the first block's size is not
     * divisible by the group count or there is a single group. Otherwise a fixed crossover between
     * neighbouring groups is used. groups must be nonzero for the % below.
     */
    private fun groupGames(isActive: Boolean) {

        // Rows per group, rounded up, so 10 teams in 4 groups give 3; this bounds the position
        // loop.
        val teamsPerGroup = Math.ceil(teamsInGroupStage.toDouble() / groups).toInt()
        // Only the first block's size picks the scheme; later blocks go through the same branch.
        val remainder = teamsInPlayoff[0] % groups
        // Used below as a per-group base index into tableList: teams[g] + position is the row of
        // the team at that position in group g.
        val teams = TeamsPerGroup().teamsPerGroupAscending(teamsInGroupStage, groups)
        // These three parallel lists form one seeding order: entry k holds the group position,
        // group index and table row of the k-th seed.
        val pos = ArrayList<Int>()
        val group = ArrayList<Int>()
        val tablePlace = ArrayList<Int>()

        if (remainder != 0 || groups == 1) { // checks if we have leftovers

            val tableCompareList = ArrayList<TableCompare>()

            // getting data
            for (whichPos in 0 until teamsPerGroup) {
                // For one group position, collects one candidate from each group so they can be
                // ranked against each other.
                for (whichGroup in 0 until groups) {
                    // Stops this position's scan at the first group whose row index equals
                    // settings.numberOfTeams; any groups after it are skipped for this position.
                    if (teams[whichGroup] + whichPos == settings.numberOfTeams) break
                    val table = tableList[teams[whichGroup] + whichPos]
                    tableCompareList.add(
                        TableCompare()
                    )
                    // The element just added sits at index whichGroup because the list is cleared
                    // after each position and one element is added per group.
                    tableCompareList[whichGroup].whichGroup = table!!.whichGroup
                    tableCompareList[whichGroup].points = table.points
                    tableCompareList[whichGroup].goalsScored = table.goalsScored
                    tableCompareList[whichGroup].goalsReceived = table.goalsReceived
                    // teamId carries the group index here, and the saving loop reads it back as
                    // the group.
                    tableCompareList[whichGroup].teamId = whichGroup

                    // whichGroup is overwritten: with a single group every candidate gets 0,
                    // otherwise each gets the current position.
                    if (groups == 1) {
                        tableCompareList[whichGroup].whichGroup = 0
                    } else {
                        tableCompareList[whichGroup].whichGroup = whichPos
                    }
                }
                // Only active tournaments reorder candidates with the TableCompare comparator;
                // otherwise a position's seeds stay in group order.
                if (isActive) {
                    Collections.sort(tableCompareList, TableCompare())
                }

                // saving data
                for (cur in tableCompareList) {
                    val group1 = cur.teamId
                    pos.add(whichPos) // Position in group
                    group.add(group1) // Group
                    tablePlace.add(teams[group1] + whichPos) // ID in table
                }
                // Cleared so the next position starts again at index 0, which the whichGroup
                // indexing above relies on.
                tableCompareList.clear()
            }

            // Pairs seeds from the two ends of each block, first against last. With blocks [8, 4],
            // block 0 pairs indexes 0-7, 1-6, 2-5 and 3-4. Then startPoint becomes 8 and endPoint
            // 2*8 + 4 = 20, so block 1 pairs 8-11 and 9-10.
            var endPoint = teamsInPlayoff[0]
            var startPoint = 0
            for (x in teamsInPlayoff.indices) {

                var position = 0
                // Runs half the block size times: y walks the first half of the block while y1
                // mirrors it from the block's end.
                for (y in startPoint until teamsInPlayoff[x] / 2 + startPoint) {
                    val y1 = endPoint - y - 1

                    val pos1 = pos[y]
                    val group1 = group[y]
                    val tablePlace1 = tablePlace[y]
                    val pos2 = pos[y1]
                    val group2 = group[y1]
                    val tablePlace2 = tablePlace[y1]

                    // Each entry records the block index x and a running game number within the
                    // block, then each team's group position, group index and table row.
                    firstFinalSettings.add(
                        FirstFinalSettings(
                            x,
                            position++,
                            pos1,
                            group1,
                            tablePlace1,
                            pos2,
                            group2,
                            tablePlace2
                        )
                    )
                }
                startPoint += teamsInPlayoff[x]

                // The next block's pairs mirror inside it: its first and last index add up to
                // endPoint - 1.
                if (x + 1 < teamsInPlayoff.size) {
                    endPoint = 2 * startPoint + teamsInPlayoff[x + 1]
                }
            }

        } else {
            // Crossover scheme: every group sends the same run of positions into each block.
            // endPos is the exclusive end of this block's position range and posX its start, so a
            // first block of 8 with 4 groups covers positions 0 and 1.
            var endPos = teamsInPlayoff[0] / groups
            var posX = 0

            for (x in teamsInPlayoff.indices) {
                // Group offsets of the two teams in a pairing
                val x1 = intArrayOf(0, 1)
                val x2 = intArrayOf(1, 0)

                // A block with exactly one team per group needs one pass; larger blocks need two,
                // with the group roles swapped in the second. With 4 groups and 8 teams, pass 0
                // pairs group 0 position 0 with group 1 position 1, and group 2 position 0 with
                // group 3 position 1. Pass 1 pairs group 1 position 0 with group 0 position 1, and
                // group 3 position 0 with group 2 position 1.
                val loops = if (teamsInPlayoff[x] != groups) {
                    2
                } else {
                    1
                }

                // position runs on across both passes, so games are numbered consecutively within
                // the block.
                var position = 0

                for (z in 0 until loops) {

                    // Position pairs covered per pass, computed as size / groups / 2. For 16 teams
                    // in 4 groups this gives 2, matching positions 0 with 3 and 1 with 2.
                    val repeat = if (teamsInPlayoff[x] != groups) {
                        teamsInPlayoff[x] / groups / 2
                    } else {
                        1
                    }

                    // The modulo below resets l to 0 after the last repeat, so the second pass
                    // starts again at the top of the range.
                    var l = 0
                    for (ignored in 0 until repeat) {

                        for (i in 0 until groups step 2) {

                            // The first team sits l places from the start of the position range,
                            // the second l places from its end.
                            val tablePlace1 = teams[i + x1[z]] + posX + l
                            val tablePlace2 = teams[i + x2[z]] + endPos - 1 - l

                            firstFinalSettings.add(
                                FirstFinalSettings(
                                    x,
                                    position,
                                    posX + l,
                                    i + x1[z],
                                    tablePlace1,
                                    endPos - 1 - l,
                                    i + x2[z],
                                    tablePlace2
                                )
                            )

                            position++
                        }
                        // Each pass over the groups takes the next pair of positions.
                        l++
                        l %= repeat
                    }
                }
                // The next block takes the following run of positions. After [8, 4] with 4 groups,
                // block 1 covers position 2 only, so it pairs the third-placed teams of groups 0
                // and 1, and of groups 2 and 3.
                if (x + 1 < teamsInPlayoff.size) {
                    val nextEndPos = teamsInPlayoff[x + 1] / groups + endPos
                    posX = endPos
                    endPos = nextEndPos
                }
            }
        }
    }

    /**
     * Writes the first knockout tab of each block from firstFinalSettings. A block's games sit at
     * tab startTab + groups + extraGroups, with maxRanking equal to 1 plus all earlier block
     * sizes, and setting.id indexes those games in sortOrder. Inactive tournaments get placeholder
     * labels built from group and position; active ones get the real team names and teamIds from
     * the stored table rows.
     */
    private fun first(isActive: Boolean) {
        var ranking = 1
        var groupNumber = 0

        for (x in teamsInPlayoff) {

            // A block of size 0 gives logarithm 0.
            val logarithm = if (x != 0) ln(x.toDouble()) / ln(2.0) else 0.0
            val logarithmToInt = logarithm.toInt()

            // With a largest block of 8 and this block of 4, startTab = 3 - 2 = 1, one tab after
            // the largest block, which starts at 0.
            startTab = maxFinalsCount - logarithmToInt

            val schedules = schedules.where()
                .equalTo("tab", startTab + groups + extraGroups).and()
                .equalTo("maxRanking", ranking).findAll()

            // Advanced after the query has used the current value, so [8, 4] queries maxRanking 1
            // and then 9.
            ranking += x

            // Decides the label style per block from this block's own size, while groupGames chose
            // its scheme from the first block only.
            val remainder = x % groups

            if (!isActive) {

                for (setting in firstFinalSettings) {

                    // Entries are matched to this block through whichFinal against groupNumber,
                    // which counts blocks from 0.
                    if (setting.whichFinal == groupNumber) {

                        val group1 = setting.group1
                        val group2 = setting.group2
                        val pos1 = setting.pos1
                        val pos2 = setting.pos2
                        val tableId1 = setting.table1
                        val tableId2 = setting.table2

                        val group_1 = StringPosition().getSinglePosition(group1)
                        val group_2 = StringPosition().getSinglePosition(group2)
                        val pos_1 = StringPosition().getSinglePosition(pos1)
                        val pos_2 = StringPosition().getSinglePosition(pos2)

                        val schedule = schedules[setting.id]

                        val group = context.getString(R.string.group)

                        // Placeholder text only; team1id and team2id hold table row indexes.
                        // Blocks not divisible by groups show getSinglePosition of the group
                        // index, the group word and getSinglePosition of the position. Divisible
                        // blocks show the position text, the group word and the 1-based group
                        // number.
                        if (remainder != 0) {
                            schedule!!.team1id = tableId1
                            schedule.team1 = "$group_1 $group $pos_1"

                            schedule.team2id = tableId2
                            schedule.team2 = "$group_2 $group $pos_2"

                        } else {
                            schedule!!.team1id = tableId1
                            schedule.team1 = "$pos_1 $group ${group1 + 1}"

                            schedule.team2id = tableId2
                            schedule.team2 = "$pos_2 $group ${group2 + 1}"
                        }
                    }
                }
            } else {

                for (setting in firstFinalSettings) {
                    if (setting.whichFinal == groupNumber) {

                        // Here team1id and team2id get each row's teamId, unlike the row indexes
                        // written in the inactive branch.
                        val table1 = tableList[setting.table1]
                        val table2 = tableList[setting.table2]

                        val schedule = schedules[setting.id]
                        schedule!!.team1id = table1!!.teamId
                        schedule.team1 = table1.team

                        schedule.team2id = table2!!.teamId
                        schedule.team2 = table2.team
                    }
                }
            }
            groupNumber++
        }
    }

    /**
     * Carries each block forward round by round: round i reads the games of tab i - 1 and writes
     * both the winner and the loser of each source game into tab i, so every place in a block gets
     * played out. Games 2k and 2k+1 feed target game k, the even one into team1 and the odd one
     * into team2. posX counts teams in earlier blocks and keeps each block's maxRanking values
     * apart.
     */
    private fun sequel() {
        var posX = 0

        for (x in teamsInPlayoff) {

            val log1 = if (x != 0) ln(x.toDouble()) / ln(2.0) else 0.0
            val log1_int = log1.toInt()
            startTab = maxFinalsCount - log1_int

            // A block of one team gets no rounds. Otherwise the loop below fills truncated log2(x)
            // - 1 later tabs, so a block of 8 fills two tabs after its first.
            val log2 = if (x != 1) (ln(x.toDouble()) / ln(2.0)) else 0.0
            val log2_int = log2.toInt()
            for (i in 1 until log2_int) { // Tab in single final round
                var position = 0
                for (ignored in 0 until 2.0.pow(i.toDouble()).toInt() / 2) { // Writing 2 members per time.
                    // maxRanking splits the block into 2^i bands, each with its own target game,
                    // using integer division of x * position. For x = 8, posX = 0, i = 1, winners
                    // go to maxRanking 1 and losers to 1 + 8/2 = 5. At i = 2, position 0 gives 1
                    // and 3, and position 2 gives 5 and 7.
                    val maxRanking =
                        posX + 1 + x * position / 2.0.pow(i.toDouble()).toInt()
                    val schedulesFoot1 = schedules.where()
                        .equalTo("tab", groups + i + startTab + extraGroups).and()
                        .equalTo("maxRanking", maxRanking).findAll()

                    val maxRanking2 =
                        posX + 1 + x * (position + 1) / 2.0.pow(i.toDouble())
                            .toInt()
                    val schedulesFoot2 = schedules.where()
                        .equalTo("tab", groups + i + startTab + extraGroups).and()
                        .equalTo("maxRanking", maxRanking2).findAll()

                    // Equal to maxRanking, because the source games of a band carry the same
                    // maxRanking in the previous tab.
                    val maxRankingCompare =
                        posX + 1 + x * position / 2.0.pow(i.toDouble()).toInt()
                    val schedulesList = schedules.where()
                        .equalTo("tab", groups + (i - 1) + startTab + extraGroups).and()
                        .equalTo("maxRanking", maxRankingCompare).findAll()

                    // A game counts as played once any of its results has a non-empty result1.
                    for (who in 0 until schedulesList.size) {
                        var result = false
                        for (result1 in Objects.requireNonNull(schedulesList[who]).resultList) {
                            if (result1!!.result1 != null && result1.result1.toString().length > 0) {
                                result = true
                            }
                        }

                        // Unplayed: the winner label goes to the maxRanking game and the loser
                        // label to the maxRanking2 game, both naming the source gameIdString. Both
                        // outcomes of the points test write these same labels.
                        if (!result) {
                            // Any exception, such as an index past the end of a target list, is
                            // logged, and the remaining source games are still processed.
                            try {
                                if (who % 2 != 0) {
                                    if (Objects.requireNonNull(schedulesList[who]).points1 > Objects.requireNonNull(
                                            schedulesList[who]
                                        ).points2
                                    ) {
                                        Objects.requireNonNull(schedulesFoot1[who / 2]).team2 =
                                            context.getString(R.string.winner) + " " + Objects.requireNonNull(
                                                schedulesList[who]
                                            ).gameIdString

                                        Objects.requireNonNull(schedulesFoot2[who / 2]).team2 =
                                            context.getString(R.string.loser) + " " + Objects.requireNonNull(
                                                schedulesList[who]
                                            ).gameIdString

                                    } else {
                                        Objects.requireNonNull(schedulesFoot1[who / 2]).team2 =
                                            context.getString(R.string.winner) + " " + Objects.requireNonNull(
                                                schedulesList[who]
                                            ).gameIdString

                                        Objects.requireNonNull(schedulesFoot2[who / 2]).team2 =
                                            context.getString(R.string.loser) + " " + Objects.requireNonNull(
                                                schedulesList[who]
                                            ).gameIdString
                                    }
                                } else {
                                    if (Objects.requireNonNull(schedulesList[who]).points1 > Objects.requireNonNull(
                                            schedulesList[who]
                                        ).points2
                                    ) {
                                        Objects.requireNonNull(schedulesFoot1[who / 2]).team1 =
                                            context.getString(R.string.winner) + " " + Objects.requireNonNull(
                                                schedulesList[who]
                                            ).gameIdString

                                        Objects.requireNonNull(schedulesFoot2[who / 2]).team1 =
                                            context.getString(R.string.loser) + " " + Objects.requireNonNull(
                                                schedulesList[who]
                                            ).gameIdString
                                    } else {
                                        Objects.requireNonNull(schedulesFoot1[who / 2]).team1 =
                                            context.getString(R.string.winner) + " " + Objects.requireNonNull(
                                                schedulesList[who]
                                            ).gameIdString

                                        Objects.requireNonNull(schedulesFoot2[who / 2]).team1 =
                                            context.getString(R.string.loser) + " " + Objects.requireNonNull(
                                                schedulesList[who]
                                            ).gameIdString
                                    }
                                }
                            } catch (e: Exception) {
                                Log.d("CreateUpdateFinals", "Exception: $e")
                            }
                        } else {

                            try {
                                // Played: team1 wins only when points1 > points2, so equal points
                                // count as a win for team2.
                                if (who % 2 == 0) {
                                    if (Objects.requireNonNull(schedulesList[who]).points1 > Objects.requireNonNull(
                                            schedulesList[who]
                                        ).points2
                                    ) {
                                        Objects.requireNonNull(schedulesFoot1[who / 2]).team1 =
                                            Objects.requireNonNull(schedulesList[who]).team1

                                        Objects.requireNonNull(schedulesFoot2[who / 2]).team1 =
                                            Objects.requireNonNull(schedulesList[who]).team2
                                    } else {
                                        Objects.requireNonNull(schedulesFoot1[who / 2]).team1 =
                                            Objects.requireNonNull(schedulesList[who]).team2

                                        Objects.requireNonNull(schedulesFoot2[who / 2]).team1 =
                                            Objects.requireNonNull(schedulesList[who]).team1
                                    }
                                } else {
                                    if (Objects.requireNonNull(schedulesList[who]).points1 > Objects.requireNonNull(
                                            schedulesList[who]
                                        ).points2
                                    ) {
                                        Objects.requireNonNull(schedulesFoot1[who / 2]).team2 =
                                            Objects.requireNonNull(schedulesList[who]).team1

                                        Objects.requireNonNull(schedulesFoot2[who / 2]).team2 =
                                            Objects.requireNonNull(schedulesList[who]).team2
                                    } else {
                                        Objects.requireNonNull(schedulesFoot1[who / 2]).team2 =
                                            Objects.requireNonNull(schedulesList[who]).team2

                                        Objects.requireNonNull(schedulesFoot2[who / 2]).team2 =
                                            Objects.requireNonNull(schedulesList[who]).team1
                                    }
                                }
                            } catch (e: Exception) {
                                Log.d("CreateUpdateFinals", "Exception: $e")
                            }
                        }

                    }

                    position += 2 // for 2 elements.
                }
            }
            // The next block's maxRanking values start after this block's teams.
            posX += x
        }


    }

    /**
     * Routes double-elimination games tab by tab, using maxRanking as a lane: 1 for the winners
     * path, 2 and 3 for successive losers stages, and 4 for the final at index 0. Each tab reads
     * lanes 1 to 3 of the previous tab and writes lanes 1 to 4 of this one. Each source supplies
     * winner/loser labels until it is played, then real names chosen by points1 > points2.
     */
    private fun sequelDoubleElimination() {

        val numberOfTeams = settings.numberOfTeams
        // endTab is exclusive, so 12 teams truncate to 3, endTab is 5, and tabs 2 to 4 are filled,
        // with tab 4 also filling the final.
        val endTab = if (numberOfTeams != 0) (ln(numberOfTeams.toDouble()) / ln(2.0)).toInt() + 2 else 2
        val winnerLabel = context.getString(R.string.winner)
        val loserLabel = context.getString(R.string.loser)

        for (tab in 2 until endTab) {

            val schedulesFoot = schedules.where().equalTo("tab", tab).and().equalTo("maxRanking", 1).findAll()
            val schedulesFoot2 = schedules.where().equalTo("tab", tab).and().equalTo("maxRanking", 2).findAll()
            val schedulesFoot3 = schedules.where().equalTo("tab", tab).and().equalTo("maxRanking", 3).findAll()
            val schedulesFoot4 = schedules.where().equalTo("tab", tab).and().equalTo("maxRanking", 4).findAll()
            val schedulesAscending = schedules.where().equalTo("tab", tab - 1).and().equalTo("maxRanking", 1).findAll()
            val schedulesAscending2 = schedules.where().equalTo("tab", tab - 1).and().equalTo("maxRanking", 2).findAll()
            val schedulesAscending3 = schedules.where().equalTo("tab", tab - 1).and().equalTo("maxRanking", 3).findAll()

            // Routes each previous winners-path game: its winner goes into this tab's lane 1 at
            // index who / 2, and its loser into lane 2.
            for (who in schedulesAscending.indices) {

                var sequelCreated = false

                for (result in Objects.requireNonNull(schedulesAscending[who]).resultList) {
                    if (result!!.result1 != null && result.result1.toString().length > 0) {
                        sequelCreated = true
                    }
                }
                // With 4 lane-2 games, half is 2, so on odd tabs who 0, 1, 2 and 3 map to 2, 3, 0
                // and 1.
                var z = who
                if (tab % 2 != 0) { // Loser slots are rotated by half on odd tabs.
                    (schedulesFoot2.size / 2).also { z = if (who >= it) who - it else it + who }
                }
                if (!sequelCreated) {
                    val dash1 =
                        winnerLabel + " " + Objects.requireNonNull(schedulesAscending[who]).gameIdString
                    val dash2 =
                        loserLabel + " " + Objects.requireNonNull(schedulesAscending[who]).gameIdString

                    // On tab 2, two first-round losers meet in lane-2 game who / 2. From tab 3 on,
                    // each loser takes team1 of lane-2 game z, and the second loop fills team2.
                    if (who % 2 != 0) {
                        Objects.requireNonNull(schedulesFoot[who / 2]).team2 =
                            dash1 // Winners -> Ascending path
                        if (tab > 2) Objects.requireNonNull(schedulesFoot2[z]).team1 =
                            dash2 // Loser -> Descending path
                        else Objects.requireNonNull(schedulesFoot2[who / 2]).team2 = dash2
                    } else {
                        // The index guard skips the winner when this tab has no lane-1 game at who
                        // / 2.
                        if (who / 2 < schedulesFoot.size) Objects.requireNonNull(schedulesFoot[who / 2]).team1 =
                            dash1 // Winners -> Ascending path
                        if (tab > 2) Objects.requireNonNull(schedulesFoot2[z]).team1 =
                            dash2 // Loser -> Descending path
                        else Objects.requireNonNull(schedulesFoot2[who / 2]).team1 = dash2
                    }
                } else {
                    if (who % 2 == 0) {
                        // Equal points send team2 forward as the winner.
                        if (Objects.requireNonNull(schedulesAscending[who]).points1 > Objects.requireNonNull(
                                schedulesAscending[who]
                            ).points2
                        ) {
                            if (who / 2 < schedulesFoot.size) Objects.requireNonNull(schedulesFoot[who / 2]).team1 =
                                Objects.requireNonNull(schedulesAscending[who]).team1
                            if (tab > 2) Objects.requireNonNull(schedulesFoot2[z]).team1 =
                                Objects.requireNonNull(schedulesAscending[who]).team2
                            else Objects.requireNonNull(schedulesFoot2[who / 2]).team1 =
                                Objects.requireNonNull(schedulesAscending[who]).team2
                        } else {
                            if (who / 2 < schedulesFoot.size) Objects.requireNonNull(schedulesFoot[who / 2]).team1 =
                                Objects.requireNonNull(schedulesAscending[who]).team2
                            if (tab > 2) Objects.requireNonNull(schedulesFoot2[z]).team1 =
                                Objects.requireNonNull(schedulesAscending[who]).team1
                            else Objects.requireNonNull(schedulesFoot2[who / 2]).team1 =
                                Objects.requireNonNull(schedulesAscending[who]).team1
                        }
                    } else {
                        if (Objects.requireNonNull(schedulesAscending[who]).points1 > Objects.requireNonNull(
                                schedulesAscending[who]
                            ).points2
                        ) {
                            Objects.requireNonNull(schedulesFoot[who / 2]).team2 =
                                Objects.requireNonNull(schedulesAscending[who]).team1
                            if (tab > 2) Objects.requireNonNull(schedulesFoot2[z]).team1 =
                                Objects.requireNonNull(schedulesAscending[who]).team2
                            else Objects.requireNonNull(schedulesFoot2[who / 2]).team2 =
                                Objects.requireNonNull(schedulesAscending[who]).team2
                        } else {
                            Objects.requireNonNull(schedulesFoot[who / 2]).team2 =
                                Objects.requireNonNull(schedulesAscending[who]).team2
                            if (tab > 2) Objects.requireNonNull(schedulesFoot2[z]).team1 =
                                Objects.requireNonNull(schedulesAscending[who]).team1
                            else Objects.requireNonNull(schedulesFoot2[who / 2]).team2 =
                                Objects.requireNonNull(schedulesAscending[who]).team1
                        }
                    }
                }
            }


            // Creating second fixtures for the losers bracket.

            for (who in 0 until schedulesAscending2.size) {

                // These flags mark whether the previous winners game, the previous lane-2 game,
                // the previous lane-3 game (only from tab 4) and this tab's lane-2 game at index
                // who each have a non-empty result1.
                var everAscending = false
                var everDescending = false
                var everAscending3 = false
                var everSecond = false

                if (who < schedulesAscending.size) for (result in Objects.requireNonNull<RealmSchedule>(
                    schedulesAscending[who]
                ).resultList) {
                    if (result!!.result1 != null && result.result1.toString().length > 0) {
                        everAscending = true
                    }
                }

                for (result in Objects.requireNonNull(schedulesAscending2[who]).resultList) {
                    if (result!!.result1 != null && result.result1.toString().length > 0) {
                        everDescending = true
                    }
                }

                if (tab > 3 && who < schedulesAscending3.size) {
                    for (result in Objects.requireNonNull(schedulesAscending3[who]).resultList) {
                        if (result!!.result1 != null && result.result1.toString().length > 0) {
                            everAscending3 = true
                        }
                    }
                }

                if (who < schedulesFoot2.size) {
                    for (result in Objects.requireNonNull(schedulesFoot2[who]).resultList) {
                        if (result!!.result1 != null && result.result1.toString().length > 0) {
                            everSecond = true
                        }
                    }
                }

                // Two lane-2 games of this tab feed one lane-3 game: who 0 and 1 go to game 0, the
                // even one into team1.
                val z = who / 2

                // team2 of this tab's lane-2 game comes from the previous tab's lane 2 up to tab
                // 3, and from the previous tab's lane 3 after that.
                if (tab <= 3) {
                    if (!everDescending) {
                        Objects.requireNonNull(schedulesFoot2[who]).team2 =
                            winnerLabel + " " + Objects.requireNonNull(schedulesAscending2[who]).gameIdString
                    } else {
                        if (Objects.requireNonNull(schedulesAscending2[who]).points1 > Objects.requireNonNull(
                                schedulesAscending2[who]
                            ).points2
                        ) Objects.requireNonNull(schedulesFoot2[who]).team2 =
                            Objects.requireNonNull(schedulesAscending2[who]).team1
                        else Objects.requireNonNull(schedulesFoot2[who]).team2 =
                            Objects.requireNonNull(schedulesAscending2[who]).team2
                    }
                } else {
                    if (who < schedulesAscending3.size) {
                        if (!everAscending3) {
                            Objects.requireNonNull(schedulesFoot2[who]).team2 =
                                winnerLabel + " " + Objects.requireNonNull(schedulesAscending3[who]).gameIdString
                        } else {
                            if (Objects.requireNonNull(schedulesAscending3[who]).points1 > Objects.requireNonNull(
                                    schedulesAscending3[who]
                                ).points2
                            ) Objects.requireNonNull(schedulesFoot2[who]).team2 =
                                Objects.requireNonNull(schedulesAscending3[who]).team1
                            else Objects.requireNonNull(schedulesFoot2[who]).team2 =
                                Objects.requireNonNull(schedulesAscending3[who]).team2
                        }
                    }
                }

                    // On the last tab, the previous winners game also fills the final. Its winner
                    // takes team1 of lane-4 game 0, its loser becomes team1 of lane-2 game who,
                    // and that lane-2 game's winner takes the final's team2.
                    if (tab == endTab - 1) {
                        if (who < schedulesFoot2.size && who < schedulesAscending.size) {
                            if (!everAscending) {
                                Objects.requireNonNull(schedulesFoot2[who]).team1 =
                                    loserLabel + " " + Objects.requireNonNull(
                                        schedulesAscending[who]
                                    ).gameIdString
                                Objects.requireNonNull(schedulesFoot4[0]).team1 =
                                    winnerLabel + " " + Objects.requireNonNull(
                                        schedulesAscending[who]
                                    ).gameIdString
                            } else {
                                if (Objects.requireNonNull(schedulesAscending[who]).points1 > Objects.requireNonNull(
                                        schedulesAscending[who]
                                    ).points2
                                ) Objects.requireNonNull(schedulesFoot2[who]).team1 =
                                    Objects.requireNonNull(schedulesAscending[who]).team2
                                else Objects.requireNonNull(schedulesFoot2[who]).team1 =
                                    Objects.requireNonNull(schedulesAscending[who]).team1

                                if (Objects.requireNonNull(schedulesAscending[who]).points1 > Objects.requireNonNull(
                                        schedulesAscending[who]
                                    ).points2
                                ) Objects.requireNonNull(schedulesFoot4[0]).team1 =
                                    Objects.requireNonNull(schedulesAscending[who]).team1
                                else Objects.requireNonNull(schedulesFoot4[0]).team1 =
                                    Objects.requireNonNull(schedulesAscending[who]).team2
                            }

                            if (!everSecond) {
                                Objects.requireNonNull(schedulesFoot4[0]).team2 =
                                    winnerLabel + " " + Objects.requireNonNull(
                                        schedulesFoot2[who]
                                    ).gameIdString
                            } else {
                                if (Objects.requireNonNull(schedulesFoot2[who]).points1 > Objects.requireNonNull(
                                        schedulesFoot2[who]
                                    ).points2
                                ) Objects.requireNonNull(schedulesFoot4[0]).team2 =
                                    Objects.requireNonNull(schedulesFoot2[who]).team1
                                else Objects.requireNonNull(schedulesFoot4[0]).team2 =
                                    Objects.requireNonNull(schedulesFoot2[who]).team2
                            }
                        }
                    }

                // Winners of this tab's lane-2 games move on to lane 3; the bounds checks skip
                // pairs that have no lane-3 game.
                if (who < schedulesFoot2.size && z < schedulesFoot3.size) {
                    if (!everSecond) {
                        if (who % 2 == 0) {

                            Objects.requireNonNull(schedulesFoot3[z]).team1 =
                                winnerLabel + " " + Objects.requireNonNull(schedulesFoot2[who]).gameIdString

                        } else {

                            Objects.requireNonNull(schedulesFoot3[z]).team2 =
                                winnerLabel + " " + Objects.requireNonNull(schedulesFoot2[who]).gameIdString

                        }
                    } else if (who % 2 == 0) {
                        if (Objects.requireNonNull(schedulesFoot2[who]).points1 > Objects.requireNonNull(
                                schedulesFoot2[who]
                            ).points2
                        ) Objects.requireNonNull(schedulesFoot3[z]).team1 =
                            Objects.requireNonNull(schedulesFoot2[who]).team1
                        else Objects.requireNonNull(schedulesFoot3[z]).team1 =
                            Objects.requireNonNull(schedulesFoot2[who]).team2
                    } else {
                        if (Objects.requireNonNull(schedulesFoot2[who]).points1 > Objects.requireNonNull(
                                schedulesFoot2[who]
                            ).points2
                        ) Objects.requireNonNull(schedulesFoot3[z]).team2 =
                            Objects.requireNonNull(schedulesFoot2[who]).team1
                        else Objects.requireNonNull(schedulesFoot3[z]).team2 =
                            Objects.requireNonNull(schedulesFoot2[who]).team2
                    }
                }
            }
        }
    }
}
