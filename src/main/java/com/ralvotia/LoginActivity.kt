/*
 * Signs a user in through Firebase Auth, by email and password or anonymously, then trades that
 * session for a Realm Object Server login and opens the user's synced Realm before moving on to
 * WelcomeActivity. Clicks on the form lead to registeredLogin, anonymousLogin or registerAccount.
 * The two login paths end in realmLogin, which asks a Firebase callable function for a token, logs
 * in to Realm with it as a JWT and then calls setUpRealm. setUpRealm finds or creates the user's
 * RealmAbos consent record and either starts the next screen or asks for a user name through
 * userNameDialog. On launch, checkAuthState can skip the form and go straight to setUpRealm when
 * both sessions still exist, while showProgress swaps the form for a spinner around each
 * asynchronous step.
 */
package com.ralvotia

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.functions.FirebaseFunctions
import com.ralvotia.cruds.DeleteRealmUser
import com.ralvotia.dbtables.RealmAbos
import com.ralvotia.helpers.NetworkUtil

import io.realm.ErrorCode
import io.realm.ObjectServerError
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmResults
import io.realm.SyncCredentials
import io.realm.SyncManager
import io.realm.SyncSession
import io.realm.SyncUser

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Locale
import java.util.Objects

import kotlin.system.exitProcess

class LoginActivity : AppCompatActivity() {
    // UI references.
    lateinit var mEmailTextView: EditText
    private lateinit var mPasswordTextView: EditText
    private lateinit var forgotPassword: TextView
    /**
     * Shown and checked only in register mode; checkInputLogin reads it on every call but ignores
     * it when logging in.
     */
    private lateinit var mConfirmPasswordTextView: EditText
    /**
     * Name typed in userNameDialog; read back inside the lookup listener once the name turns out
     * to be free.
     */
    var userName: String? = null

    // Progress Bar
    private var mProgressView: View? = null
    /**
     * Both views are found in onCreate before checkAuthState runs, because showProgress
     * force-unwraps them and checkAuthState may call it straight away.
     */
    private var mLoginFormView: View? = null

    // Layout Elements
    private lateinit var loginButton: Button
    private lateinit var loginAnonymouslyButton: Button
    private lateinit var registerButton: Button
    private lateinit var changeFormTextView: TextView
    private lateinit var agreeTerms: CheckBox
    private lateinit var agreePrivacy: CheckBox
    private lateinit var orLayout: RelativeLayout

    // Firebase
    lateinit var mAuth: FirebaseAuth
    /**
     * Names the mode the next changeLoginForm call switches to, not the mode on screen: while the
     * login form shows it is false, and while the register form shows it is true. onCreate's first
     * changeLoginForm call finds it true and so shows the login form.
     */
    private var isLogin = true
    /**
     * Shared by both modes: whichever text the change-form view holds, tapping it calls
     * changeLoginForm. Must be assigned before the first changeLoginForm call in onCreate, since
     * changeLoginForm attaches it.
     */
    private lateinit var clickableSpan: ClickableSpan
    private lateinit var clickableSpanForgotPass: ClickableSpan
    private lateinit var spannableString: SpannableString
    private lateinit var spannableStringForgotPass: SpannableString
    /**
     * True from the start of anonymous sign-in until the consent dialog is dismissed or sign-in
     * fails; together with hasAgreed it tells onDetachedFromWindow to delete an anonymous account
     * that never gave consent.
     */
    var startedAnonymousLogin = false
    /**
     * Set only by the consent dialog's agree button.
     */
    var hasAgreed = false
    /**
     * Latest user-name lookup started by userNameDialog, replaced on each OK press.
     */
    private var userNameResults: RealmResults<RealmAbos>? = null

    /**
     * Creates the activity
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_login)

        // Set up the login Views.
        mLoginFormView = findViewById(R.id.login_form)
        mProgressView = findViewById(R.id.login_progress)
        // Must be set before checkAuthState, which reads mAuth.currentUser.
        mAuth = FirebaseAuth.getInstance()

        // Runs before the remaining views are looked up; on its synchronous path it touches only
        // the form and progress views assigned above.
        checkAuthState()

        mEmailTextView = findViewById(R.id.login_mailAddress)
        mPasswordTextView = findViewById(R.id.login_psw)
        forgotPassword = findViewById(R.id.forgot_password)
        mConfirmPasswordTextView = findViewById(R.id.login_psw_again)
        loginButton = findViewById(R.id.login_button)
        loginAnonymouslyButton = findViewById(R.id.login_anonymously)
        registerButton = findViewById(R.id.register_button)
        changeFormTextView = findViewById(R.id.change_form_textView)
        agreeTerms = findViewById(R.id.agree_terms)
        agreePrivacy = findViewById(R.id.agree_privacy)
        orLayout = findViewById(R.id.layout_or)
        // All three buttons live in one layout; changeLoginForm decides which of them is visible.
        loginButton.setOnClickListener { registeredLogin() }
        loginAnonymouslyButton.setOnClickListener { anonymousLogin() }
        registerButton.setOnClickListener { registerAccount() }

        clickableSpan = object: ClickableSpan() {
            override fun onClick(textView: View) {
                 changeLoginForm()
            }
        }

        clickableSpanForgotPass = object: ClickableSpan() {
            override fun onClick(textView: View) {
                forgotPasswordDialog()
            }
        }

        // The same two helpers later fill the checkboxes of the anonymous consent dialog.
        setPrivacyText(agreePrivacy)
        setTermsText(agreeTerms)
        changeLoginForm()
    }

    /**
     * Builds the terms sentence with an HTML link, in German when the default locale's language
     * code is "de" and in English otherwise, then parses it into the checkbox label. API 24 and up
     * get the FROM_HTML_MODE_LEGACY overload, while older versions use the one-argument form.
     * LinkMovementMethod makes the link clickable inside the label.
     */
    fun setTermsText (agreeTerms: CheckBox) {
        val currentLocale = Locale.getDefault()
        var termsText = ""
        if(currentLocale.language=="de") termsText = "Ich stimme den <a href='https://www.app-site.example/terms-and-conditions'>allgemeinen Geschäftsbedingungen</a> zu." else {
            termsText = "I agree to the <a href='https://www.app-site.example/terms-and-conditions'>terms and conditions</a>."
        }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                agreeTerms.text = Html.fromHtml(termsText, Html.FROM_HTML_MODE_LEGACY);
            } else {

                agreeTerms.text = Html.fromHtml(termsText)
            }

            agreeTerms.movementMethod = LinkMovementMethod.getInstance()

    }

    /**
     * Same locale choice, HTML parsing and link handling as setTermsText, applied to the privacy
     * sentence.
     */
    fun setPrivacyText (agreePrivacy: CheckBox) {
        val currentLocale = Locale.getDefault()
        var pText = ""
        if(currentLocale.language=="de") pText = "Ich habe die <a href='https://www.app-site.example/privacy-policy'>Datenschutzbestimmung</a> gelesen und akzeptiere sie." else {
            pText = "I have read the <a href='https://www.app-site.example/privacy-policy'>privacy policy</a> and I accept it."
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {

            agreePrivacy.text = Html.fromHtml(pText, Html.FROM_HTML_MODE_LEGACY);
        } else {
            agreePrivacy.text = Html.fromHtml(pText);

        }
            agreePrivacy.movementMethod = LinkMovementMethod.getInstance()


    }

    /**
     * Runs once from onCreate and decides whether the form is needed at all. If both a Firebase
     * user and a current Sync user exist, the session resumes through setUpRealm. If only the Sync
     * user is left, it is logged out so both sides match. If neither exists, nothing happens and
     * the form stays.
     */
    private fun checkAuthState() {
        val allUsers = SyncUser.all()

        // With two stored Sync users, both are logged out here; with exactly one, the loop is
        // skipped and that user is kept.
        if (allUsers.size > 1) {
            for (key in allUsers.keys) {
                val user = allUsers[key]
                user!!.logOut()
            }
        }
        // Both sessions exist: resume without showing the form.
        if (mAuth.currentUser != null && null != SyncUser.current()) {
            // Installed as the default for every sync session. On a client reset it starts a new
            // LoginActivity and finishes the current one; restart then schedules the app's launch
            // intent 1 ms ahead and ends the process.
            SyncManager.setDefaultSessionErrorHandler(object : SyncSession.ErrorHandler {
                override fun onError(session: SyncSession, error: ObjectServerError) {
                    if (error.errorCode == ErrorCode.CLIENT_RESET) {
                        Log.e(ACTIVITY_NAME, "Client Reset Error: Restarting App")
                        val intent = Intent(this@LoginActivity, LoginActivity::class.java)
                        startActivity(intent)
                        finish()
                        restart(this@LoginActivity, 1)
                    }
                }
            })
            // Hide the form while setUpRealm opens the Realm asynchronously.
            showProgress(true)
            setUpRealm()
            // User is signed in
        } else if (mAuth.currentUser == null && null != SyncUser.current()) {
            // User is signed out
            Log.e(ACTIVITY_NAME, "Late LogOut")
            // Firebase has no user but Realm still does: log the Realm user out so the next login
            // starts with both sides signed out.
            SyncUser.current().logOut()
        }
    }

    /**
     * An anonymous Firebase account exists as soon as signInAnonymously succeeds, before consent.
     * If the window detaches while sign-in is in progress or the consent dialog is still open,
     * that account is deleted here. Once the dialog is dismissed, startedAnonymousLogin is false
     * again and nothing happens.
     */
    public override fun onDetachedFromWindow() {
        if (startedAnonymousLogin && !hasAgreed) {
            mAuth.currentUser?.delete()
            Log.e(ACTIVITY_NAME, "User has not agreed to Policy. User is signed out.")
        }
        super.onDetachedFromWindow()
    }

    /**
     * Logs user in anonymously
     */
    private fun anonymousLogin() {
        // The flag is set before the request, so onDetachedFromWindow covers the whole span
        // between sign-in and consent.
        showProgress(true)
        startedAnonymousLogin = true
        mAuth.signInAnonymously()
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        // Sign in success, update UI with the signed-in user's information
                        Log.d(TAG, "signInAnonymously:success")


                        // The consent dialog reuses the locale-aware link texts of the register
                        // form.
                        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_policy, null)

                        val builder = AlertDialog.Builder(this)
                        builder.setView(dialogView)

                        val pCheckBox = dialogView.findViewById<CheckBox>(R.id.checkBox_privacy)
                        val tCheckBox = dialogView.findViewById<CheckBox>(R.id.checkBox_terms)
                        setPrivacyText(pCheckBox)
                        setTermsText(tCheckBox)
                        // Not cancelable, so only the two buttons can close it. Their real
                        // handlers are attached in the show listener, where getButton returns the
                        // buttons. The dismiss listener clears startedAnonymousLogin after either
                        // button.
                        builder.setCancelable(false)
                                .setPositiveButton(R.string.i_agree, null)
                                .setNegativeButton(R.string.cancel,null)
                                .setOnDismissListener { startedAnonymousLogin = false }

                        val dialog = builder.create()

                        // requireNonNull throws if the dialog has no window; otherwise the
                        // keyboard is kept visible while the dialog shows.
                        Objects.requireNonNull(dialog.window)!!.setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                        dialog.setOnShowListener {
                                   val cBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                                // Refusal deletes the new anonymous account and brings the form
                                // back.
                                cBtn.setOnClickListener {
                                    mAuth.currentUser?.delete()
                                    dialog.dismiss()
                                    showProgress(false)
                                }
                                val oBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                // hasAgreed is set before dismiss, so the later detach check keeps
                                // the account; login then continues into Realm with the anonymous
                                // Firebase user.
                                oBtn.setOnClickListener {
                                    hasAgreed = true
                                    dialog.dismiss()
                                    realmLogin()
                                }
                        }
                        dialog.show()
                    } else {
                        // If sign in fails, display a message to the user.
                        startedAnonymousLogin = false
                        showProgress(false)
                        Log.w(TAG, "signInAnonymously:failure", task.exception)
                        Toast.makeText(baseContext, "Authentication failed.",
                                Toast.LENGTH_SHORT).show()
                    }
                }
    }

    /**
     * Checks if the login input is filled properly
     *
     * @param mailAddress email input
     * @param psw         password input
     * @param isLoggingIn if the user is logging in (if false user will get registered)
     * @return if the input is correct
     */
    private fun checkInputLogin(mailAddress: String, psw: String, isLoggingIn: Boolean): Boolean {
        val cfmPsw = mConfirmPasswordTextView.text.toString()
        // Every check runs, so several fields can show errors at once; for example, an empty email
        // and an empty password both get an error and false is returned.
        var confirm = true

        // Reset errors.
        mEmailTextView.error = null
        mPasswordTextView.error = null
        mConfirmPasswordTextView.error = null

        // Check if Email Address is empty
        if (mailAddress.isEmpty()) {
            mEmailTextView.error = getString(R.string.email_required)
            confirm = false
        }
        // Check if the Password is empty
        if (psw.isEmpty()) {
            mPasswordTextView.error = getString(R.string.password_required)
            confirm = false
        }
        // Check if the Password is matching the Confirm Password
        if (cfmPsw.isEmpty() && !isLoggingIn) {
            mConfirmPasswordTextView.error = getString(R.string.confirm_password)
            confirm = false
        }
        // For registration with password "abc" and an empty confirm field, both checks fire and
        // this message replaces the one set just above.
        if (psw != cfmPsw && !isLoggingIn) {
            mConfirmPasswordTextView.error = getString(R.string.passwords_not_match)
            confirm = false
        }
        return confirm
    }

    /**
     * Registers a new users account
     */
    private fun registerAccount() {

        // Both consent boxes must be ticked first; the progress view is not shown on this early
        // return.
        if(!agreePrivacy.isChecked || !agreeTerms.isChecked) {
            Toast.makeText(this, getString(R.string.must_agree), Toast.LENGTH_LONG).show()
            return
        }

        showProgress(true)
        val mailAddress = mEmailTextView.text.toString()
        val psw = mPasswordTextView.text.toString()

        // Check if Login values are correct
        if (checkInputLogin(mailAddress, psw, false)) {
            // On success the new account is the signed-in user, which sendRegistrationMail reads.
            // On failure both listeners run: the complete listener brings the form back and the
            // failure listener puts the exception message on the email field.
            mAuth.createUserWithEmailAndPassword(mailAddress, psw)
                    .addOnCompleteListener(this) { task ->
                        if (task.isSuccessful) {
                            // Registration succeeded, send the verification mail
                          sendRegistrationMail()
                            showProgress(false)
                        } else {
                            showProgress(false)

                        }
                    }
                    .addOnFailureListener { e ->
                        mEmailTextView.error = e.message
                    }
        } else showProgress(false)
    }

    /**
     * Sends a verification mail to whichever Firebase user is signed in; with no user, the safe
     * calls skip everything without a message. After registration the register form is showing and
     * isLogin is true, so the success branch switches to the login form. When called from
     * emailNotVerifiedDialog the login form is showing, isLogin is false, and the form stays.
     */
    private fun sendRegistrationMail() {
        val auth = FirebaseAuth.getInstance()
        // send verification mail
        auth.currentUser?.sendEmailVerification()
                ?.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Toast.makeText(this@LoginActivity, getString(R.string.verification_mail_sent), Toast.LENGTH_LONG).show()
                        if (isLogin) changeLoginForm()
                    } else {
                        Toast.makeText(this@LoginActivity, getString(R.string.failed_to_send_verification), Toast.LENGTH_LONG).show()
                    }
                }
    }

    /**
     * Logs user in through email input
     */
    private fun registeredLogin() {
        showProgress(true)
        // Reset errors.
        mEmailTextView.error = null
        mPasswordTextView.error = null
        val mailAddress = mEmailTextView.text.toString()
        val psw = mPasswordTextView.text.toString()

        // Check if Login values are correct
        if (checkInputLogin(mailAddress, psw, true)) {
            // The true passed to checkInputLogin above means only email and password are required.
            // On a failed sign-in both listeners run: one restores the form and the other shows
            // the exception text on the email field.
            mAuth.signInWithEmailAndPassword(mailAddress, psw)
                    .addOnCompleteListener(this) { task ->

                        if (task.isSuccessful) {
                            // Sign in success, update UI with the signed-in user's information

                            val curUser: FirebaseUser = mAuth.currentUser!!
                            curUser.reload()

                            // Unverified accounts stop here: the form returns and a dialog offers
                            // to resend the mail. Only verified ones go on to realmLogin.
                            if(curUser.isEmailVerified) {
                                realmLogin()

                            }else {
                                showProgress(false)
                                emailNotVerifiedDialog()
                            }

                        } else {
                            showProgress(false)

                        }
                    }
                    .addOnFailureListener { e ->
                        mEmailTextView.error = e.localizedMessage
                        Log.e(ACTIVITY_NAME, e.localizedMessage)
                    }
        } else showProgress(false)

    }

    /**
     * Requires a signed-in Firebase user, or the force-unwrap throws. Sends the uid to the
     * callable function, expects its result to be a map holding a "token" entry, and uses that
     * token as JWT credentials for SyncUser.logInAsync against Constants.AUTH_URL. A successful
     * Realm login continues in setUpRealm; a failure in either step brings back the form with an
     * error on the email field.
     */
    fun realmLogin() {
        val curUser: FirebaseUser = mAuth.currentUser!!

        val functions = FirebaseFunctions.getInstance()
        // pass the uid of the user account to the auth function

        val data = mapOf("uid" to curUser.uid)

        functions.getHttpsCallable("myAuthFunction").call(data).addOnCompleteListener { task ->
            if (task.isSuccessful) {

                val result = task.result?.data
                // Throws ClassCastException if the function result is not a map, and the next line
                // throws if the map has no token.
                val map = result as Map<*, *>
                val realmToken = map["token"]!!


                SyncUser.logInAsync(
                        SyncCredentials.jwt(realmToken.toString() ), Constants.AUTH_URL, object : SyncUser.Callback<SyncUser> {
                    override fun onSuccess(user: SyncUser) {
                        // Progress stays visible; setUpRealm hides it once it knows which screen
                        // comes next.
                        setUpRealm()

                        // User can be used normally in the callback.
                    }

                    override fun onError(error: ObjectServerError) {
                        showProgress(false)
                        // Authenticating with the Realm Object Server failed.
                        mEmailTextView.error = getString(R.string.authentication_failed)
                        mEmailTextView.requestFocus()
                        Log.e(ACTIVITY_NAME, error.toString())
                    }
                })
            } else {
                showProgress(false)
                // Authenticating with FireBase failed.
                mEmailTextView.error = getString(R.string.authentication_failed)
                mEmailTextView.requestFocus()
            }
        }.addOnFailureListener { e ->
            mEmailTextView.error = e.localizedMessage
            // A failed call reaches both this listener and the else branch above, so the email
            // field's error is written from both places.
            Log.e(ACTIVITY_NAME, e.localizedMessage)
        }
    }

    /**
     * Opens the synced Realm of the current user and retrieves or creates
     * the user's subscription entry
     */
    fun setUpRealm() {
        // Needs a current Sync user; runs after a fresh Realm login and when checkAuthState
        // resumes a session. Its configuration becomes the default, so the later
        // Realm.getDefaultConfiguration call in userNameDialog finds this user's Realm.
        val realmUser = SyncUser.current()
        val config = realmUser.defaultConfiguration
        Realm.setDefaultConfiguration(config)
        // Opened asynchronously. The callback owns the Realm and either closes it or passes it on
        // to userNameDialog, which closes it.
        Realm.getInstanceAsync(config, object : Realm.Callback() {
            override fun onSuccess(realm: Realm) {
                // The query is asynchronous, so early results may be incomplete. The listener
                // waits for a complete result and then removes itself, so it acts only once.
                val realmAbos = realm.where<RealmAbos>(RealmAbos::class.java).equalTo("userId", SyncUser.current().identity).findAllAsync()
                realmAbos.addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<RealmAbos>> { myAbo, changeSet ->
                    if (changeSet.isCompleteResult) {
                        realmAbos.removeAllChangeListeners()
                        // No record yet: create one with the current time as the consent timestamp
                        // and both consent flags true, then query again to read it back.
                        if (myAbo.isEmpty()) {
                            realm.executeTransaction { r ->
                                val realmAbo = RealmAbos()
                                realmAbo.userId = (SyncUser.current().identity)
                                val cal = Calendar.getInstance()
                                realmAbo.timestampConsent = (cal.timeInMillis)
                                realmAbo.privacyPolicy=(true)
                                realmAbo.termsAndConditions=(true)
                                r.insertOrUpdate(realmAbo)
                            }
                            // Shadows the outer results; the listener below removes its own
                            // listeners, not the outer ones.
                            val realmAbos = realm.where<RealmAbos>(RealmAbos::class.java).equalTo("userId", SyncUser.current().identity).findAllAsync()
                            realmAbos.addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<RealmAbos>> { myAboNew, changeSet1 ->
                                if (changeSet1.isCompleteResult) {
                                    realmAbos.removeAllChangeListeners()
                                    if (!myAboNew.isEmpty()) {
                                        val myAboFirst = myAboNew.first()
                                        // A non-empty name goes straight to the next screen with
                                        // the Realm closed first; an empty one keeps the Realm
                                        // open for userNameDialog.
                                        if (myAboFirst!!.userName != "") {
                                            realm.close()
                                            showProgress(false)
                                            Log.e("Login Activity", "Starting Main Activity")
                                            startMainActivity()
                                        } else {
                                            userNameDialog(realm, myAboFirst)
                                        }
                                    } else {
                                        userNameDialog(realm, myAbo.first()!!)
                                    }
                                }
                            })
                        } else {
                            // Username?
                            val myAboFirst = myAbo.first()
                            // Existing record: same choice as above. An empty name asks for one;
                            // otherwise the Realm is closed and the next screen starts.
                            if (myAboFirst!!.userName.isEmpty()) {
                                userNameDialog(realm, myAbo.first()!!)
                            } else {
                                realm.close()
                                showProgress(false)
                                Log.e("Login Activity", "Starting Main Activity")
                                startMainActivity()
                            }
                        }
                    }
                })
            }

            // Opening failed: the Sync user is logged out and a new LoginActivity is started on
            // top of this one, which is not finished.
            override fun onError(exception: Throwable) {
                showProgress(false)
                exception.printStackTrace()
                SyncUser.current().logOut()
                val loginIntent = Intent(this@LoginActivity, LoginActivity::class.java)
                startActivity(loginIntent)
            }
        })
    }

    /**
     * Changes the UI for Login and Register View
     */
    private fun changeLoginForm() {

        // isLogin true means switch to the login form. For example, the first call from onCreate
        // finds true, shows email, password, the forgot-password link and the login and anonymous
        // buttons, and sets isLogin to false so the next tap switches to registration.
        if (isLogin) {
            // change UI to login
            mEmailTextView.visibility = View.VISIBLE
            mPasswordTextView.visibility = View.VISIBLE

            forgotPassword.visibility = View.VISIBLE
            mConfirmPasswordTextView.visibility = View.GONE
            agreeTerms.visibility = View.GONE
            agreePrivacy.visibility = View.GONE
            loginButton.visibility = View.VISIBLE
            registerButton.visibility = View.GONE
            loginAnonymouslyButton.visibility = View.VISIBLE
            orLayout.visibility = View.VISIBLE

            isLogin = false

            spannableString = SpannableString(getString(R.string.not_registered_yet))

            // The span covers the whole text, so a tap anywhere on it calls changeLoginForm again.
            spannableString.setSpan(clickableSpan, 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            changeFormTextView.setText(spannableString, TextView.BufferType.SPANNABLE)
            changeFormTextView.movementMethod = LinkMovementMethod.getInstance()

            // The forgot-password link is rebuilt only here; the register branch just hides it.
            spannableStringForgotPass = SpannableString(getString(R.string.forgot_your_password))

            spannableStringForgotPass.setSpan(clickableSpanForgotPass, 0, spannableStringForgotPass.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            forgotPassword.setText(spannableStringForgotPass, TextView.BufferType.SPANNABLE)
            forgotPassword.movementMethod = LinkMovementMethod.getInstance()

        } else {
            // change UI to register
            mEmailTextView.visibility = View.VISIBLE
            mPasswordTextView.visibility = View.VISIBLE
            forgotPassword.visibility = View.GONE
            mConfirmPasswordTextView.visibility = View.VISIBLE
            agreeTerms.visibility = View.VISIBLE
            agreePrivacy.visibility = View.VISIBLE
            loginButton.visibility = View.GONE
            registerButton.visibility = View.VISIBLE
            loginAnonymouslyButton.visibility = View.GONE
            orLayout.visibility = View.GONE

            // The next toggle goes back to the login form.
            isLogin = true

            spannableString = SpannableString(getString(R.string.already_registered))

            spannableString.setSpan(clickableSpan, 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            changeFormTextView.setText(spannableString, TextView.BufferType.SPANNABLE)
            changeFormTextView.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Asks for an email and sends a Firebase password reset to it. The OK handler is attached in
     * the show listener, so the dialog stays open on empty input, on no connection or after a
     * failed request. Each of those paths re-enables the button, restores its label and shows the
     * reason on the input layout. Only a successful send closes the dialog.
     */
    private fun forgotPasswordDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_resetpassword, null)
        val builder = AlertDialog.Builder(this)

        builder.setView(dialogView)

        val layout = dialogView.findViewById<TextInputLayout>(R.id.textInputLayout)
        val editText = dialogView.findViewById<TextInputEditText>(R.id.textInputEditText)
        editText.requestFocus()

        builder.setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel) { dialog, id -> dialog.cancel() }

        val dialog = builder.create()

        dialog.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        dialog.setOnShowListener {
            val b = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    b.setOnClickListener {
                        // Disabled and relabelled while working, so repeated taps cannot start a
                        // second request.
                        b.isEnabled = false
                        b.text = getString(R.string.wait)
                        layout.error = null
                        if (NetworkUtil.hasConnectivity(this)) {
                            if (editText?.text == null || editText?.text!!.isEmpty()) {
                                b.isEnabled = true
                                b.text = getString(R.string.ok)
                                layout.error = getString(R.string.entry_cannot_be_empty)
                            } else {
                                // The typed text is sent as it stands, without trimming.
                                FirebaseAuth.getInstance().sendPasswordResetEmail(editText?.text!!.toString())
                                        .addOnSuccessListener {
                                            dialog.cancel()
                                            Toast.makeText(this@LoginActivity, getString(R.string.the_mail_was_sent), Toast.LENGTH_SHORT).show()
                                        }.addOnFailureListener { exception ->
                                            b.isEnabled = true
                                            b.text = getString(R.string.ok)
                                            layout.error = exception.localizedMessage
                                        }
                            }

                    } else {
                            b.isEnabled = true
                            b.text = getString(R.string.ok)
                            layout.error = "No internet connection"
                        }
        }
        }
        dialog.show()
    }

    /**
     * Takes over the Realm opened by setUpRealm and the user's record; OK and Cancel both close
     * that Realm on their way out. OK checks the name against all records visible in the synced
     * Realm and saves it only when none uses it. Cancel undoes the login.
     */
    fun userNameDialog(realm: Realm, myAbo: RealmAbos) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_choose_username, null)
        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)
        val layout = dialogView.findViewById<TextInputLayout>(R.id.layout_userName)
        val editText = dialogView.findViewById<TextInputEditText>(R.id.editText_userName)
        editText.inputType = InputType.TYPE_CLASS_TEXT
        editText.requestFocus()

        builder.setCancelable(false)
                .setPositiveButton(R.string.ok,null)
                .setNegativeButton(R.string.cancel) { dialog, id ->
                    if(mAuth.currentUser!=null) {
                        val user = mAuth.currentUser

                        // Anonymous users have their consent record deleted and the Realm closed,
                        // and DeleteRealmUser is given mAuth and a weak reference to this
                        // activity. Registered users are instead signed out of Firebase and Realm,
                        // and their record is kept.
                        if (user!!.isAnonymous) {
                            realm.executeTransaction { realm1 ->
                                // All changes to data must happen in a transaction
                                myAbo.deleteFromRealm()
                            }

                            realm.close()

                            DeleteRealmUser(false, mAuth, WeakReference(this@LoginActivity))
                        } else {
                            FirebaseAuth.getInstance().signOut()
                            realm.close()
                            val defaultConfig = Realm.getDefaultConfiguration()
                            // Logs how many Realm instances of the default configuration are still
                            // open after the close above.
                            Log.e("Global Count", Realm.getGlobalInstanceCount(defaultConfig!!).toString())
                            Log.e("Main Activity", "Finish Login Activity")

                            if (SyncUser.current() != null) {
                                SyncUser.current().logOut()
                            }
                        }
                    }
                    // Runs after both branches, and also when no Firebase user exists.
                    dialog.cancel()
                    showProgress(false)

                }
        val dialog = builder.create()

        Objects.requireNonNull(dialog.window)!!.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        dialog.setOnShowListener {
            val b = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            b.setOnClickListener {
                layout.error = null
                // Empty input only shows a toast; the dialog stays open.
                if (editText?.text == null || editText?.text!!.isEmpty()) {
                    Toast.makeText(this@LoginActivity, getString(R.string.enter_username), Toast.LENGTH_SHORT).show()
                } else {
                    userName = editText?.text?.toString()
                    // The name must be unused across all records visible in the synced realm; only
                    // an empty complete result accepts it.
                    // Held by the activity: results that nothing holds may be collected before
                    // their listener is called.
                    userNameResults = realm.where<RealmAbos>(RealmAbos::class.java).equalTo("userName", userName).findAllAsync()
                    userNameResults!!.addChangeListener { myUserName, changeSet3 ->
                                if (changeSet3.isCompleteResult) {
                                    // Free name: the user's record is fetched again synchronously
                                    // and updated, or created with fresh consent values when it is
                                    // missing.
                                    if(myUserName.isEmpty()) {
                                        dialog.dismiss()
                                        val realmAbos = realm.where<RealmAbos>(RealmAbos::class.java).equalTo("userId", SyncUser.current().identity).findAll()
                                    realm.executeTransaction { r ->
                                        val realmAbo: RealmAbos?
                                        if (!realmAbos.isEmpty()) {
                                            // The record is managed, so setting userName inside
                                            // the transaction saves it without insertOrUpdate.
                                            realmAbo = realmAbos.first()!!
                                            realmAbo.userName = userName!!
                                        } else {
                                            realmAbo = RealmAbos()
                                            realmAbo.userId = SyncUser.current().identity
                                            realmAbo.userName = userName!!
                                            val cal = Calendar.getInstance()
                                            realmAbo.timestampConsent = cal.timeInMillis
                                            realmAbo.privacyPolicy=true
                                            realmAbo.termsAndConditions=true
                                            r.insertOrUpdate(realmAbo)
                                        }
                                    }
                                        realm.removeAllChangeListeners()
                                        realm.close()
                                        showProgress(false)
                                        startMainActivity()
                                    } else {
                                        // Taken: the dialog stays open for another try. For
                                        // example, if one record already holds the entered name,
                                        // the complete result has one element and this error
                                        // shows.
                                        layout.error = getString(R.string.username_is_taken)
                                    }
                                }
                            }
                }

            }
        }
        dialog.show()
    }

    /**
     * Shown after a login with an unverified email. Send reuses sendRegistrationMail, which leaves
     * the login form as it is because isLogin is false there.
     */
    private fun emailNotVerifiedDialog() {


        val builder = AlertDialog.Builder(this)

        val title = TextView(this)
        title.text = getString(R.string.send_verification_again)

        builder.setCustomTitle(title)
                .setCancelable(false)
                .setPositiveButton(this.getString(R.string.send)) { dialog, id ->

                    sendRegistrationMail()

                }
                .setNegativeButton(R.string.cancel) { dialog, id -> dialog.cancel() }

        val dialog = builder.create()
        Objects.requireNonNull(dialog.window)!!.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        dialog.show()
    }

    /**
     * LoginActivity is not finished here, so it stays below WelcomeActivity in the back stack;
     * watchTutorial is passed as false.
     */
    fun startMainActivity() {
        val mainIntent = Intent(this@LoginActivity, WelcomeActivity::class.java)
        mainIntent.putExtra("watchTutorial", false)
        startActivity(mainIntent)
    }


    /**
     * Shows the progress UI and hides the login form.
     */
    fun showProgress(show: Boolean) {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        mLoginFormView!!.visibility = if (show) View.GONE else View.VISIBLE
        mLoginFormView!!.animate().setDuration(shortAnimTime.toLong())
                .alpha((if (show) 0 else 1).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        mLoginFormView!!.visibility = if (show) View.GONE else View.VISIBLE
                    }
                })

        mProgressView!!.visibility = if (show) View.VISIBLE else View.GONE
        mProgressView!!.animate().setDuration(shortAnimTime.toLong())
                .alpha((if (show) 1 else 0).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        mProgressView!!.visibility = if (show) View.VISIBLE else View.GONE
                    }
                })
    }

    /**
     * Schedules the app's own launch intent through AlarmManager, delay milliseconds from now on
     * the RTC clock, then ends the process with status 2 so the alarm starts the app afresh.
     * checkAuthState passes 1, so the launch is set for one millisecond later.
     */
    fun restart(context: Context, delay: Int) {
        val restartIntent = context.packageManager
                .getLaunchIntentForPackage(context.packageName)
        // Request code 0 with FLAG_IMMUTABLE; the intent is not changed after it is created.
        val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                restartIntent,
                PendingIntent.FLAG_IMMUTABLE
        )
        val manager = context.getSystemService(ALARM_SERVICE) as AlarmManager
        manager[AlarmManager.RTC, System.currentTimeMillis() + delay] = pendingIntent
        exitProcess(2)
    }

    /**
     * Log tags; setUpRealm and userNameDialog log under literal tags instead.
     */
    companion object {
        private const val TAG = "AnonymousAuth"
        private const val ACTIVITY_NAME = "LoginActivity"
    }
}
