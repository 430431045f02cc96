package com.ralvotia.calcs

import com.ralvotia.calcs.tableCalc.UpdateTable
import com.ralvotia.dbtables.GamePoints
import com.ralvotia.dbtables.MultiSportSettings
import com.ralvotia.dbtables.RealmGameResult
import com.ralvotia.dbtables.RealmSchedule
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.RealmTable
import com.ralvotia.dbtables.RefereeCompare
import io.realm.Realm
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

/** The rules schedules and tables rest on. */
@RunWith(RobolectricTestRunner::class)
class CalcsTest {

    private val context get() = RuntimeEnvironment.getApplication()

    private fun game(tab: Int, t1: Int, t2: Int, vararg sets: Pair<Int, Int>) = RealmSchedule().apply {
        id = UUID.randomUUID().toString(); this.tab = tab; team1id = t1; team2id = t2; round = "first"
        resultList = RealmList(*sets.map { RealmGameResult(it.first, it.second) }.toTypedArray())
    }

    @Test
    fun groupGamesAndTeamsPerGroup() {
        for (n in 2..13) for (legs in 1..2) {
            val (home, away) = SelectGroupGames().select(n, legs == 2)
            val pairs = home.indices.map { home[it]!! to away[it]!! }
            assertTrue(pairs.all { (a, b) -> a != b && a in 1..n && b in 1..n })
            // each two teams meet once, with a second leg once more the other way round
            assertEquals(n * (n - 1) / 2 * legs, pairs.size)
            assertEquals(n * (n - 1) / 2, pairs.map { setOf(it.first, it.second) }.toSet().size)
            if (legs == 2) assertEquals(pairs.size, pairs.toSet().size)
            // a match day of n / 2 games has every team once (the league's tabs)
            if (n % 2 == 0) pairs.chunked(n / 2).forEach { day -> assertEquals("$n", n, day.flatMap { it.toList() }.toSet().size) }
        }
        assertEquals(listOf(4, 3, 3), TeamsPerGroup().teamsPerGroup(10, 3).toList())
        assertEquals(listOf(0, 4, 7), TeamsPerGroup().teamsPerGroupAscending(10, 3).toList())
        assertEquals(listOf(2, 2, 1, 1, 1), TeamsPerGroup().teamsPerGroup(7, 5).toList())
    }

    @Test
    fun finalsAndDoubleElimination() {
        // eight and four teams in two finals: rounds of 4, 2, 1 games; the second final ranks on from 9th place
        val settings = RealmSettings().apply { tournament = "withEli"; numberOfGroups = RealmList(2); teamsInFinals = RealmList(8, 4) }
        EliminationRound(context, settings)
        val byTab = settings.realmSchedules.groupBy { it.tab }.mapValues { (_, g) -> g.map { it.maxRanking }.sorted() }
        assertEquals(mapOf(2 to listOf(1, 1, 1, 1), 3 to listOf(1, 1, 5, 5, 9, 9), 4 to listOf(1, 3, 5, 7, 9, 11)), byTab)
        assertEquals(setOf("QF1", "QF2", "QF3", "QF4"), settings.realmSchedules.filter { it.tab == 2 }.map { it.gameIdString }.toSet())
        assertEquals(listOf("Fi1", "Fi2", "Fi3", "Fi4", "Fi5", "Fi6"), settings.realmSchedules.filter { it.tab == 4 }.map { it.gameIdString })

        // double elimination of 16: 2n - 2 games, the final last
        val double = RealmSettings().apply { tournament = "doubleEli"; numberOfTeams = 16 }
        DoubleEliminationRound(context, double)
        val games = double.realmSchedules
        assertEquals(30, games.size)
        assertEquals(15, games.count { it.maxRanking == 1 })
        assertEquals(listOf(8, 4, 2, 1), (1..4).map { t -> games.count { it.tab == t && it.maxRanking == 1 } })
        assertEquals(5, games.single { it.gameIdString == "Fin" }.tab)
        assertEquals(14, games.filter { it.gameIdString!!.startsWith("LB") }.map { it.gameIdString }.toSet().size)
    }

    @Test
    fun multiSportGamesWithoutGroupSizes() {
        // no group sizes: every block is a pair; three sports for two pairs of four teams still get their games
        val settings = RealmSettings().apply {
            tournament = "multiSport"; numberOfTeams = 4; numberOfGroups = RealmList(); teamsInFinals = RealmList(2)
            multiSportSettings = RealmList(*(1..3).map { MultiSportSettings().apply { isFirstRound = true } }.toTypedArray())
        }
        val games = MultiSport().multiSport(settings).filter { it.maxRanking != -1 }
        assertEquals(listOf(0, 1, 2), games.map { it.tab }.distinct().sorted())
        games.groupBy { it.tab }.values.forEach { tab -> assertEquals(4, tab.flatMap { listOf(it.team1id, it.team2id) }.toSet().size) }
    }

    @Test
    fun timesOverCourtsAndDays() {
        val start = 1_000_000_000_000L
        val min = 60_000L
        val settings = RealmSettings().apply {
            tournament = "withEli"; numberOfTeams = 4; numberOfGroups = RealmList(1); courts = RealmList("A", "B")
            playTime = 20; breakTime = 10; breakAfterQualification = 15
            startDate = RealmList(start, start + 1440 * min); endDate = RealmList(start + 60 * min, start + 1500 * min)
        }
        // the group's six games, then two finals
        SelectGroupGames().select(4, false).let { (h, a) -> h.indices.forEach { settings.realmSchedules.add(game(0, h[it]!!, a[it]!!)) } }
        settings.realmSchedules.add(game(1, 0, 1)); settings.realmSchedules.add(game(1, 2, 3))
        val slots = CreateTime(settings).getTimeOrder()
        // two games at a time in steps of play plus break time, each day from its start
        assertEquals(listOf(0L, 0L, 30L, 30L, 1440L, 1440L), slots.filter { !it.isFinal }.map { (it.time - start) / min })
        assertEquals(listOf(1, 2, 1, 2, 1, 2), slots.filter { !it.isFinal }.map { it.field })
        assertEquals(listOf(1470L + 15, 1470L + 15), slots.filter { it.isFinal }.map { (it.time - start) / min })

        // past the last day: steps of the play time, never two games on one court
        settings.startDate = RealmList(start); settings.endDate = RealmList(start + 31 * min)
        val late = CreateTime(settings).getTimeOrder().filter { !it.isFinal }
        assertEquals(listOf(0L, 0L, 30L, 30L, 50L, 50L), late.map { (it.time - start) / min })
        assertEquals(6, late.map { it.time to it.field }.toSet().size)
    }

    @Test
    fun refereesAndPoints() {
        // a referee is free before being in the group before having fewer duties
        fun ref(id: Int, game: Int, group: Int, duties: Int) = RefereeCompare().apply { teamId = id; hasGame = game; isSameGroup = group; dutyTimes = duties }
        val order = listOf(ref(0, 1, 0, 0), ref(1, 0, 1, 0), ref(2, 0, 0, 3), ref(3, 0, 0, 1)).sortedWith(RefereeCompare())
        assertEquals(listOf(3, 2, 1, 0), order.map { it.teamId })

        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // points per set at 2/1/0: a win, a draw and a loss; an open set counts nothing
                val settings = RealmSettings().apply { tournament = "league"; pointsPer = RealmList(2, 1, 0) }
                val sets = game(0, 0, 1, 3 to 1, 2 to 2, 0 to 4).apply { resultList.add(RealmGameResult(5, null)) }
                CalcPoints(sets, settings).getPoints()
                assertEquals(3 to 3, sets.points1 to sets.points2)
                // multiSport: points by the goal difference of each side
                val multi = RealmSettings().apply {
                    tournament = "multiSport"
                    multiSportSettings = RealmList(MultiSportSettings().apply {
                        isFirstRound = true
                        gamePoints = RealmList(GamePoints(1, -999, -3), GamePoints(2, -2, 2), GamePoints(3, 3, 999))
                    })
                }
                val won = game(0, 0, 1, 5 to 1)
                CalcPoints(won, multi).multiSportPoints()
                assertEquals(3 to 1, won.points1 to won.points2)
                // two results (sets) add up: 5:1 gives 3 and 1, 0:1 gives 2 and 2
                val twice = game(0, 0, 1, 5 to 1, 0 to 1)
                CalcPoints(twice, multi).multiSportPoints()
                assertEquals(5 to 3, twice.points1 to twice.points2)
            }
        }
    }

    @Test
    fun tableOrderWithDirectComparison() {
        val sport = UUID.randomUUID().toString()
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                val settings = realm.copyToRealm(RealmSettings().apply {
                    sportId = sport; tournament = "league"; numberOfTeams = 4; numberOfGroups = RealmList(1)
                    realmTables = RealmList(*(0..3).map { i -> RealmTable().apply { id = UUID.randomUUID().toString(); sportId = sport; teamId = i; groupPosition = i; team = "T$i" } }.toTypedArray())
                    // T0 beats T1 but has the worse goal difference; T2 leads, T3 is last
                    realmSchedules = RealmList(game(0, 0, 1, 1 to 0), game(0, 2, 0, 3 to 0), game(0, 1, 3, 4 to 0), game(0, 2, 3, 0 to 0))
                    realmSchedules.forEach { it.sportId = sport }
                })
                settings.realmSchedules.forEach { CalcPoints(it, settings).getPoints() }
                val table = RealmSettings.getTableList(settings, "first", "teamId")
                UpdateTable(table, 0).calculateNewTable(settings.realmSchedules.where().findAll())
                assertEquals(listOf(3, 3, 4, 1), table.map { it.points })
                assertEquals(listOf(-2, 3, 3, -4), table.map { it.goalDifference })
                assertEquals(listOf("T2", "T1", "T0", "T3"), table.sortedBy { it.groupPosition }.map { it.team })
                settings.tableSorting = "direct"
                UpdateTable(table, 0).sortNewTable()
                assertEquals(listOf("T2", "T0", "T1", "T3"), table.sortedBy { it.groupPosition }.map { it.team })
            }
        }
    }
}
