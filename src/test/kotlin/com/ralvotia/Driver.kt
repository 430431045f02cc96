package com.ralvotia

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import io.realm.SyncUser
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Drives the app as a user does: the login screen, its dialogs, and the activities it starts. */
object Driver {

    /** Runs what the main looper has queued: listeners, posted callbacks, dialogs. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    fun press(dialog: AlertDialog, which: Int = DialogInterface.BUTTON_POSITIVE) {
        dialog.getButton(which).performClick()
        idle()
    }

    /** The sign-in and sync users are kept for the process, so each start begins signed out. */
    fun launchLogin(): LoginActivity {
        FirebaseAuth.getInstance().signOut()
        SyncUser.all().values.forEach { it.logOut() }
        return Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    /** Signs in anonymously from the login screen, agrees to the policy, picks the user name: the main screen. */
    fun signInAnonymously(userName: String): MainActivity {
        val login = launchLogin()
        login.findViewById<Button>(R.id.login_anonymously).performClick()
        idle()
        press(dialog())
        chooseUserName(userName)
        return followToMain(login)
    }

    fun chooseUserName(userName: String) {
        val dialog = dialog()
        dialog.findViewById<EditText>(R.id.editText_userName).setText(userName)
        press(dialog)
    }

    /** Follows the activity LoginActivity started (WelcomeActivity) on to MainActivity. */
    fun followToMain(login: Activity): MainActivity {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        welcome.findViewById<Button?>(R.id.button_welcome_go_on)?.performClick()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(welcome).nextStartedActivity).setup().visible().get()
        idle()
        return main
    }
}
