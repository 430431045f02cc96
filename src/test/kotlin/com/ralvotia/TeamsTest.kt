/*
 * Names the teams of a sport from its manager row and checks that the new names reach the team
 * list, the table and a group's games. While the sport's table is not built, the teams button only
 * answers with the setup_first toast. Closing the settings screen builds the sport with default
 * settings, and after that the button opens TeamsFragment. Renaming runs through a chain of
 * dialogs that starts with a tap on the first team.
 */
package com.ralvotia

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Job E6: naming the teams from the manager list; the names show in the table and the schedule. */
@RunWith(RobolectricTestRunner::class)
class TeamsTest {

    @Test
    fun renameTeamsOneAfterAnother() {
        val main = Driver.signInAnonymously("e6owner")
        val name = continueTournament(main, "E6 cup")
        name.findViewById<EditText>(R.id.editText_game).setText("Handball")
        Driver.press(name, AlertDialog.BUTTON_NEUTRAL)
        Driver.press(Driver.dialog())

        // no table yet: the teams button asks to set the sport up first
        sportRow(main, "Handball").findViewById<View>(R.id.manageTeams).performClick()
        Driver.idle()
        assertEquals(main.getString(R.string.setup_first), ShadowToast.getTextOfLatestToast())
        // leaving its settings screen builds the sport with the default settings
        openSettings(main, "Handball").requireView().findViewById<View>(R.id.done_layout).performClick()
        Driver.idle()

        sportRow(main, "Handball").findViewById<View>(R.id.manageTeams).performClick()
        main.supportFragmentManager.executePendingTransactions()
        Driver.idle()
        val teams = main.supportFragmentManager.findFragmentById(R.id.flContent) as TeamsFragment
        val list = teams.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The default settings give 16 teams, and the fourth team, which is not renamed, shows as
        // "Handball4".
        assertEquals(16, rows(list).size)
        rows(list)[0].performClick()
        Driver.idle()
        for (team in listOf("Lions", "Tigers", "Bears")) {
            val dialog = Driver.dialog()
            findEdit(dialog.window!!.decorView)!!.setText(team)
            // Positive saves the name and opens the next team's dialog. Neutral saves "Bears" and
            // ends the chain.
            Driver.press(dialog, if (team == "Bears") AlertDialog.BUTTON_NEUTRAL else AlertDialog.BUTTON_POSITIVE)
            assertFalse(dialog.isShowing)
        }
        assertEquals(listOf("Lions", "Tigers", "Bears", "Handball4"),
            rows(list).take(4).map { (it as TextView).text.toString() })

        // the sport's games: the table and group A show the new names
        val nav = main.findViewById<NavigationView>(R.id.nav_view)
        // Sports may sit in a submenu of the drawer, so the items are flattened one level before
        // "Handball" is looked for.
        val item = (0 until nav.menu.size()).map { nav.menu.getItem(it) }
            .flatMap { if (it.hasSubMenu()) (0 until it.subMenu!!.size()).map { i -> it.subMenu!!.getItem(i) } else listOf(it) }
            .first { it.title.toString() == "Handball" }
        main.onNavigationItemSelected(item)
        main.supportFragmentManager.executePendingTransactions()
        Driver.idle()
        // The view is laid out twice, and queued work runs after each pass, before the texts are
        // collected.
        repeat(2) { layOut(main.window.decorView); Driver.idle() }
        val shown = allTexts(main.window.decorView)
        // "Lions" must appear at least twice: once in the table and once in group A's games.
        assertTrue(shown.toString(), shown.count { it == "Lions" } >= 2)
        assertTrue(shown.toString(), "Tigers" in shown && "Bears" in shown)
    }

    /**
     * Searches depth-first and returns the first EditText in child order, or null if the dialog
     * has none.
     */
    private fun findEdit(view: View): EditText? = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEdit(view.getChildAt(it)) }
        else -> null
    }
}
