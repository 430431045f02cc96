/*
 * Drives the account screen under Robolectric, reached through the options menu. Each test signs a
 * user in, opens the AccountFragment in flContent with openAccount, taps its buttons with click,
 * and checks the views, the dialog field errors, the toasts and the stored records. The
 * registration and password dialogs are filled by fill and read back by dialogError.
 * createTournament fills the add-tournament dialog and looks the new row up by its name. The
 * delete tests first call startSyncServer and end by polling with waitFor, since part of the
 * deletion runs in the background; every Realm opened here is closed by a use block.
 */
package com.ralvotia

import android.app.ActivityManager
import android.app.AlarmManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.ralvotia.dbtables.Common
import com.ralvotia.dbtables.RealmPermissions
import com.ralvotia.dbtables.RealmTournaments
import io.realm.Realm
import io.realm.RealmModel
import io.realm.SyncUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Jobs H1–H5: the account screen (menu "logout"). */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Test
    fun showsTheAccountAndChangesTheName() {
        // A second, anonymous user holds this name, so renaming to it later must be refused.
        val taken = unique("gus")
        Driver.signInAnonymously(taken)
        val name = unique("hal")
        // Signing in with e-mail makes this the current user, whose uid the account screen must
        // show.
        val main = signInWithEmail("$name@mail.example", "secret1", name)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val account = openAccount(main)
        assertEquals(uid, account.findViewById<TextView>(R.id.textViewUUID).text.toString())
        val input = account.findViewById<EditText>(R.id.textInput_username)
        val layout = account.findViewById<TextInputLayout>(R.id.textInputLayout_UserName)
        assertEquals(name, input.text.toString())
        // A user with an e-mail sees logout and no register button; anonymousUserRegisters checks
        // the opposite state.
        assertEquals(View.VISIBLE, account.findViewById<View>(R.id.button_logout).visibility)
        assertEquals(View.GONE, account.findViewById<View>(R.id.button_registerAccount).visibility)

        // the own name unchanged: nothing said
        click(account, R.id.button_saveUsername)
        assertNull(layout.error)
        assertNull(layout.helperText)

        // Refused: the layout shows the error, and the record read through record keeps the old
        // userName.
        input.setText(taken)
        click(account, R.id.button_saveUsername)
        assertEquals("Username is already taken", layout.error)
        assertEquals(name, record(uid)!!.userName)

        // A fresh name passes: the helper text confirms it, and the record takes the new name.
        val renamed = unique("hal")
        input.setText(renamed)
        click(account, R.id.button_saveUsername)
        assertNull(layout.error)
        assertEquals("Username has been changed", layout.helperText)
        assertEquals(renamed, record(uid)!!.userName)

        // again: the earlier checks stay quiet
        val again = unique("hal")
        input.setText(again)
        click(account, R.id.button_saveUsername)
        assertNull(layout.error)
        assertEquals(again, record(uid)!!.userName)
    }

    @Test
    fun anonymousUserRegisters() {
        // An anonymous user sees the anonymous notice and has no logout button.
        val main = Driver.signInAnonymously(unique("ida"))
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val account = openAccount(main)
        assertEquals(View.VISIBLE, account.findViewById<View>(R.id.textView_textAnonymous).visibility)
        assertEquals(View.GONE, account.findViewById<View>(R.id.button_logout).visibility)

        click(account, R.id.button_registerAccount)
        val dialog = Driver.dialog()
        // A single press with all three fields wrong must set an error on each of the three
        // layouts.
        fill(dialog, "ida.mail.example", "a", "b")
        assertEquals(main.getString(R.string.mail_address_invalid), dialogError(dialog, R.id.layout_email))
        assertEquals(main.getString(R.string.password_to_short), dialogError(dialog, R.id.layout_password))
        assertEquals(main.getString(R.string.passwords_not_match), dialogError(dialog, R.id.layout_confirm))

        // two characters pass here; the account service wants six, its message shows on the e-mail field
        val mail = unique("ida") + "@mail.example"
        fill(dialog, mail, "ab", "ab")
        assertNull(dialogError(dialog, R.id.layout_password))
        assertEquals("The password must be at least 6 characters long.", dialogError(dialog, R.id.layout_email))
        // The service's refusal leaves the dialog open, so the same dialog is filled again.
        assertTrue(dialog.isShowing)

        // Valid input closes the dialog and links the mail to the same user, so the uid stays that
        // of the anonymous account.
        fill(dialog, mail, "secret1", "secret1")
        assertFalse(dialog.isShowing)
        val user = FirebaseAuth.getInstance().currentUser!!
        assertEquals(uid, user.uid)
        assertEquals(mail, user.email)
        assertEquals(main.getString(R.string.verification_mail_sent), ShadowToast.getTextOfLatestToast())
        // After registering, the screen shows the e-mail user's buttons without being reopened.
        assertEquals(View.GONE, account.findViewById<View>(R.id.button_registerAccount).visibility)
        assertEquals(View.VISIBLE, account.findViewById<View>(R.id.button_changePassword).visibility)
        assertEquals(View.VISIBLE, account.findViewById<View>(R.id.button_logout).visibility)
    }

    @Test
    fun changesThePasswordAndLogsOut() {
        val name = unique("jon")
        val mail = "$name@mail.example"
        val main = signInWithEmail(mail, "secret1", name)
        val account = openAccount(main)

        click(account, R.id.button_changePassword)
        val dialog = Driver.dialog()
        // Mismatched entries put the error on the confirm layout; here the too-short message lands
        // on the password layout, whereas in registration it shows on the e-mail layout.
        fill(dialog, null, "secret2", "secret3")
        assertEquals(main.getString(R.string.passwords_not_match), dialogError(dialog, R.id.layout_confirm))
        fill(dialog, null, "ab", "ab")
        assertEquals("The password must be at least 6 characters long.", dialogError(dialog, R.id.layout_password))
        fill(dialog, null, "secret2", "secret2")
        assertFalse(dialog.isShowing)

        // H4: both users signed out, the login screen scheduled, the app's data cleared
        click(account, R.id.button_logout)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(SyncUser.current())
        // The scheduled restart is checked through the next alarm's PendingIntent, whose saved
        // Intent must target LoginActivity.
        val alarm = shadowOf(main.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm!!
        assertEquals(LoginActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        assertTrue(shadowOf(main.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isApplicationUserDataCleared)

        // the new password logs in, the old one not
        val login = Driver.launchLogin()
        // The old password leaves no SyncUser; the new one signs in both, and the sync identity
        // equals the account uid.
        logIn(login, mail, "secret1")
        assertNull(SyncUser.current())
        logIn(login, mail, "secret2")
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, SyncUser.current().identity)
    }

    @Test
    fun deletesTheAccount() {
        // The deletion goes through the sync server, so it must be running first.
        startSyncServer()
        val name = unique("kim")
        val mail = "$name@mail.example"
        val main = signInWithEmail(mail, "secret1", name)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Two tournaments, so the deletion is checked to remove every tournament of the user, not
        // only one.
        val tournaments = listOf(unique("Cup"), unique("Open")).map { createTournament(main, it) }
        assertEquals(2, record(uid)!!.tournamentsRealmList.size)
        val account = openAccount(main)

        // cancel keeps everything
        click(account, R.id.button_deleteAccount)
        // BUTTON_NEGATIVE cancels and leaves the record in place; the second press, with no button
        // given, confirms.
        Driver.press(Driver.dialog(), DialogInterface.BUTTON_NEGATIVE)
        assertEquals(uid, record(uid)!!.userId)

        click(account, R.id.button_deleteAccount)
        Driver.press(Driver.dialog())
        // These checks run before any waiting: the record, both tournaments, their Common rows and
        // the user's permissions are already gone.
        assertNull(record(uid))
        for (id in tournaments) {
            assertEquals(0, count(RealmTournaments::class.java, "tournamentId", id))
            assertEquals(0, count(Common::class.java, "tournamentId", id))
        }
        assertEquals(0, count(RealmPermissions::class.java, "userId", uid))

        // in the background: the sync server deletes the sync account, then both users go
        val activityManager = main.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Polls until the app's data is cleared; the log line carrying the deleted uid is the sync
        // server's answer.
        waitFor { shadowOf(activityManager).isApplicationUserDataCleared }
        assertTrue(ShadowLog.getLogsForTag("LoginActivity").any { it.msg == "DeleteRealmUser:{\"deleted\":\"$uid\"}" })
        assertNull(SyncUser.current())
        assertNull(FirebaseAuth.getInstance().currentUser)
        val login = Driver.launchLogin()
        logIn(login, mail, "secret1")
        // Logging in with the old mail fails, so the account itself is gone, not only the local
        // data.
        assertEquals("There is no account with this e-mail address.", login.findViewById<EditText>(R.id.login_mailAddress).error)
    }

    @Test
    fun deletingWithoutARecordGoesOnAndARefusalKeepsTheUser() {
        startSyncServer()
        val name = unique("lee")
        val main = signInWithEmail("$name@mail.example", "secret1", name)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val account = openAccount(main)
        // no record of the user, and the sync server has no account of theirs: it refuses
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { record(uid)!!.deleteFromRealm() } }
        (io.realm.SyncServer::class.java.getDeclaredField("ACCOUNTS").apply { isAccessible = true }.get(null) as MutableMap<*, *>).remove(uid)
        // With neither a record nor a sync account, confirming still goes on to the sync server,
        // which answers with an error.
        click(account, R.id.button_deleteAccount)
        Driver.press(Driver.dialog())
        // Waits for the error answer; the short sleep then leaves time for any later sign-out,
        // which the checks below would catch.
        waitFor { ShadowLog.getLogsForTag("LoginActivity").any { it.msg.startsWith("DeleteRealmUser:{\"error\"") } }
        Thread.sleep(200)
        // A refused deletion keeps both the account user and the sync user signed in.
        assertEquals(uid, FirebaseAuth.getInstance().currentUser?.uid)
        assertEquals(uid, SyncUser.current()?.identity)
    }

    /** The option menu's "logout" item: the account screen. */
    private fun openAccount(main: MainActivity): View {
        // Pending fragment transactions run at once, so that findFragmentById finds the
        // AccountFragment just put in place.
        shadowOf(main).clickMenuItem(R.id.logout)
        main.supportFragmentManager.executePendingTransactions()
        Driver.idle()
        return (main.supportFragmentManager.findFragmentById(R.id.flContent) as AccountFragment).requireView()
    }

    /** The option menu's "add tournament" dialog, filled in and finished; gives the new tournament's id. */
    private fun createTournament(main: MainActivity, name: String): String {
        shadowOf(main).clickMenuItem(R.id.add_tournament)
        Driver.idle()
        val dialog = Driver.dialog()
        // BUTTON_NEUTRAL finishes the filled dialog, which must then be closed.
        dialog.findViewById<EditText>(R.id.editText_nameOfTournament).setText(name)
        dialog.findViewById<EditText>(R.id.editText_organizer).setText("Club")
        dialog.findViewById<EditText>(R.id.editText_location).setText("Hall")
        Driver.press(dialog, DialogInterface.BUTTON_NEUTRAL)
        assertFalse(dialog.isShowing)
        // The id is read back by tournamentString, so the name passed in must belong to this new
        // row only.
        return Realm.getDefaultInstance().use {
            it.where(RealmTournaments::class.java).equalTo("tournamentString", name).findFirst()!!.tournamentId
        }
    }

    private fun click(view: View, id: Int) {
        view.findViewById<Button>(id).performClick()
        // Driver.idle lets the work posted by the click run before the caller checks the views.
        Driver.idle()
    }

    /** Types the mail-and-password dialog (mail null: its field is hidden) and taps OK. */
    private fun fill(dialog: android.app.AlertDialog, mail: String?, password: String, confirm: String) {
        if (mail != null) dialog.findViewById<EditText>(R.id.editText_userName).setText(mail)
        dialog.findViewById<EditText>(R.id.editText_password).setText(password)
        dialog.findViewById<EditText>(R.id.editText_confirm).setText(confirm)
        Driver.press(dialog)
    }

    /**
     * Null when the layout shows no error.
     */
    private fun dialogError(dialog: android.app.AlertDialog, id: Int) =
            dialog.findViewById<TextInputLayout>(id).error?.toString()

    /**
     * Counts the rows whose field equals value, in a Realm that is closed after the count.
     */
    private fun <E : RealmModel> count(type: Class<E>, field: String, value: String) =
            Realm.getDefaultInstance().use { it.where(type).equalTo(field, value).findAll().size }
}
