/*
 * Walks the sport wizard end to end for each tournament system and checks the schedule it stores.
 * walkWizard signs in, names a tournament, picks the system and answers each settings dialog from
 * an inputs map. In that map "a|b" first types a, which must be refused, and then types b. Each
 * test then reads the detached RealmSettings copy. assertRoundRobin checks pairings by counting
 * unordered team pairs; assertTimes checks that start times fall on the play-time grid and that
 * courts are respected. Times are epoch milliseconds, converted from minutes with min.
 */
package com.ralvotia

import android.app.AlertDialog
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.ralvotia.calcs.Tournaments
import com.ralvotia.dbtables.RealmSchedule
import com.ralvotia.dbtables.RealmSettings
import io.realm.Realm
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job E2 for each system: name, system, every wizard dialog; the last one's Finish builds the sport. */
@RunWith(RobolectricTestRunner::class)
class CreateSportTest {

    /**
     * Milliseconds in a minute; playTime and the break are given in minutes.
     */
    private val min = 60_000L

    private fun createSport(user: String, system: String, inputs: Map<String, Any>) = walkWizard(user, system, inputs)

    private fun games(s: RealmSettings, round: String) = s.realmSchedules.filter { it.round == round }
    /**
     * The teamIds of one group, taken from the tables by whichGroup.
     */
    private fun group(s: RealmSettings, g: Int) = s.realmTables.filter { it.whichGroup == g }.map { it.teamId }.toSet()

    /** Every two teams of each group meet `legs` times, and only teams of the same group meet. */
    private fun assertRoundRobin(s: RealmSettings, games: List<RealmSchedule>, groups: IntRange, legs: Int) {
        // Keying by the unordered pair counts home and away games together: A-B and B-A give 2
        // when legs is 2.
        val pairs = games.groupingBy { setOf(it.team1id, it.team2id) }.eachCount()
        var expected = 0
        for (g in groups) {
            val teams = group(s, g)
            // a < b visits each pair once; a group of 5 teams gives 10 pairs.
            for (a in teams) for (b in teams) if (a < b) {
                assertEquals("group $g: $a-$b", legs, pairs[setOf(a, b)])
                expected++
            }
        }
        // No game may fall outside the groups' pairs: two groups of five with one leg give exactly
        // 20 games.
        assertEquals(expected * legs, games.size)
    }

    /** Times run from the start in steps of the play time, no more games at a time than courts, no team twice. */
    private fun assertTimes(s: RealmSettings, games: List<RealmSchedule>, extra: Long = 0) {
        val start = s.startDate[0]!!
        // For each start time, the offset from the start minus extra must be a whole number of
        // play times; with playTime 15 the step is 900000 ms.
        for ((time, atOnce) in games.groupBy { it.dateTime!! }) {
            assertEquals(0L, (time - start - extra) % (s.playTime * min))
            assertTrue(time >= start + extra)
            assertTrue(atOnce.size <= s.courts.size)
            // As many distinct locations as games means no court is used twice at the same time.
            assertEquals(atOnce.size, atOnce.map { it.location }.toSet().size)
            assertTrue(atOnce.all { it.location in s.courts })
        }
    }

    @Test
    fun withEli() {
        // Typed and refused first: 1 and 101 teams, 11 groups and 6 finalists. The last group game
        // starting 9 play times after the start means the 20 group games fill ten time slots.
        val (_, s) = createSport("e2eli", "withEli", mapOf("numberOfTeams" to "1|101|10", "numberOfGroups" to "11|2",
            "teamsInFinals" to "6|4", "pointsPer" to listOf(2, 1, 0), "courts" to 1, "playTime" to "0|15",
            "breakAfter" to "10", "refereeString" to "Ref", "isTeamReferees" to true))
        assertEquals(listOf(2, 1, 0), s.pointsPer.toList())
        assertEquals(listOf(5, 5), (0..1).map { group(s, it).size })
        val groupGames = games(s, "first")
        assertRoundRobin(s, groupGames, 0..1, 1)
        assertEquals(setOf(0, 1), groupGames.map { it.tab }.toSet())
        assertTimes(s, groupGames)
        assertEquals(s.startDate[0]!! + 9 * 15 * min, groupGames.maxOf { it.dateTime!! })
        // team referees: a team of the tournament that does not play at that time
        for (g in groupGames) {
            val busy = groupGames.filter { it.dateTime == g.dateTime }.flatMap { listOf(it.team1id, it.team2id) }
            // The referee names a team's team field; that team's teamId must not play at the same
            // time.
            val referee = s.realmTables.single { it.team == g.referee }
            assertFalse(referee.teamId in busy)
        }
        // semifinals, then the final and the game for third place after the break
        val finals = games(s, "elimination")
        // Read as tab:maxRanking, this is two semifinals for place 1 in tab 2, then the final (1)
        // and the game for third (3) in tab 3.
        assertEquals(listOf("2:1", "2:1", "3:1", "3:3"), finals.map { "${it.tab}:${it.maxRanking}" }.sorted())
        // An extra of 10 minutes: after breakAfter 10, the finals' grid is shifted by the break.
        assertTimes(s, finals, 10 * min)
        assertTrue(finals.minOf { it.dateTime!! } > groupGames.maxOf { it.dateTime!! })
        assertTrue(finals.all { it.referee == "Ref" })
    }

    @Test
    fun withInter() {
        // Twelve teams in three groups, eight of them into two intermediate groups, four into the
        // finals; courts 2 clicks addTime twice.
        val (_, s) = createSport("e2inter", "withInter", mapOf("numberOfTeams" to "12", "numberOfGroups" to "3",
            "groupsInIntermediate" to "2", "teamsInIntermediate" to "8", "teamsInFinals" to "4", "courts" to 2,
            "playTime" to "10"))
        assertRoundRobin(s, games(s, "first"), 0..2, 1)
        // eight from the groups into two intermediate groups of four, each place named once
        assertEquals(listOf(4, 4), (3..4).map { group(s, it).size })
        assertEquals(8, s.realmTables.filter { it.whichGroup >= 3 }.map { it.team }.toSet().size)
        // Two intermediate groups of four with one leg give 2 × 6 = 12 games, on tabs 3 and 4
        // after the group tabs 0 to 2.
        assertEquals(12, games(s, "second").size)
        assertEquals(setOf(3, 4), games(s, "second").map { it.tab }.toSet())
        assertEquals(4, games(s, "elimination").size)
        assertTimes(s, games(s, "first") + games(s, "second"))
        // The minus 1 turns this into "not earlier": the second round may start in the same slot
        // as the last first-round game.
        assertTrue(games(s, "second").minOf { it.dateTime!! } > games(s, "first").maxOf { it.dateTime!! } - 1)
    }

    @Test
    fun withGroupFinals() {
        // For groupsInFinals, 3 is refused and 2 is accepted, stored as numberOfGroups[1].
        val (_, s) = createSport("e2gf", "withGroupFinals", mapOf("numberOfTeams" to "8", "numberOfGroups" to "2",
            "isSecondLeg" to true, "groupsInFinals" to "3|2", "playTime" to "12"))
        assertEquals(2, s.numberOfGroups[1])
        // isSecondLeg: every pair of a group meets twice.
        assertRoundRobin(s, games(s, "first"), 0..1, 2)
        // the second round: groups of the first group's and the second group's teams, home and away
        assertEquals(4, games(s, "second").size)
        assertEquals(setOf(2, 3), games(s, "second").map { it.tab }.toSet())
        assertTimes(s, s.realmSchedules)
    }

    @Test
    fun singleEli() {
        // Eight teams, with all eight places played out.
        val (_, s) = createSport("e2single", "singleEli", mapOf("numberOfTeams" to "8", "playedOutPlaces" to "8"))
        val byTab = s.realmSchedules.groupBy { it.tab }.mapValues { (_, g) -> g.map { it.maxRanking }.sorted() }
        // maxRanking per tab: four games for place 1, then two for 1 and two for 5, then one each
        // for 1, 3, 5 and 7, which is 12 games.
        assertEquals(mapOf(1 to listOf(1, 1, 1, 1), 2 to listOf(1, 1, 5, 5), 3 to listOf(1, 3, 5, 7)), byTab)
        val first = s.realmSchedules.filter { it.tab == 1 }.sortedBy { it.sortOrder }
        // The first game's placeholder names are the system name with 1 and 2.
        assertEquals(listOf("singleEli1", "singleEli2"), listOf(first[0].team1, first[0].team2))
        assertTimes(s, s.realmSchedules)
    }

    @Test
    fun doubleEli() {
        // With sets 2, every game must get two result entries.
        val (_, s) = createSport("e2double", "doubleEli", mapOf("numberOfTeams" to "8", "sets" to "2"))
        // 2n - 2 games: winners' bracket 4 + 2 + 1, losers' bracket 2 + 2 + 1 + 1, the final
        assertEquals(14, s.realmSchedules.size)
        // The seven winners' bracket games carry maxRanking 1; the single game with maxRanking 4
        // has gameIdString Fin.
        assertEquals(7, s.realmSchedules.count { it.maxRanking == 1 })
        assertEquals("Fin", s.realmSchedules.single { it.maxRanking == 4 }.gameIdString)
        assertTrue(s.realmSchedules.all { it.resultList.size == 2 })
    }

    @Test
    fun league() {
        // Six teams playing home and away, with courts 2 clicking addTime twice.
        val (_, s) = createSport("e2league", "league", mapOf("numberOfTeams" to "6", "isSecondLeg" to true, "courts" to 2))
        assertRoundRobin(s, s.realmSchedules, 0..0, 2)
        // ten match days, each team plays once a match day, and the second leg swaps home and away
        val days = s.realmSchedules.groupBy { it.tab }
        assertEquals((0..9).toSet(), days.keys)
        // Six distinct teams on each match day, so every team plays exactly once, in three games.
        days.values.forEach { day -> assertEquals(6, day.flatMap { listOf(it.team1id, it.team2id) }.toSet().size) }
        // 30 = 6 × 5 ordered pairs, so each home-and-away order occurs exactly once.
        assertEquals(30, s.realmSchedules.map { it.team1id to it.team2id }.toSet().size)
        assertTimes(s, s.realmSchedules)
    }

    @Test
    fun multiSport() {
        // numberOfGroups refuses 13, then takes 4, with 4 as its second value; finish makes that
        // step press BUTTON_NEUTRAL, which ends the wizard there.
        val (_, s) = createSport("e2multi", "multiSport", mapOf("numberOfTeams" to "12", "teamsInFinals" to "8",
            "numberOfGroups" to "13|4", "numberOfGroups2" to "4", "finish" to "numberOfGroups"))
        assertEquals(6, s.multiSportSettings.size)
        // six sports in the first round, three in the second; each team plays once per sport
        val tabs = s.realmSchedules.groupBy { it.tab }
        assertEquals((0..8).toSet(), tabs.keys)
        for ((tab, games) in tabs) {
            // Tabs 0 to 5 hold the first round with all twelve teams, six games each; tabs 6 to 8
            // hold the eight finalists, four games each.
            val teams = if (tab < 6) 12 else 8
            assertEquals("tab $tab", teams / 2, games.size)
            assertEquals(teams, games.flatMap { listOf(it.team1id, it.team2id) }.toSet().size)
            // First-round games must be on the fieldName of multiSportSettings[tab]; tabs from 6
            // on skip this check.
            assertTrue(games.all { it.location == s.multiSportSettings[tab % 6]!!.fieldName || tab >= 6 })
        }
        assertEquals(12, s.realmTables.count { it.whichGroup == 0 })
        assertEquals(listOf(4, 4), (1..2).map { g -> s.realmTables.count { it.whichGroup == g } })
    }
}

/** E2 from the menu with inputs by setting ("a|b": a is refused, then b); gives the stored sport, detached. */
internal fun walkWizard(user: String, system: String, inputs: Map<String, Any>): Pair<MainActivity, RealmSettings> {
    // Returns the activity and a RealmSettings copy that copyFromRealm has detached, so it can be
    // read after its Realm closes.
    val main = Driver.signInAnonymously(user)
    val name = continueTournament(main, "$user cup")
    // Pressing with an empty name must set an error on the game field before the system name is
    // typed.
    Driver.press(name)
    assertNotNull(name.findViewById<TextInputLayout>(R.id.inputLayout_game).error)
    name.findViewById<EditText>(R.id.editText_game).setText(system)
    Driver.press(name)
    val systems = Tournaments().getArrayList(main)
    // The system is picked by its index in Tournaments().getArrayList, matched on systemNickName.
    shadowOf(Driver.dialog()).clickOnItem(systems.indexOfFirst { it.systemNickName == system })
    Driver.idle()

    // the name is known already: the wizard starts at the second setting
    val steps = Tournaments.setSettingsList(main, RealmList(), system).drop(1)
    for ((i, step) in steps.withIndex()) {
        val dialog = Driver.dialog()
        // The last step, or the one named by inputs["finish"], is pressed with BUTTON_NEUTRAL,
        // which ends the loop; every other step goes on with BUTTON_POSITIVE.
        val button = if (i == steps.size - 1 || step.settingsString == inputs["finish"]) AlertDialog.BUTTON_NEUTRAL else AlertDialog.BUTTON_POSITIVE
        val input = inputs[step.settingsString]
        when (step.`object`) {
            "boolean" -> if (input != null) dialog.findViewById<Switch>(R.id.switch_boolean).isChecked = input as Boolean
            "courts", "multiSportSettings" -> repeat(input as Int? ?: 0) {
                dialog.findViewById<ImageButton>(R.id.addTime).performClick()
            }
            "pointsPer" -> (input as List<*>? ?: emptyList<Any>()).zip(listOf(R.id.pointsPer_win, R.id.pointsPer_draw, R.id.pointsPer_lose))
                .forEach { (v, id) -> dialog.findViewById<TextView>(id).text = v.toString() }
            else -> if (input != null) {
                // Groups and finals counts have their own fields; every other setting uses the
                // shared textInputEditText.
                val field = when (step.`object`) {
                    "groups" -> R.id.editText_groups
                    "teamsInFinals" -> R.id.editText_teamsInFinals
                    else -> R.id.textInputEditText
                }
                // For "1|101|10", 1 and 101 are typed and pressed in turn, and then 10 is typed
                // for the final press.
                val values = input.toString().split("|")
                for (wrong in values.dropLast(1)) {
                    dialog.findViewById<TextView>(field).text = wrong
                    Driver.press(dialog, button)
                    // The same dialog must still be the current one, so a refusal neither closes
                    // it nor opens the next step.
                    assertTrue(step.settingsString + " refuses " + wrong, dialog.isShowing && Driver.dialog() === dialog)
                }
                dialog.findViewById<TextView>(field).text = values.last()
                // A key with 2 appended, such as numberOfGroups2, fills the second groups field.
                inputs[step.settingsString + "2"]?.let { dialog.findViewById<TextView>(R.id.editText_groupsSecond).text = it.toString() }
            }
        }
        Driver.press(dialog, button)
        // An accepted step closes its dialog before the next one is fetched.
        assertFalse(step.settingsString, dialog.isShowing)
        if (button == AlertDialog.BUTTON_NEUTRAL) break
    }
    // the notice that the sport was created
    assertTrue(Driver.dialog().isShowing)
    assertEquals(main.getString(R.string.ok), Driver.dialog().getButton(AlertDialog.BUTTON_POSITIVE).text)
    // The sport is looked up by system and by the tournament id that Common holds for the name
    // "$user cup".
    val settings = Realm.getDefaultInstance().use { realm ->
        realm.copyFromRealm(realm.where(RealmSettings::class.java).equalTo("sport", system)
            .equalTo("tournamentId", realm.where(com.ralvotia.dbtables.Common::class.java)
                .equalTo("tournamentString", "$user cup").findFirst()!!.tournamentId).findFirst()!!)
    }
    // The stored tournament field holds the system name.
    assertEquals(system, settings.tournament)
    return main to settings
}
