package com.ralvotia

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.ralvotia.dbtables.RealmAbos
import io.realm.Realm
import io.realm.SyncServer
import io.realm.SyncUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.net.BindException
import java.net.URI
import java.util.UUID

/** Jobs A1–A6: the login screen, its forms and dialogs, on to the welcome screen. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Test
    fun signedInAlreadyGoesStraightOn() {
        val name = unique("ann")
        Driver.signInAnonymously(name)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid

        // A1: both users present, the next start shows no form and opens the welcome screen
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertFalse(Driver.dialog().isShowing)
        val main = Driver.followToMain(again)
        assertEquals(MainActivity::class.java, main.javaClass)
        assertEquals(uid, SyncUser.current().identity)

        // a sync user without its sign-in user is logged out and the form shows
        FirebaseAuth.getInstance().signOut()
        val late = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        Driver.idle()
        assertNull(SyncUser.current())
        assertEquals(View.VISIBLE, late.findViewById<View>(R.id.login_form).visibility)
        assertNull(shadowOf(late).nextStartedActivity)
    }

    @Test
    fun registerWithEmail() {
        val login = Driver.launchLogin()
        tapLink(login, R.id.change_form_textView)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.register_button).visibility)
        assertEquals(View.GONE, login.findViewById<View>(R.id.login_button).visibility)

        // no consent: a toast, nothing checked
        tap(login, R.id.register_button)
        assertEquals(login.getString(R.string.must_agree), ShadowToast.getTextOfLatestToast())
        login.findViewById<CheckBox>(R.id.agree_terms).isChecked = true
        login.findViewById<CheckBox>(R.id.agree_privacy).isChecked = true

        tap(login, R.id.register_button)
        assertEquals(login.getString(R.string.email_required), error(login, R.id.login_mailAddress))
        assertEquals(login.getString(R.string.password_required), error(login, R.id.login_psw))
        assertEquals(login.getString(R.string.confirm_password), error(login, R.id.login_psw_again))

        val mail = unique("bob") + "@mail.example"
        type(login, mail, "secret1", "secret2")
        tap(login, R.id.register_button)
        assertNull(error(login, R.id.login_mailAddress))
        assertEquals(login.getString(R.string.passwords_not_match), error(login, R.id.login_psw_again))

        // the account service refuses a short password; its message shows on the e-mail field
        type(login, mail, "abc", "abc")
        tap(login, R.id.register_button)
        assertEquals("The password must be at least 6 characters long.", error(login, R.id.login_mailAddress))

        type(login, mail, "secret1", "secret1")
        tap(login, R.id.register_button)
        assertEquals(login.getString(R.string.verification_mail_sent), ShadowToast.getTextOfLatestToast())
        assertEquals(mail, FirebaseAuth.getInstance().currentUser!!.email)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.login_button).visibility)
        assertEquals(View.GONE, login.findViewById<View>(R.id.login_psw_again).visibility)
        assertNull(SyncUser.current())
    }

    @Test
    fun logInWithEmail() {
        val mail = unique("cay") + "@mail.example"
        register(mail, "secret1")

        // wrong password
        var login = Driver.launchLogin()
        logIn(login, mail, "secret9")
        assertEquals("The password is wrong.", error(login, R.id.login_mailAddress))
        assertNull(SyncUser.current())

        // not verified yet: the dialog offers the mail again
        verified(mail, false)
        logIn(login, mail, "secret1")
        val dialog = Driver.dialog()
        assertEquals(login.getString(R.string.send_verification_again), (shadowOf(dialog).customTitleView as TextView).text)
        Driver.press(dialog)
        assertEquals(login.getString(R.string.verification_mail_sent), ShadowToast.getTextOfLatestToast())
        assertNull(SyncUser.current())
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.login_button).visibility)

        // verified: token, sync user, a new record, the user-name dialog, the welcome screen
        val name = unique("cay")
        login = Driver.launchLogin()
        logIn(login, mail, "secret1")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertEquals(uid, SyncUser.current().identity)
        Driver.chooseUserName(name)
        val abo = record(uid)!!
        assertEquals(name, abo.userName)
        assertTrue(abo.privacyPolicy && abo.termsAndConditions && abo.timestampConsent > 0)
        val welcome = shadowOf(login).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, welcome.component!!.className)
        assertFalse(welcome.getBooleanExtra("watchTutorial", true))

        // the next time the record has a name: no dialog
        login = Driver.launchLogin()
        logIn(login, mail, "secret1")
        assertFalse(Driver.dialog().isShowing)
        assertEquals(MainActivity::class.java, Driver.followToMain(login).javaClass)
    }

    @Test
    fun anonymousLoginAgreeOrCancel() {
        val login = Driver.launchLogin()
        tap(login, R.id.login_anonymously)
        val policy = Driver.dialog()
        assertNotNull(policy.findViewById<CheckBox>(R.id.checkBox_privacy))
        assertTrue(FirebaseAuth.getInstance().currentUser!!.isAnonymous)
        Driver.press(policy, DialogInterface.BUTTON_NEGATIVE)
        assertFalse(policy.isShowing)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(SyncUser.current())
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.login_form).visibility)

        val name = unique("dan")
        Driver.signInAnonymously(name)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertEquals(uid, SyncUser.current().identity)
        assertEquals(name, record(uid)!!.userName)
    }

    @Test
    fun forgotPassword() {
        val mail = unique("eve") + "@mail.example"
        register(mail, "secret1")
        val login = Driver.launchLogin()
        tapLink(login, R.id.forgot_password)
        val dialog = Driver.dialog()
        val layout = dialog.findViewById<TextInputLayout>(R.id.textInputLayout)
        Driver.press(dialog)
        assertEquals(login.getString(R.string.entry_cannot_be_empty), layout.error)

        dialog.findViewById<EditText>(R.id.textInputEditText).setText("nobody@mail.example")
        Driver.press(dialog)
        assertEquals("There is no account with this e-mail address.", layout.error)
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)

        // offline: the network message
        val connectivity = login.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        dialog.findViewById<EditText>(R.id.textInputEditText).setText(mail)
        Driver.press(dialog)
        assertEquals("No internet connection", layout.error)

        shadowOf(connectivity).setActiveNetworkInfo(network)
        Driver.press(dialog)
        assertFalse(dialog.isShowing)
        assertEquals(login.getString(R.string.the_mail_was_sent), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun userNameRules() {
        startSyncServer()
        val taken = unique("fay")
        Driver.signInAnonymously(taken)

        // a second anonymous user: empty name, taken name, then cancel
        val login = Driver.launchLogin()
        tap(login, R.id.login_anonymously)
        Driver.press(Driver.dialog())
        val uid = SyncUser.current().identity
        assertNotNull(record(uid))
        val dialog = Driver.dialog()
        Driver.press(dialog)
        assertEquals(login.getString(R.string.enter_username), ShadowToast.getTextOfLatestToast())
        dialog.findViewById<EditText>(R.id.editText_userName).setText(taken)
        Driver.press(dialog)
        assertEquals(login.getString(R.string.username_is_taken), dialog.findViewById<TextInputLayout>(R.id.layout_userName).error)
        assertTrue(dialog.isShowing)
        Driver.press(dialog, DialogInterface.BUTTON_NEGATIVE)
        // the record goes; in the background the sync account is deleted on the server, both users go
        assertNull(record(uid))
        waitFor { FirebaseAuth.getInstance().currentUser == null }
        assertNull(SyncUser.current())
        assertTrue(ShadowLog.getLogsForTag("LoginActivity").any { it.msg == "DeleteRealmUser:{\"deleted\":\"$uid\"}" })

        // a registered user who cancels is only signed out; the record stays
        val mail = unique("fay") + "@mail.example"
        register(mail, "secret1")
        val second = Driver.launchLogin()
        logIn(second, mail, "secret1")
        val uid2 = SyncUser.current().identity
        Driver.press(Driver.dialog(), DialogInterface.BUTTON_NEGATIVE)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(SyncUser.current())
        assertEquals("", record(uid2)!!.userName)
        assertNull(shadowOf(second).nextStartedActivity)
    }
}

private var counter = 0

/** A name no other test uses: the stand-ins keep their accounts and the realm for the whole test JVM. */
internal fun unique(prefix: String) = prefix + (++counter) + UUID.randomUUID().toString().take(6)

internal fun tap(activity: android.app.Activity, id: Int) {
    activity.findViewById<Button>(id).performClick()
    Driver.idle()
}

/** Taps the link (the clickable span) of a text view. */
internal fun tapLink(activity: android.app.Activity, id: Int) {
    val view = activity.findViewById<TextView>(id)
    val text = view.text as Spanned
    text.getSpans(0, text.length, ClickableSpan::class.java)[0].onClick(view)
    Driver.idle()
}

private fun type(login: LoginActivity, mail: String, password: String, confirm: String) {
    login.findViewById<EditText>(R.id.login_mailAddress).setText(mail)
    login.findViewById<EditText>(R.id.login_psw).setText(password)
    login.findViewById<EditText>(R.id.login_psw_again).setText(confirm)
}

private fun error(activity: android.app.Activity, id: Int) = activity.findViewById<EditText>(id).error?.toString()

/** Types the login form and taps "log in". */
internal fun logIn(login: LoginActivity, mail: String, password: String) {
    type(login, mail, password, "")
    tap(login, R.id.login_button)
}

/** Registers an e-mail account through the register form (the verification mail counts as followed). */
internal fun register(mail: String, password: String) {
    val login = Driver.launchLogin()
    tapLink(login, R.id.change_form_textView)
    login.findViewById<CheckBox>(R.id.agree_terms).isChecked = true
    login.findViewById<CheckBox>(R.id.agree_privacy).isChecked = true
    type(login, mail, password, password)
    tap(login, R.id.register_button)
    assertEquals(login.getString(R.string.verification_mail_sent), ShadowToast.getTextOfLatestToast())
}

/** Registers, logs in and picks the user name: the main screen of a registered user. */
internal fun signInWithEmail(mail: String, password: String, userName: String): MainActivity {
    register(mail, password)
    val login = Driver.launchLogin()
    logIn(login, mail, password)
    freshProcess()
    Driver.chooseUserName(userName)
    return Driver.followToMain(login)
}

/**
 * The app signs in in a new process (log out and delete clear its data, which ends the process), so only the login
 * screen holds the realm open on the main thread; here earlier tests' screens do too. Closing theirs lets the login
 * screen's close end its listeners (the user-name check) as it does in the app.
 */
internal fun freshProcess() {
    val realm = Realm.getDefaultInstance()
    repeat(Realm.getGlobalInstanceCount(Realm.getDefaultConfiguration()!!) - 1) { realm.close() }
}

/** Whether the user followed the verification link: the sign-in stand-in counts it as followed at once. */
private fun verified(mail: String, value: Boolean) {
    val auth = FirebaseAuth.getInstance()
    @Suppress("UNCHECKED_CAST")
    val accounts = FirebaseAuth::class.java.getDeclaredField("accounts").apply { isAccessible = true }.get(auth) as Map<String, FirebaseUser>
    FirebaseUser::class.java.getDeclaredField("emailVerified").apply { isAccessible = true }.setBoolean(accounts[mail], value)
}

internal fun record(uid: String): RealmAbos? =
        Realm.getDefaultInstance().use { it.where(RealmAbos::class.java).equalTo("userId", uid).findFirst() }

/** Starts the sync server stand-in on the port of ralvotia.sync.url (app/pom.xml), once for the test JVM. */
internal fun startSyncServer() {
    try {
        SyncServer.start(URI(Constants.URL).port)
    } catch (e: BindException) {
        // an earlier test started it
    }
}

/** Waits for work the app does on a background thread. */
internal fun waitFor(done: () -> Boolean) {
    repeat(200) {
        Driver.idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}
