package com.ralvotia

import com.ralvotia.calcs.CreateTime
import com.ralvotia.calcs.CreateUpdateFinals
import com.ralvotia.calcs.tableCalc.CreateTableIntermediates
import com.ralvotia.calcs.tableCalc.UpdateTable
import com.ralvotia.charcodes.CheckIfEliRound
import com.ralvotia.charcodes.DefaultSettings
import com.ralvotia.cruds.UpdateSport
import com.ralvotia.dbtables.RealmSchedule
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.tournament.ChooseCalcPoints
import com.ralvotia.tournament.GetRealmSchedules
import com.ralvotia.tournament.SchedulesForTableUpdate
import com.ralvotia.tournament.UpdateTableTab
import com.ralvotia.tournament.WhichRound
import com.ralvotia.tournament.WhichUpdate
import io.realm.Realm
import io.realm.RealmList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

/** The rules under the game tabs: points, table order, filling finals and the next round, and where a tab belongs. */
@RunWith(RobolectricTestRunner::class)
class TableRulesTest {

    private val context = RuntimeEnvironment.getApplication()
    private val realm = Realm.getDefaultInstance()

    @After
    fun close() = realm.close()

    @Test
    fun pointsForAResult() {
        val league = sport("league") { numberOfTeams = 4; sets = 2; pointsPer = RealmList(2, 1, 0) }
        assertEquals(3 to 1, play(league, 0, 1, 3 to 1, 2 to 2).points())     // a win and a draw at 2/1/0
        assertEquals(2 to 0, play(league, 0, 1, null to 1, 4 to 0).points())  // a set with one side missing scores nothing
        realm.executeTransaction { league.pointsPer = RealmList(5) }
        assertEquals(4 to 1, play(league, 0, 1, 3 to 1, 2 to 2).points())     // without three values: 3/1/0

        // multiSport: the points come from the goal difference's range of the tab's sport
        val multi = sport("multiSport") {}
        val game = multi.realmSchedules.where().equalTo("tab", 0).findFirst()!!
        for ((result, points) in listOf((5 to 3) to (5 to 3), (0 to 0) to (4 to 4), (9 to 0) to (7 to 1))) {
            realm.executeTransaction { game.resultList[0]!!.result1 = result.first; game.resultList[0]!!.result2 = result.second }
            ChooseCalcPoints(multi, game)
            assertEquals(points, game.points())
        }
    }

    @Test
    fun tableOrderStandardAndDirectComparison() {
        val orders = listOf("standard", "direct").map { sorting ->
            val league = sport("league") { numberOfTeams = 4; tableSorting = sorting }
            play(league, 0, 1, 1 to 0); play(league, 0, 2, 0 to 1); play(league, 0, 3, 1 to 1)
            play(league, 1, 2, 5 to 0); play(league, 1, 3, 1 to 1); play(league, 2, 3, 0 to 1)
            UpdateTable(RealmSettings.getTableList(league, "first", "teamId"), 0)
                .calculateNewTable(GetRealmSchedules(league, "first", 0).getSchedule())
            league.realmTables.sort("groupPosition").map { it.teamId }
        }
        // 3 has 5 points; 0 and 1 have 4, 1 with the better goal difference, 0 won their game
        assertEquals(listOf(3, 1, 0, 2), orders[0])
        assertEquals(listOf(3, 0, 1, 2), orders[1])
    }

    @Test
    fun finalsAndNextRoundFilledFromTables() {
        // withInter: 12 teams in 3 groups, 8 go on into 2 groups: the first two of each group and the two best thirds
        val inter = sport("withInter") { numberOfTeams = 12; numberOfGroups[0] = 3; numberOfGroups[1] = 2; teamsInIntermediate = 8; teamsInFinals[0] = 4 }
        assertEquals(listOf("1. Group A", "2. Group B", "1. Group C", "1. Group 3.", "2. Group A", "1. Group B", "2. Group C", "2. Group 3."), secondRound(inter))
        for (g in 0..2) play(inter, 4 * g + 3, 4 * g + 2, 1 to 0)
        play(inter, 9, 8, 2 to 2)
        for (g in 0..2) UpdateTable(RealmSettings.getTableList(inter, "first", "teamId"), g)
            .calculateNewTable(inter.realmSchedules.where().equalTo("tab", g).findAll())
        realm.executeTransaction { CreateTableIntermediates().updateTable(context, inter, "update", true) }
        // group A: 4 first, 1 second; thirds: 10 (a draw's point) before 2 (group order on a tie)
        assertEquals(listOf("Sport4", "Sport5", "Sport12", "Sport10", "Sport1", "Sport8", "Sport9", "Sport2"), secondRound(inter))

        // withEli: 9 teams in 3 groups, 4 in the finals: not one per group, so each place is ranked across the groups, best against worst
        val eli = sport("withEli") { numberOfTeams = 9; numberOfGroups[0] = 3; teamsInFinals[0] = 4 }
        assertEquals(listOf("1. Group 1.", "1. Group 2.", "2. Group 1.", "3. Group 1."), semis(eli))
        play(eli, 8, 7, 3 to 0); play(eli, 5, 4, 1 to 0)
        for (g in 0..2) UpdateTable(RealmSettings.getTableList(eli, "first", "teamId"), g)
            .calculateNewTable(eli.realmSchedules.where().equalTo("tab", g).findAll())
        realm.executeTransaction { CreateUpdateFinals(context, eli, false, true) }
        // winners ranked 9 (3:0), 6 (1:0), 1; the best second is 2 (tie, group order): 9-2 and 6-1
        assertEquals(listOf("Sport9", "Sport2", "Sport6", "Sport1"), semis(eli))

        // withEli: 16 teams of 4 groups all in the finals: each group's places 1-4 meet the neighbour's 4-1, each team once
        val sixteen = sport("withEli") { numberOfTeams = 16; numberOfGroups[0] = 4; teamsInFinals[0] = 16 }
        assertEquals(16, semis(sixteen).toSet().size)
        // one group and three blocks of four in the finals: best against worst inside each block
        val blocks = sport("withEli") { numberOfTeams = 12; numberOfGroups[0] = 1; teamsInFinals = RealmList(4, 4, 4) }
        assertEquals(12, blocks.realmSchedules.where().equalTo("tab", 1).findAll().flatMap { listOf(it.team1, it.team2) }.toSet().size)

        // doubleEli: the final of four teams waits for the winners' final and the last loser round
        val double = sport("doubleEli") { numberOfTeams = 4 }
        assertEquals(listOf("Winner Fi1", "Winner LB2"), double.realmSchedules.where().equalTo("maxRanking", 4).findAll().flatMap { listOf(it.team1, it.team2) })
    }

    @Test
    fun intermediateGroupsPlaceTheGamesOfTheirOwnTeamCounts() {
        // 8 teams in 2 intermediate groups of 4: each pass over the groups places 2 games of each, on one court
        val inter = sport("withInter") { numberOfTeams = 12; numberOfGroups[0] = 3; numberOfGroups[1] = 2; teamsInIntermediate = 8; teamsInFinals[0] = 4; courts = RealmList("A") }
        val order = CreateTime(inter).getTimeOrder().filter { it.group in 3..4 }.sortedBy { it.time }.map { it.group }
        assertEquals(listOf(3, 3, 4, 4, 3, 3, 4, 4, 3, 3, 4, 4), order)
    }

    private fun secondRound(sport: RealmSettings) = RealmSettings.getTableList(sport, "second", "groupAndPosition").map { it.team }

    private fun semis(sport: RealmSettings) = sport.realmSchedules.where().equalTo("tab", sport.numberOfGroups[0]).equalTo("maxRanking", 1).findAll()
        .flatMap { listOf(it.team1, it.team2) }

    @Test
    fun whichTabAndRoundAGameBelongsTo() {
        val inter = settings("withInter") { numberOfGroups = RealmList(4, 2) }
        val multi = settings("multiSport") {}
        val eli = settings("withEli") { numberOfGroups = RealmList(4) }
        val single = settings("singleEli") {}
        assertEquals(listOf("first", "second"), listOf(3, 4).map { WhichRound(inter, it).getWhichRound() })
        assertEquals(listOf("first", "second"), listOf(5, 6).map { WhichRound(multi, it).getWhichRound() })
        assertEquals("first", WhichRound(eli, 9).getWhichRound())
        assertEquals(listOf("Table", "Finals"), listOf(5, 6).map { WhichUpdate(inter, it).get() })
        assertEquals(listOf("Table", "Finals"), listOf(3, 4).map { WhichUpdate(eli, it).get() })
        assertEquals("Table", WhichUpdate(settings("withGroupFinals") {}, 9).get())
        assertEquals(listOf(0, -1, 0, 2), listOf(UpdateTableTab(5, "league", "first"), UpdateTableTab(7, "multiSport", "second"),
            UpdateTableTab(2, "multiSport", "first"), UpdateTableTab(2, "withEli", "first")).map { it.update() })
        assertEquals(listOf("all", "all", "tab"), listOf("league", "multiSport", "withEli").map { SchedulesForTableUpdate(it).allOrTab() })
        val eliRound = CheckIfEliRound()
        assertEquals(listOf(true, false, false), listOf(6 to "second", 6 to "first", 5 to "second").map { eliRound.isEliRound(inter, it.first, it.second) })
        assertEquals(listOf(false, true), listOf(5, 6).map { eliRound.isEliRound(multi, it, "second") })
        assertEquals(listOf(false, true), listOf(3, 4).map { eliRound.isEliRound(eli, it, "first") })
        assertEquals(listOf(false, true), listOf(0, 1).map { eliRound.isEliRound(single, it, "first") })
    }

    private fun settings(system: String, settings: RealmSettings.() -> Unit) =
        RealmSettings().also { it.tournament = system; DefaultSettings(it, context, true); it.settings() }

    /** A sport stored and built as the wizard's Finish builds it. */
    private fun sport(system: String, settings: RealmSettings.() -> Unit): RealmSettings {
        var stored = settings(system, settings)
        realm.executeTransaction {
            stored.sportId = UUID.randomUUID().toString()
            stored = it.copyToRealm(stored)
        }
        UpdateSport(context, stored).fromWizard()
        return stored
    }

    /** Enters the sets of the game between two teams (either way round) and scores it. */
    private fun play(sport: RealmSettings, team1: Int, team2: Int, vararg sets: Pair<Int?, Int?>): RealmSchedule {
        val game = sport.realmSchedules.where().equalTo("team1id", team1).equalTo("team2id", team2).findFirst()
        val swapped = game ?: sport.realmSchedules.where().equalTo("team1id", team2).equalTo("team2id", team1).findFirst()!!
        realm.executeTransaction {
            sets.forEachIndexed { i, set ->
                swapped.resultList[i]!!.result1 = if (game != null) set.first else set.second
                swapped.resultList[i]!!.result2 = if (game != null) set.second else set.first
            }
        }
        ChooseCalcPoints(sport, swapped)
        return swapped
    }

    private fun RealmSchedule.points() = points1 to points2
}
