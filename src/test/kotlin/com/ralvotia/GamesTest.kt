package com.ralvotia

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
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
import io.realm.Realm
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
        makeSport(main, "G1 Cup", "Handball", "withEli") { numberOfTeams = 8; numberOfGroups[0] = 2; teamsInFinals[0] = 4 }
        makeSport(main, "G1 Cup", "Chess", "withInter") {}
        makeSport(main, "G1 Cup", "Darts", "doubleEli") { numberOfTeams = 8 }
        makeSport(main, "G1 Cup", "Go", "league") { numberOfTeams = 4; isSecondLeg = true }

        assertEquals(listOf("Table", "Group A", "Group B", "Semifinal", "Final"), openTabs(main, "Handball"))
        assertEquals(listOf("Table", "Group A", "Group B", "Group C", "Group D"), openTabs(main, "Chess"))
        assertEquals(listOf("Table", "Group E", "Group F", "Semifinal", "Final"), openTabs(main, "Chess", second = true))
        assertEquals(listOf("Quarterfinal", "Semifinal", "Pre-final", "Final"), openTabs(main, "Darts"))
        assertEquals(listOf("Table") + (1..6).map { "Match day $it" }, openTabs(main, "Go"))
    }

    /** Adds a tournament from the menu (first with an empty field), then its sport as the wizard's Finish leaves it. */
    private fun makeSport(main: MainActivity, tournament: String, sport: String, system: String, settings: RealmSettings.() -> Unit) {
        val realm = Realm.getDefaultInstance()
        var owner = realm.where(RealmTournaments::class.java).equalTo("tournamentString", tournament).findFirst()
        if (owner == null) {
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
        val create = CreateSport(main, owner)
        idle()
        create.gameEditText.setText(sport)
        create.alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        val realmSettings = owner.realmSettings.where().equalTo("sport", sport).findFirst()!!
        realm.executeTransaction {
            realmSettings.tournament = system
            DefaultSettings(realmSettings, main, false)
            realmSettings.settings()
        }
        UpdateSport(main, realmSettings).fromWizard()
        idle()
        realm.close()
    }

    /** Opens the drawer, taps the sport's entry (first or second round) and gives the tab titles. */
    private fun openTabs(main: MainActivity, sport: String, second: Boolean = false): List<String> {
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        val items = (0 until menu.size()).flatMap { i -> menu.getItem(i).subMenu?.let { s -> (0 until s.size()).map { s.getItem(it) } } ?: listOf(menu.getItem(i)) }
        val entry = items.filter { it.title.toString().startsWith(sport) }.first { (it.itemId < 0) == second }
        main.onNavigationItemSelected(entry)
        main.supportFragmentManager.executePendingTransactions()
        idle()
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        return (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    }
}
