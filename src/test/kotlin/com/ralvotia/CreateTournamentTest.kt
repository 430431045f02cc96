/*
 * Exercises the add-tournament menu item on Robolectric and reads the stored Realm records back.
 * An anonymous user is signed in through Driver, and the dialog is filled with fillTournament
 * before its buttons are pressed. The neutral button is pressed twice: first with organizer and
 * location empty, where the field errors appear and the dialog stays open, then with every field
 * filled, where it closes and the Common and RealmAbos records appear. continueTournament is
 * shared with other tests in the package. It repeats the menu path with the positive button and
 * returns whatever AlertDialog is newest afterwards.
 */
package com.ralvotia

import android.app.AlertDialog
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.ralvotia.dbtables.Common
import com.ralvotia.dbtables.RealmAbos
import io.realm.Realm
import io.realm.SyncUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem

/** Job E1: the menu "add tournament" checks its fields, Finish stores the tournament, Continue goes on to the sport. */
@RunWith(RobolectricTestRunner::class)
class CreateTournamentTest {

    @Test
    fun addTournamentFromTheMenu() {
        val main = Driver.signInAnonymously("e1owner")
        main.onOptionsItemSelected(RoboMenuItem(R.id.add_tournament))
        Driver.idle()
        val dialog = Driver.dialog()
        // Organizer and location are passed as empty strings rather than left to the defaults, so
        // only the name field holds text.
        fillTournament(dialog, "E1 Cup", "", "")
        Driver.press(dialog, AlertDialog.BUTTON_NEUTRAL)
        assertTrue(dialog.isShowing)
        // The name was filled, so it must carry no error. Organizer is checked for the exact
        // empty-entry message, while location is only checked for having some error.
        assertNull(dialog.findViewById<TextInputLayout>(R.id.layout_nameOfTournament).error)
        assertEquals(main.getString(R.string.entry_cannot_be_empty),
            dialog.findViewById<TextInputLayout>(R.id.layout_organizer).error)
        assertNotNull(dialog.findViewById<TextInputLayout>(R.id.layout_location).error)

        fillTournament(dialog, "E1 Cup", "Club", "Hall")
        Driver.press(dialog, AlertDialog.BUTTON_NEUTRAL)
        assertTrue(!dialog.isShowing)
        // The sync user's identity is the userId that finds this user's RealmAbos record.
        val me = SyncUser.current().identity
        Realm.getDefaultInstance().use { realm ->
            val common = realm.where(Common::class.java).equalTo("tournamentString", "E1 Cup").findFirst()!!
            assertEquals("Club", common.organizer)
            assertEquals("Hall", common.location)
            val own = realm.where(RealmAbos::class.java).equalTo("userId", me).findFirst()!!.tournamentsRealmList
            // single fails if the name is in the user's own list twice or not at all.
            val tournament = own.single { it.tournamentString == "E1 Cup" }
            assertEquals(common.tournamentId, tournament.tournamentId)
            assertEquals(me, tournament.ownerId)
            // Exactly one permission entry, made under the user name chosen at sign-in, with all
            // three rights set.
            val permission = tournament.realmPermissions.single()
            assertEquals("e1owner", permission.userName)
            assertTrue(permission.isEditTournament && permission.isAddSport && permission.isEditAll)
        }

        // Continue stores a second one and opens the sport's name dialog
        val sport = continueTournament(main, "E1 League")
        // The reference comparison makes sure a new dialog came up, not the tournament dialog
        // returned again as the latest one.
        assertTrue(sport !== dialog && sport.isShowing)
        assertNotNull(sport.findViewById<EditText>(R.id.editText_game))
        // Two entries in the same list, the first tournament plus this one, show that the positive
        // button also stores the tournament before the sport dialog opens.
        Realm.getDefaultInstance().use { realm ->
            assertEquals(2, realm.where(RealmAbos::class.java).equalTo("userId", me).findFirst()!!.tournamentsRealmList.size)
        }
    }

}

/**
 * The defaults let callers give only the name. An empty string is set as it is, which leaves the
 * field empty for the validation checks.
 */
internal fun fillTournament(dialog: AlertDialog, name: String, organizer: String = "Club", location: String = "Hall") {
    dialog.findViewById<EditText>(R.id.editText_nameOfTournament).setText(name)
    dialog.findViewById<EditText>(R.id.editText_organizer).setText(organizer)
    dialog.findViewById<EditText>(R.id.editText_location).setText(location)
}

/** Menu "add tournament", its fields filled, Continue: the sport's name dialog. */
internal fun continueTournament(main: MainActivity, name: String): AlertDialog {
    main.onOptionsItemSelected(RoboMenuItem(R.id.add_tournament))
    Driver.idle()
    val dialog = Driver.dialog()
    fillTournament(dialog, name)
    // Uses the default positive button, unlike the neutral button pressed in the test above.
    Driver.press(dialog)
    // This is the newest AlertDialog. It is the sport dialog only if pressing opened one;
    // otherwise the tournament dialog itself comes back.
    return Driver.dialog()
}
