/*
 * Drives the main screen through its own menu handlers and dialogs and reads back what it shows.
 * The helpers build tournaments and sports in the default Realm, flatten the navigation drawer
 * into strings, open drawer entries and subscribe to a tournament by search. The test class checks
 * the drawer's sections and entries, the tabs of the fragments they open, which sports a member no
 * longer sees once their active time has passed, and the options menu with Back. Each helper ends
 * by idling the main looper or running pending fragment transactions, so that work posted by a
 * click or a data change has run before anything is asserted.
 */
package com.ralvotia

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.ralvotia.charcodes.DefaultSettings
import com.ralvotia.cruds.CreateSport
import com.ralvotia.cruds.UpdateSport
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.RealmTournaments
import io.realm.Realm
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem

/** Menu "add tournament", the three fields, Finish: the user's new tournament. */
internal fun addTournament(main: MainActivity, name: String): RealmTournaments {
    // The activity's menu handler is called with a fake item instead of opening the options menu;
    // the idle lets the dialog show before Driver.dialog is asked for it.
    main.onOptionsItemSelected(RoboMenuItem(R.id.add_tournament))
    Driver.idle()
    val dialog = Driver.dialog()
    // Only the name varies between calls (organizer and location are fixed), so the lookup below
    // finds the right tournament only if the name is unique in the shared realm.
    for ((id, text) in listOf(R.id.editText_nameOfTournament to name, R.id.editText_organizer to "Club",
            R.id.editText_location to "Hall")) dialog.findViewById<EditText>(id).setText(text)
    Driver.press(dialog, DialogInterface.BUTTON_NEUTRAL)
    // The default instance opened here is never closed, so the returned managed object stays valid
    // for the caller's later transactions; findFirst()!! throws if Finish saved nothing.
    return Realm.getDefaultInstance().where(RealmTournaments::class.java).equalTo("tournamentString", name).findFirst()!!
}

/** A sport as the manager's "+" makes it (CreateSport, Finish), with the system and the schedule as the wizard's
 *  system choice and end make them (DefaultSettings, UpdateSport.fromWizard); no system: no schedule. */
internal fun addSport(main: MainActivity, tournament: RealmTournaments, name: String, system: String?, teams: Int? = null): RealmSettings {
    val create = CreateSport(main, tournament)
    create.gameEditText.setText(name)
    // The second press answers the dialog that follows Finish, which leaves the sport saved
    // without a system.
    Driver.press(create.alertDialog, DialogInterface.BUTTON_NEUTRAL)
    Driver.press(Driver.dialog())
    val realm = Realm.getDefaultInstance()
    // The lookup is by tournament id and sport name, so two sports with the same name in one
    // tournament would make this pick an arbitrary one of them.
    val sport = realm.where(RealmSettings::class.java).equalTo("tournamentId", tournament.tournamentId)
            .equalTo("sport", name).findFirst()!!
    if (system != null) {
        // The system string, its defaults and the team count go into one transaction; the count is
        // set after DefaultSettings, so the caller's value, for example 4 for "league", is the one
        // kept.
        realm.executeTransaction {
            sport.tournament = system
            DefaultSettings(sport, main, false)
            teams?.let { sport.numberOfTeams = it }
        }
        // Runs outside the transaction above; with "league" and 4 teams the test below then sees a
        // table and three match days.
        UpdateSport(main, sport).fromWizard()
    }
    // Lets the drawer rebuild that the new schedule triggers run before the caller reads the
    // drawer.
    Driver.idle()
    return sport
}

/** The drawer's entries: "News", then "section: entry" with the entry's lines joined by "/". */
internal fun drawer(main: MainActivity): List<String> {
    val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
    val entries = ArrayList<String>()
    for (i in 0 until menu.size()) {
        val item = menu.getItem(i)
        // A top-level item with no submenu, such as "News", is added by its title alone.
        if (!item.hasSubMenu()) entries.add(item.title.toString())
        else for (j in 0 until item.subMenu!!.size())
            // A multi-line title like "Darts", "Qualifications" under "C1 Cup" becomes "C1 Cup:
            // Darts/Qualifications".
            entries.add(item.title.toString() + ": " + item.subMenu!!.getItem(j).title.toString().replace("\n\t\t\t", "/"))
    }
    return entries
}

/** Taps the drawer entry with that text: the fragment it shows. */
internal fun openEntry(main: MainActivity, entry: String): androidx.fragment.app.Fragment {
    val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
    // The entry's index in the flattened list; the walk below visits items in the same order as
    // drawer(), so the n-th item it reaches is that entry. An unknown entry gives -1, and then
    // nothing is selected.
    val index = drawer(main).indexOf(entry)
    var n = 0
    for (i in 0 until menu.size()) {
        val item = menu.getItem(i)
        val items = if (item.hasSubMenu()) (0 until item.subMenu!!.size()).map { item.subMenu!!.getItem(it) } else listOf(item)
        // n still counts past the match, so onNavigationItemSelected is called at most once.
        for (it in items) if (n++ == index) main.onNavigationItemSelected(it)
    }
    main.supportFragmentManager.executePendingTransactions()
    Driver.idle()
    // The fragment now in flContent; !! throws if none is shown.
    return main.supportFragmentManager.findFragmentById(R.id.flContent)!!
}

/** Search tournament from the menu: types the name, picks the first hit. */
internal fun subscribe(main: MainActivity, name: String) {
    main.onOptionsItemSelected(RoboMenuItem(R.id.search_tournament))
    Driver.idle()
    val dialog = Driver.dialog()
    dialog.findViewById<EditText>(R.id.editText_searchTournament).setText(name)
    val list = dialog.findViewById<ListView>(R.id.listView_searchTournaments)
    // Clicks position 0 with no view, which is the first hit for the typed name; the pending
    // transactions afterwards put the subscribed tournament's screen in place.
    list.performItemClick(null, 0, 0)
    Driver.idle()
    main.supportFragmentManager.executePendingTransactions()
}

/** Jobs C1 (the drawer) and C2 (the options menu, Back). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {

    private fun tabs(fragment: androidx.fragment.app.Fragment): List<String> {
        // Tab titles come from the pager adapter of the fragment's own view, so requireView throws
        // if the fragment has no view yet.
        val pager = fragment.requireView().findViewById<ViewPager>(R.id.viewpager)
        return (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it).toString() }
    }

    @Test
    fun drawerListsTheSportsWithSchedulesAndOpensThem() {
        val main = Driver.signInAnonymously("main_c1")
        val empty = main.findViewById<View>(R.id.menu_empty_text)
        // A user with no tournaments sees the empty text and a drawer with only "News".
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(listOf("News"), drawer(main))

        // A data change rebuilds the drawer: the new tournament is a section at once.
        val cup = addTournament(main, "C1 Cup")
        Driver.idle()
        assertEquals(View.GONE, empty.visibility)
        // A league with 4 teams gives one drawer entry; "withInter" and "multiSport" give two
        // round entries each, and Yoga (no system, so no schedule) gives none.
        val chess = addSport(main, cup, "Chess", "league", 4)
        val darts = addSport(main, cup, "Darts", "withInter")
        addSport(main, cup, "Golf", "multiSport")
        addSport(main, cup, "Yoga", null)
        val fair = addTournament(main, "C1 Fair")
        addSport(main, fair, "Tennis", "singleEli", 8)
        assertEquals(listOf("News", "C1 Cup: Chess", "C1 Cup: Darts/Qualifications", "C1 Cup: Darts/Final round",
                "C1 Cup: Golf/First round", "C1 Cup: Golf/Second round", "C1 Fair: Tennis"), drawer(main))

        val second = openEntry(main, "C1 Cup: Darts/Final round")
        assertEquals(GameTabFragment::class.java, second.javaClass)
        // The fragment arguments carry the sport's id and the round: a "Final round" entry maps to
        // "second", a one-round league to "first".
        assertEquals(darts.sportId, second.requireArguments().getString("sport"))
        assertEquals("second", second.requireArguments().getString("whichRound"))
        assertEquals(listOf("Table", "Group E", "Group F", "Semifinal", "Final"), tabs(second))
        val league = openEntry(main, "C1 Cup: Chess")
        assertEquals(chess.sportId, league.requireArguments().getString("sport"))
        assertEquals("first", league.requireArguments().getString("whichRound"))
        assertEquals(listOf("Table", "Match day 1", "Match day 2", "Match day 3"), tabs(league))
        assertEquals(listOf("Table", "Floorball", "Volleyball", "Basketball"), tabs(openEntry(main, "C1 Cup: Golf/Second round")))
        assertEquals(NewsFragment::class.java, openEntry(main, "News").javaClass)
        // Selecting an entry leaves the drawer closed.
        assertFalse(main.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun aSportPastItsActiveTimeIsHiddenFromMembersOnly() {
        val owner = Driver.signInAnonymously("main_owner")
        val cup = addTournament(owner, "C1 Hidden Cup")
        addSport(owner, cup, "Hockey", "league", 4)
        val judo = addSport(owner, cup, "Judo", "league", 4)
        // The active time is over (as "reset timer" leaves it).
        Realm.getDefaultInstance().executeTransaction { judo.activeTimeStamp = System.currentTimeMillis() - 1 }
        Driver.idle()
        // The owner still sees Judo although its active time is over.
        assertEquals(listOf("News", "C1 Hidden Cup: Hockey", "C1 Hidden Cup: Judo"), drawer(owner))

        val member = Driver.signInAnonymously("main_member")
        // The lowercase search text finds "C1 Hidden Cup".
        subscribe(member, "hidden")
        // The member's drawer lacks Judo, and Hockey still opens.
        assertEquals(listOf("News", "C1 Hidden Cup: Hockey"), drawer(member))
        assertEquals(GameTabFragment::class.java, openEntry(member, "C1 Hidden Cup: Hockey").javaClass)
    }

    @Test
    fun optionsMenuOpensItsScreensAndBackShowsTheNews() {
        val main = Driver.signInAnonymously("main_c2")
        val drawerLayout = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        for ((id, fragment) in listOf(R.id.action_settings to NewManagerFragment::class.java,
                R.id.about to About::class.java, R.id.logout to AccountFragment::class.java)) {
            main.onOptionsItemSelected(RoboMenuItem(id))
            main.supportFragmentManager.executePendingTransactions()
            Driver.idle()
            assertEquals(fragment, main.supportFragmentManager.findFragmentById(R.id.flContent)!!.javaClass)
            // The drawer is opened without animation, so the Back press below has an open drawer
            // to close as well.
            drawerLayout.openDrawer(GravityCompat.START, false)
            main.onBackPressed()
            main.supportFragmentManager.executePendingTransactions()
            // The frames of the closing slide.
            repeat(50) {
                // Robolectric draws nothing, so each step advances the clock 20 ms and lets the
                // drawer's scroller move; 50 steps cover one second of the slide.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                drawerLayout.computeScroll()
            }
            // Back returns from each of the three menu screens to the news.
            assertEquals(NewsFragment::class.java, main.supportFragmentManager.findFragmentById(R.id.flContent)!!.javaClass)
            assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START))
        }
        for ((id, field) in listOf(R.id.search_tournament to R.id.editText_searchTournament,
                R.id.add_tournament to R.id.editText_nameOfTournament)) {
            main.onOptionsItemSelected(RoboMenuItem(id))
            Driver.idle()
            val dialog = Driver.dialog()
            assertTrue(dialog.isShowing)
            assertNotNull(dialog.findViewById<View>(field))
            // Cancelling leaves no dialog showing, so the next menu item's dialog is a fresh one.
            dialog.cancel()
        }
    }
}
