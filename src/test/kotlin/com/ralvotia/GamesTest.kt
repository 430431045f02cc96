/*
 * Checks the game tabs of sports built by the app's own creation code and opened from the
 * navigation drawer. makeSport adds the tournament through the menu when it is missing, then adds
 * a sport through CreateSport. It sets the sport's system and settings in one Realm transaction
 * and applies them with UpdateSport.fromWizard. openTabs taps the drawer entry and returns the tab
 * titles, and page selects a pager page and lays out its RecyclerView so that its view holders
 * exist. row and tableRow read schedule and table holders back as strings, and enter types a
 * result and waits for the threads it starts. openTabs has to run before page, row or enter, and
 * the tests call page again after each change to get freshly bound rows.
 */
package com.ralvotia

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import org.junit.Assert.assertFalse
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.ralvotia.Driver.dialog
import com.ralvotia.Driver.idle
import com.ralvotia.charcodes.DefaultSettings
import com.ralvotia.cruds.CreateSport
import com.ralvotia.cruds.UpdateSport
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.RealmTournaments
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.ralvotia.viewHolder.ScheduleViewHolder
import com.ralvotia.adapter.realmRecyclerViewAdapter.TableAdapter
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import org.robolectric.shadows.ShadowDialog
import io.realm.Realm
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowToast
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs G1–G5: the game tabs of a sport, opened from the drawer of the main screen. */
@RunWith(RobolectricTestRunner::class)
class GamesTest {

    @Test
    fun drawerEntryOpensTheTabsOfItsSystemAndRound() {
        val main = Driver.signInAnonymously("g1user")
        // Eight teams in two groups, with four going on to the finals, give the five tabs checked
        // below: table, two groups, semifinal and final.
        makeSport(main, "G1 Cup", "Handball", "withEli") { numberOfTeams = 8; numberOfGroups[0] = 2; teamsInFinals[0] = 4 }
        makeSport(main, "G1 Cup", "Chess", "withInter") {}
        makeSport(main, "G1 Cup", "Darts", "doubleEli") { numberOfTeams = 8 }
        // Four teams with a second leg play 3 match days each way, so 6 match days in all.
        makeSport(main, "G1 Cup", "Go", "league") { numberOfTeams = 4; isSecondLeg = true }
        makeSport(main, "G1 Cup", "Fun", "multiSport") {}
        // Five teams need 5 match days with two games each, 10 games = 5 × 4 / 2, because one team
        // sits out each day.
        makeSport(main, "G1 Cup", "Odd", "league") { numberOfTeams = 5 }
        // Five teams twice over give 10 match days.
        makeSport(main, "G1 Cup", "Twice", "league") { numberOfTeams = 5; isSecondLeg = true }
        // Six teams give 5 match days of three games.
        makeSport(main, "G1 Cup", "Even", "league") { numberOfTeams = 6 }

        assertEquals(listOf("Table", "Group A", "Group B", "Semifinal", "Final"), openTabs(main, "Handball"))
        // the view made again (detached and attached): the same tabs, each page its own games
        val tabFragment = main.supportFragmentManager.findFragmentById(R.id.flContent)!!
        main.supportFragmentManager.beginTransaction().detach(tabFragment).commitNow()
        main.supportFragmentManager.beginTransaction().attach(tabFragment).commitNow()
        idle()
        assertEquals(listOf("Table", "Group A", "Group B", "Semifinal", "Final"), titles(main))
        // Page 1 is Group A, whose first game id is A1.
        assertEquals("A1", row(page(main, 1), 0)[1])
        assertEquals(listOf("Table", "Group A", "Group B", "Group C", "Group D"), openTabs(main, "Chess"))
        // second = true picks the drawer entry with a negative item id, which is the sport's
        // second round.
        assertEquals(listOf("Table", "Group E", "Group F", "Semifinal", "Final"), openTabs(main, "Chess", second = true))
        assertEquals(listOf("Quarterfinal", "Semifinal", "Pre-final", "Final"), openTabs(main, "Darts"))
        assertEquals(listOf("Table") + (1..6).map { "Match day $it" }, openTabs(main, "Go"))
        assertEquals(listOf("Table", "Floorball", "Volleyball", "Basketball", "Kicker", "Headis", "Wii Bowling"), openTabs(main, "Fun"))
        assertEquals(listOf("Table", "Floorball", "Volleyball", "Basketball"), openTabs(main, "Fun", second = true))
        assertEquals(listOf("Table") + (1..10).map { "Match day $it" }, openTabs(main, "Twice"))
        assertEquals(listOf("Table") + (1..5).map { "Match day $it" }, openTabs(main, "Even"))
        assertEquals(listOf("Table") + (1..5).map { "Match day $it" }, openTabs(main, "Odd"))
        // On the last day of the five-team league, two games are played and the fifth team sits
        // out.
        val day5 = page(main, 5)
        assertEquals(2, day5.adapter!!.itemCount)
        assertEquals(listOf(listOf("A9", "Odd3", "Odd4"), listOf("A10", "Odd5", "Odd1")), (0..1).map { row(day5, it).subList(1, 4) })
    }

    @Test
    fun eachTabShowsItsSchedule() {
        val main = Driver.signInAnonymously("g2user")
        makeSport(main, "G2 Cup", "Volley", "withEli") {
            // Two sets give each result field two entries, which read "- -" while empty. The two
            // courts are handed out to the games in turn.
            numberOfTeams = 8; numberOfGroups[0] = 2; teamsInFinals[0] = 4; sets = 2; courts = RealmList("Court 1", "Court 2")
        }
        openTabs(main, "Volley")
        val groupA = page(main, 1)
        assertEquals(6, groupA.adapter!!.itemCount)
        val first = row(groupA, 0)
        assertEquals(listOf("", "A1", "Volley1", "Volley2", "- -", "- -"), first.take(6))
        // The time only has to match two-digit day.month hour:minute, not any particular value.
        assertTrue(first[6].matches(Regex("\\d\\d\\.\\d\\d \\d\\d:\\d\\d")))
        assertEquals(listOf("Court 1", "-"), first.drop(7))
        assertEquals("Court 2", row(groupA, 1)[7])
        assertEquals(listOf("", "B1", "Volley5", "Volley6"), row(page(main, 2), 0).take(4))
        val semi = page(main, 3)
        // The semifinals cross the groups, first of one against second of the other. They keep
        // their labels while the groups are unplayed.
        assertEquals(listOf("Games for place 1", "SF1", "1. Group 1", "2. Group 2"), row(semi, 0).take(4))
        assertEquals(listOf("", "SF2", "1. Group 2", "2. Group 1"), row(semi, 1).take(4))
        val final = page(main, 4)
        // The final page lists the game for third place before the game for first place.
        assertEquals(listOf("Games for place 3", "Fi2", "Loser SF1", "Loser SF2"), row(final, 0).take(4))
        assertEquals(listOf("Games for place 1", "Fi1", "Winner SF1", "Winner SF2"), row(final, 1).take(4))
    }

    @Test
    fun resultsUpdatePointsTableAndFinals() {
        val main = Driver.signInAnonymously("g3user")
        makeSport(main, "G3 Cup", "Hockey", "withEli") { numberOfTeams = 8; numberOfGroups[0] = 2; teamsInFinals[0] = 4 }
        makeSport(main, "G3 Cup", "Squash", "singleEli") { numberOfTeams = 4 }
        makeSport(main, "G3 Cup", "Pool", "doubleEli") { numberOfTeams = 8 }
        openTabs(main, "Hockey")
        // A 3:1 result is stored, while a result with one side left empty is dropped.
        enter(page(main, 1), 0, "3", "1")
        enter(page(main, 1), 1, "2", "")      // half a result is not kept
        val groupA = page(main, 1)
        assertEquals(listOf("3", "1"), row(groupA, 0).subList(4, 6))
        assertEquals(listOf("-", "-"), row(groupA, 1).subList(4, 6))
        var table = page(main, 0)
        // Table columns are place, team, points, goals for and goals against. The 3:1 winner has 3
        // points and leads; the loser has none and is last.
        assertEquals(listOf("1", "Hockey1", "3", "3", "1"), tableRow(table, 0))
        assertEquals(listOf("4", "Hockey2", "0", "1", "3"), tableRow(table, 3))
        // a team renamed after that shows in the games at once
        Realm.getDefaultInstance().use { realm ->
            val hockey = realm.where(RealmSettings::class.java).equalTo("sport", "Hockey").findFirst()!!
            // The team is renamed directly in Realm. After only a looper run, the schedule row
            // must show the new name.
            realm.executeTransaction { hockey.realmTables.where().equalTo("team", "Hockey1").findFirst()!!.team = "Lions" }
        }
        idle()
        assertEquals("Lions", row(page(main, 1), 0)[2])
        enter(page(main, 1), 0, "", "")       // empty fields clear it
        table = page(main, 0)
        assertEquals(listOf("-", "-"), row(page(main, 1), 0).subList(4, 6))
        // Clearing the only result leaves every team of the group with zero points.
        assertEquals((0..3).map { "0" }, (0..3).map { tableRow(table, it)[2] })
        // Tapping a result on the semifinal page answers with the disabled toast.
        page(main, 3).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.LayoutResult1).performClick()
        assertEquals(main.getString(R.string.currently_disabled), ShadowToast.getTextOfLatestToast())

        openTabs(main, "Squash")
        // Squash1 wins the first semifinal 2:0. It fills the first slot of the final (Fi1), and
        // Squash2 fills the first slot of the game for third (Fi2); the second slots stay labelled
        // by SF2.
        enter(page(main, 0), 0, "2", "0")
        assertEquals(listOf("Fi2", "Squash2", "Loser SF2"), row(page(main, 1), 0).subList(1, 4))
        assertEquals(listOf("Fi1", "Squash1", "Winner SF2"), row(page(main, 1), 1).subList(1, 4))
        openTabs(main, "Pool")
        // In the 0:2 quarterfinal, Pool2 goes on to the main round's SF1 and Pool1 drops to LB1 in
        // the loser round.
        enter(page(main, 0), 0, "0", "2")
        assertEquals(listOf("Main round", "SF1", "Pool2", "Winner QF2"), row(page(main, 1), 0).take(4))
        assertEquals(listOf("Loser round", "LB1", "Pool1", "Loser QF2"), row(page(main, 1), 2).take(4))
        enter(page(main, 2), 0, "2", "0")     // the winners' final: its loser drops into the last loser round
        assertEquals(listOf("LB6", "Winner SF2"), row(page(main, 3), 0).subList(1, 3))
        assertEquals(listOf("Fin", "Winner SF1"), row(page(main, 3), 1).subList(1, 3))
    }

    @Test
    fun timeFieldAndRefereeChange() {
        val main = Driver.signInAnonymously("g4user")
        makeSport(main, "G4 Cup", "Tennis", "league") { numberOfTeams = 4 }
        openTabs(main, "Tennis")
        val day = page(main, 1)
        // Tapping the time of the second game on match day 1 opens a date picker, and its OK
        // button opens a time picker.
        day.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.time).performClick()
        idle()
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from zero, so the month passed here shows one higher in the
        // row's day.month text.
        date.updateDate(2027, 4, 9)
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val time = ShadowDialog.getLatestDialog() as TimePickerDialog
        time.updateTime(14, 35)
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The field and the referee each open a text dialog. Its EditText is found by walking the
        // dialog window's view tree.
        for ((id, text) in listOf(R.id.field to "Centre court", R.id.referee to "Mr. Lee")) {
            page(main, 1).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(id).performClick()
            idle()
            val edit = dialog()
            editText(edit.window!!.decorView)!!.setText(text)
            Driver.press(edit)
        }
        // Reads the game id and the last three columns: time, field and referee.
        assertEquals(listOf("A2", "09.05 14:35", "Centre court", "Mr. Lee"), row(page(main, 1), 1).let { listOf(it[1]) + it.drop(6) })
        // without the "modify" and "insert results" permissions the row does not react
        Realm.getDefaultInstance().use { realm ->
            val settings = realm.where(RealmSettings::class.java).equalTo("sport", "Tennis").findFirst()!!
            // Both flags are turned off on every permission entry. The tabs are then reopened so
            // the rows are bound again with the new flags.
            realm.executeTransaction { settings.permissionsRealmList.forEach { it.isModifyInScheduleView = false; it.isInsertResult = false } }
        }
        openTabs(main, "Tennis")
        val holder = page(main, 1).findViewHolderForAdapterPosition(1) as ScheduleViewHolder
        // With the flags off, none of the four tap targets has a click listener.
        assertFalse(holder.dateTime.hasOnClickListeners() || holder.field.hasOnClickListeners() || holder.referee.hasOnClickListeners()
            || holder.layoutResult1.hasOnClickListeners())
    }

    @Test
    fun tableOrderAndRoundSwitches() {
        val main = Driver.signInAnonymously("g5user")
        makeSport(main, "G5 Cup", "Rugby", "withGroupFinals") { numberOfTeams = 8; numberOfGroups[0] = 2 }
        makeSport(main, "G5 Cup", "Polo", "withEli") { numberOfTeams = 8; numberOfGroups[0] = 2; teamsInFinals[0] = 4 }
        openTabs(main, "Rugby")
        // Group A after 0:4 and 1:1: Rugby2 leads with 3 points and 4:0 goals, Rugby3 and Rugby4
        // have 1 point each, and Rugby1 is last with 0:4.
        enter(page(main, 1), 0, "0", "4")
        enter(page(main, 1), 1, "1", "1")
        assertEquals(listOf(listOf("1", "Rugby2", "3", "4", "0"), listOf("2", "Rugby3", "1", "1", "1"), listOf("3", "Rugby4", "1", "1", "1"),
            listOf("4", "Rugby1", "0", "0", "4")), (0..3).map { tableRow(page(main, 0), it) })
        // The second round of the group-finals system has groups C and D.
        assertEquals(listOf("Table", "Group C", "Group D"), openTabs(main, "Rugby", second = true))
        val labels = listOf("1. Group A", "1. Group B", "2. Group A", "2. Group B")
        // Until the switch is on, the second-round table lists place labels, firsts before
        // seconds.
        assertEquals(labels, teams(page(main, 0)))
        // The switch lives in the page's parent view, not in the list.
        val second = (page(main, 0).parent as View).findViewById<Switch>(R.id.activate)
        assertEquals(View.VISIBLE, second.visibility)
        assertFalse(second.isChecked)
        second.performClick(); idle()
        // Switched on, each label is replaced by the team now holding that place, so Rugby2 and
        // Rugby3 come in from Group A.
        assertEquals(listOf("Rugby2", "Rugby5", "Rugby3", "Rugby6"), teams(page(main, 0)))
        second.performClick(); idle()
        // Switching off brings the labels back.
        assertEquals(labels, teams(page(main, 0)))

        makeSport(main, "G5 Cup", "Relay", "multiSport") { numberOfTeams = 12; numberOfGroups[0] = 2; numberOfGroups[1] = 2; teamsInFinals[0] = 4 }
        openTabs(main, "Relay")
        enter(page(main, 1), 0, "0", "9")     // Team 2 wins the first Floorball game: first of the first round
        assertEquals(listOf("Team 2", "Team 1", "Team 3"), teams(page(main, 0)).take(3))
        openTabs(main, "Relay", second = true)
        val relay = (page(main, 0).parent as View).findViewById<Switch>(R.id.activate)
        relay.performClick(); idle()
        assertEquals(listOf("Team 2", "Team 1", "Team 3", "Team 4"), teams(page(main, 0)))
        relay.performClick(); idle()
        // Switched off, the second round shows plain team names, Team 1 to Team 4.
        assertEquals((1..4).map { "Team $it" }, teams(page(main, 0)))

        openTabs(main, "Polo")
        // A result in Polo's Group A comes first, so that the finals switch has standings to draw
        // on.
        enter(page(main, 1), 0, "0", "4")
        val finals = (page(main, 3).parent as View).findViewById<Switch>(R.id.activate)
        assertEquals(View.VISIBLE, finals.visibility)
        finals.performClick(); idle()
        // Switched on, the semifinal slots take the teams now in the group places, read across
        // both semifinal rows.
        assertEquals(listOf("Polo2", "Polo6", "Polo5", "Polo3"), page(main, 3).let { row(it, 0).subList(2, 4) + row(it, 1).subList(2, 4) })
        finals.performClick(); idle()
        // Switched off, the slots read as group-place labels again.
        assertEquals(listOf("1. Group 1", "2. Group 2"), row(page(main, 3), 0).subList(2, 4))

        // An empty block keeps the settings the system itself gives.
        makeSport(main, "G5 Cup", "Judo", "withInter") {}
        openTabs(main, "Judo", second = true)
        val inter = (page(main, 3).parent as View).findViewById<Switch>(R.id.activate)
        assertEquals(View.VISIBLE, inter.visibility)
        inter.performClick(); idle()
        // the finals after the intermediate round take the teams of its tables (groups E and F, still labels here)
        assertEquals(listOf("1. Group A", "1. Group B", "2. Group A", "2. Group B"), page(main, 3).let { row(it, 0).subList(2, 4) + row(it, 1).subList(2, 4) })
    }

    /**
     * Reads the team column of every table row; page has to have laid them out first.
     */
    private fun teams(table: RecyclerView) = (0 until table.adapter!!.itemCount).map { tableRow(table, it)[1] }

    /** Taps a game's result, types one set's points into the dialog and presses OK; waits for the tables and finals. */
    private fun enter(rv: RecyclerView, i: Int, points1: String, points2: String) {
        // LayoutResult1 of the row opens the result dialog. The first child of each result layout
        // in the dialog is the first set's field.
        rv.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.LayoutResult1).performClick()
        idle()
        val result = dialog()
        result.findViewById<LinearLayout>(R.id.LayoutResult1).getChildAt(0).let { (it as EditText).setText(points1) }
        result.findViewById<LinearLayout>(R.id.LayoutResult2).getChildAt(0).let { (it as EditText).setText(points2) }
        // Threads alive before the press are recorded, so only the ones started by saving are
        // waited for.
        val before = Thread.getAllStackTraces().keys
        Driver.press(result)
        // the result is saved on background threads (one starts the next): wait until they are done
        repeat(250) { if ((Thread.getAllStackTraces().keys - before).none { it.isAlive }) return idle(); Thread.sleep(20); idle() }
    }

    /**
     * Depth-first search that returns the first EditText found, or null if there is none.
     */
    private fun editText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

    private fun tableRow(rv: RecyclerView, i: Int): List<String> {
        // The cast expects the page's view holders to be TableAdapter holders. A holder exists
        // only for rows that have been laid out.
        val h = rv.findViewHolderForAdapterPosition(i) as TableAdapter.TableViewHolder
        return listOf(h.place, h.team, h.points, h.goalsScored, h.goalsReceived).map { it.text.toString() }
    }

    /** Adds a tournament from the menu (first with an empty field), then its sport as the wizard's Finish leaves it. */
    private fun makeSport(main: MainActivity, tournament: String, sport: String, system: String, settings: RealmSettings.() -> Unit) {
        // The Realm instance is opened here and closed at the end; owner and realmSettings are
        // live objects of this instance.
        val realm = Realm.getDefaultInstance()
        var owner = realm.where(RealmTournaments::class.java).equalTo("tournamentString", tournament).findFirst()
        if (owner == null) {
            // The first neutral press leaves location empty and must show its error. The second
            // press, with all fields filled, stores the tournament.
            main.onOptionsItemSelected(RoboMenuItem(R.id.add_tournament))
            idle()
            val add = dialog()
            add.findViewById<EditText>(R.id.editText_nameOfTournament).setText(tournament)
            add.findViewById<EditText>(R.id.editText_organizer).setText("Club")
            add.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
            assertNotNull(add.findViewById<TextInputLayout>(R.id.layout_location).error)
            add.findViewById<EditText>(R.id.editText_location).setText("Hall")
            add.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
            idle()
            owner = realm.where(RealmTournaments::class.java).equalTo("tournamentString", tournament).findFirst()!!
        }
        // Opens the sport name dialog; its neutral button stores a sport of that name under the
        // tournament.
        val create = CreateSport(main, owner)
        idle()
        create.gameEditText.setText(sport)
        create.alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        val realmSettings = owner.realmSettings.where().equalTo("sport", sport).findFirst()!!
        // In one transaction, the system name is written, DefaultSettings is applied, and then the
        // caller's block runs. The block runs last, so its values are the ones stored.
        realm.executeTransaction {
            realmSettings.tournament = system
            DefaultSettings(realmSettings, main, false)
            realmSettings.settings()
        }
        // Runs after the commit, so it sees the settings as set above.
        UpdateSport(main, realmSettings).fromWizard()
        idle()
        realm.close()
    }

    /** Shows page [index] of the open GameTabFragment and lays out its list. */
    private fun page(main: MainActivity, index: Int): RecyclerView {
        // Setting currentItem alone may not build the page. instantiateItem and finishUpdate make
        // the adapter create or return that index's fragment and commit it.
        val pager = main.findViewById<ViewPager>(R.id.viewpager)
        pager.currentItem = index
        main.supportFragmentManager.executePendingTransactions()
        idle()
        val fragment = pager.adapter!!.instantiateItem(pager, index) as Fragment
        pager.adapter!!.finishUpdate(pager)
        val rv = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Measures 1080 px wide and up to 20000 px high, so every row of the list is laid out and
        // gets a view holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        return rv
    }

    /** A schedule row as the user reads it: header (if shown), id, teams, results per set, time, field, referee. */
    private fun row(rv: RecyclerView, i: Int): List<String> {
        val h = rv.findViewHolderForAdapterPosition(i) as ScheduleViewHolder
        // Each result layout holds one TextView per set, and their texts are joined by spaces, so
        // two empty sets read "- -".
        val sets = { l: LinearLayout -> (0 until l.childCount).joinToString(" ") { (l.getChildAt(it) as TextView).text } }
        return listOf(if (h.header.visibility == View.VISIBLE) h.header.text.toString() else "", h.idString.text.toString(),
            h.teamName1.text.toString(), h.teamName2.text.toString(), sets(h.layoutResult1), sets(h.layoutResult2),
            h.dateTime.text.toString(), h.field.text.toString(), h.referee.text.toString())
    }

    /** Opens the drawer, taps the sport's entry (first or second round) and gives the tab titles. */
    private fun openTabs(main: MainActivity, sport: String, second: Boolean = false): List<String> {
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // Flattens one level of submenus, so entries inside a group count the same as top-level
        // ones.
        val items = (0 until menu.size()).flatMap { i -> menu.getItem(i).subMenu?.let { s -> (0 until s.size()).map { s.getItem(it) } } ?: listOf(menu.getItem(i)) }
        // Among the entries that start with the sport's name, a negative item id marks the second
        // round. first throws if none matches.
        val entry = items.filter { it.title.toString().startsWith(sport) }.first { (it.itemId < 0) == second }
        main.onNavigationItemSelected(entry)
        // Pending fragment transactions run now, so the tab layout shows the chosen sport before
        // its titles are read.
        main.supportFragmentManager.executePendingTransactions()
        idle()
        return titles(main)
    }

    private fun titles(main: MainActivity): List<String> {
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        return (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    }
}
