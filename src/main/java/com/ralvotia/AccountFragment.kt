/*
 * Shows and edits the signed-in account. The screen shows the Firebase uid and the username stored
 * in the RealmAbos record whose userId matches the current SyncUser identity, with buttons to
 * rename, upgrade an anonymous login to email and password, change the password, log out or delete
 * the account. onCreateView binds every view, then calls updateUI to switch the buttons according
 * to whether the Firebase user has an email, then wires the click handlers and fills in the
 * username. The register and change-password dialogs share one dialog layout and the checkIfValid
 * rules. Logout and deletion both remove Realm change listeners before tearing down Firebase and
 * Realm state.
 */
package com.ralvotia

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.ralvotia.cruds.DeleteRealmUser
import com.ralvotia.cruds.DeleteTournament
import com.ralvotia.dbtables.RealmAbos

import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmResults
import io.realm.SyncUser

import java.lang.ref.WeakReference

class AccountFragment : Fragment() {

    /**
     * These views are assigned only in onCreateView, and updateUI and the handlers read them, so
     * none of them may run before the layout is bound.
     */
    private lateinit var userNameInputLayout: TextInputLayout
    private lateinit var userNameInput: TextInputEditText
    private lateinit var textViewAnonymous: TextView
    private lateinit var buttonSaveUsername: Button
    private lateinit var buttonRegisterAccount: Button
    private lateinit var buttonChangePassword: Button
    private lateinit var buttonLogout: Button
    private lateinit var buttonDeleteAccount: Button

    /**
     * The auth instance is taken once when the fragment is built, but currentUser is read again on
     * each use, so a sign-in change is picked up on the next call.
     */
    val mAuth: FirebaseAuth = FirebaseAuth.getInstance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_account, container, false)

        // With no signed-in user the uid is null, and the uid view then shows no text.
        val user = mAuth.currentUser
        val uid = user?.uid
        val tvUid = rootView.findViewById<TextView>(R.id.textViewUUID)
        tvUid.text = uid

        userNameInputLayout = rootView.findViewById(R.id.textInputLayout_UserName)
        userNameInput = rootView.findViewById(R.id.textInput_username)
        textViewAnonymous = rootView.findViewById(R.id.textView_textAnonymous)
        buttonSaveUsername = rootView.findViewById(R.id.button_saveUsername)
        buttonRegisterAccount = rootView.findViewById(R.id.button_registerAccount)
        buttonChangePassword = rootView.findViewById(R.id.button_changePassword)
        buttonLogout = rootView.findViewById(R.id.button_logout)
        buttonDeleteAccount = rootView.findViewById(R.id.button_deleteAccount)


        // This call must come after all the findViewById assignments above, since updateUI touches
        // lateinit fields.
        updateUI()

        buttonSaveUsername.setOnClickListener {
            saveUsername()
        }

        buttonRegisterAccount.setOnClickListener {
            registerAccount()
        }
        buttonChangePassword.setOnClickListener {
            changePassword()
        }

        buttonLogout.setOnClickListener {
            logoutSyncUser()
        }

        buttonDeleteAccount.setOnClickListener {
            deleteAccount()
        }

        // The name is read as a String before use closes the instance, so the field keeps its text
        // after the Realm is closed; with no matching record it is set to null and shows empty.
        Realm.getDefaultInstance().use { realm ->
            val abos = realm.where(RealmAbos::class.java)
                    .equalTo("userId", SyncUser.current().identity)
                    .findFirst()
            userNameInput.setText(abos?.userName)
        }
        return rootView
    }

    /**
     * A null or blank email counts as anonymous: register and the anonymous note are shown, and
     * change password and logout are hidden; any email flips all four. Save and delete are never
     * changed here.
     */
    fun updateUI() {
        val user = mAuth.currentUser
        val mail = user?.email
        if (mail.isNullOrBlank()) {
            textViewAnonymous.visibility = View.VISIBLE
            buttonRegisterAccount.visibility = View.VISIBLE
            buttonChangePassword.visibility = View.GONE
            buttonLogout.visibility = View.GONE
        } else {
            textViewAnonymous.visibility = View.GONE
            buttonRegisterAccount.visibility = View.GONE
            buttonChangePassword.visibility = View.VISIBLE
            buttonLogout.visibility = View.VISIBLE
        }
    }

    private fun saveUsername() {
        // Clears the message left by the previous attempt, so only the outcome of this attempt is
        // shown.
        userNameInputLayout.error = null
        userNameInputLayout.helperText = null
        Realm.getDefaultInstance().use { realm ->
            val abos = realm.where(RealmAbos::class.java)
                .equalTo("userId", SyncUser.current().identity)
                .findFirst()
            val username = userNameInput.text.toString()
            // If the text equals the stored name, the method returns with no lookup and no
            // message; a missing record gives null, which never equals the typed String, so the
            // check continues.
            if (abos?.userName == username) return

            // The lookup runs asynchronously. The listener acts only once the result is complete,
            // and an empty result means no record already holds this name. It is removed at once,
            // so the rename below does not fire it again.
            val res = realm.where(RealmAbos::class.java).equalTo("userName", username).findAllAsync()
            res.addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<RealmAbos>> { r, changeSet ->
                if (changeSet.isCompleteResult) {
                    r.removeAllChangeListeners()
                    if (r.isEmpty()) {
                        realm.executeTransaction {
                            abos?.userName = username
                        }
                        userNameInputLayout.helperText = "Username has been changed"
                    } else
                        userNameInputLayout.error = "Username is already taken"
                }
            })
        }
    }

    /**
     * The positive button gets a null listener at build time, and the real one is attached once
     * the dialog is shown, so a failed attempt leaves the dialog open instead of dismissing it.
     */
    private fun registerAccount() {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_mail_password, null)
        val builder = AlertDialog.Builder(context)
        builder.setView(dialogView)

        val editTextMail = dialogView.findViewById<TextInputEditText>(R.id.editText_userName)
        val editTextPassword = dialogView.findViewById<TextInputEditText>(R.id.editText_password)
        val editTextConfirm = dialogView.findViewById<TextInputEditText>(R.id.editText_confirm)
        val inputLayoutEmail = dialogView.findViewById<TextInputLayout>(R.id.layout_email)

        builder.setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
        val alert = builder.create()
        // The positive button can only be fetched after the dialog has been created and shown,
        // which is why its listener is set here.
        alert.setOnShowListener {
            val button = alert.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                // Disabling and relabelling the button blocks repeat submits while the request
                // runs; the invalid-input and failure branches below restore it.
                button.isEnabled = false
                button.text = getString(R.string.wait)
                inputLayoutEmail.error = null
                val mail = editTextMail.text.toString()
                val password = editTextPassword.text.toString()
                val confirm = editTextConfirm.text.toString()

                if (checkIfValid(dialogView, mail, password, confirm)) {
                    val credential = EmailAuthProvider.getCredential(mail, password)
                    // Linking adds the email and password credential to the current user rather
                    // than creating a new user.
                    mAuth.currentUser?.linkWithCredential(credential)
                            ?.addOnSuccessListener {
                                // On success the dialog closes and updateUI hides registration,
                                // because the user now has an email; the verification mail is sent
                                // afterwards, and each outcome gets its own toast.
                                alert.cancel()
                                updateUI()
                                mAuth.currentUser?.sendEmailVerification()?.addOnSuccessListener {
                                    Toast.makeText(context, getString(R.string.verification_mail_sent), Toast.LENGTH_LONG).show()
                                }?.addOnFailureListener {
                                    Toast.makeText(context, getString(R.string.failed_to_send_verification), Toast.LENGTH_LONG).show()
                                }
                            }
                            ?.addOnFailureListener {
                                // The server's message is shown under the email field, and the
                                // button is reset so the user can try again.
                                inputLayoutEmail.error = it.localizedMessage
                                button.isEnabled = true
                                button.text = getString(R.string.ok)
                            }
                } else {
                    button.isEnabled = true
                    button.text = getString(R.string.ok)
                }
            }
        }
        alert.show()
    }


    fun checkIfValid(dialogView: View, mail: String, password: String, confirm: String): Boolean {
        var res = true
        val inputLayoutEmail = dialogView.findViewById<TextInputLayout>(R.id.layout_email)
        val inputLayoutPassword = dialogView.findViewById<TextInputLayout>(R.id.layout_password)
        val inputLayoutConfirm = dialogView.findViewById<TextInputLayout>(R.id.layout_confirm)
        inputLayoutEmail.error = null
        inputLayoutPassword.error = null
        inputLayoutConfirm.error = null

        if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            res = false
            inputLayoutEmail.error = getString(R.string.mail_address_invalid)
        }

        if (password.length < 2) {
            res = false
            inputLayoutPassword.error = getString(R.string.password_to_short)
        }

        if (password != confirm) {
            res = false
            inputLayoutConfirm.error = getString(R.string.passwords_not_match)
        }
        return res
    }

    /**
     * Reuses the registration layout with the mail field hidden, and validates only the two
     * password fields.
     */
    private fun changePassword() {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_mail_password, null)
        val builder =  AlertDialog.Builder(context)
        builder.setView(dialogView)

        val editTextMail = dialogView.findViewById<TextInputEditText>(R.id.editText_userName)
        editTextMail.visibility = View.GONE
        val editTextPassword = dialogView.findViewById<TextInputEditText>(R.id.editText_password)
        val editTextConfirm = dialogView.findViewById<TextInputEditText>(R.id.editText_confirm)
        val inputLayoutPassword = dialogView.findViewById<TextInputLayout>(R.id.layout_password)

        builder.setMessage("Choose your new password")
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
        val alert = builder.create()

        alert.setOnShowListener {
            val button = alert.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                val password = editTextPassword.text.toString()

                // the mail field is hidden, so a dummy address lets only the password fields be validated
                if (checkIfValid(dialogView, "user@mail.example",
                                password, editTextConfirm.text.toString())) {

                    // Success closes the dialog. On failure, the exception's message appears under
                    // the password field and the dialog stays open.
                    mAuth.currentUser?.updatePassword(password)
                            ?.addOnCompleteListener { task ->
                                if (task.isSuccessful)
                                    alert.cancel()
                                else
                                    inputLayoutPassword.error = task.exception?.localizedMessage
                            }
                }
            }
        }
        alert.show()
    }

    /**
     * Removes listeners and closes Realm, signs out of Firebase, logs the open instance count,
     * then logs out the SyncUser before relaunching the login screen.
     */
    private fun logoutSyncUser() {
        Realm.getDefaultInstance().use { realm ->
            realm.removeAllChangeListeners()
            realm.close()
            FirebaseAuth.getInstance().signOut()
            val defaultConfig = Realm.getDefaultConfiguration()
            // The !! throws if no default Realm configuration has been set.
            Log.e("Global Count", Realm.getGlobalInstanceCount(defaultConfig!!).toString())
            Log.e("Main Activity", "Finish Main Activity")
            SyncUser.current()?.logOut()

            // schedule the login screen, then wipe the app data (which kills the process)
            val intent = Intent(context, LoginActivity::class.java)
            // The request code identifies this PendingIntent, and FLAG_CANCEL_CURRENT cancels any
            // earlier one with the same code and intent before creating the new one.
            val mPendingIntentId = 123456
            val mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, intent, PendingIntent.FLAG_CANCEL_CURRENT)
            (context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent)
            (context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).clearApplicationUserData()
        }
    }

    /**
     * Asks for confirmation first. On OK, local data is deleted, then DeleteRealmUser gets true,
     * the auth instance and the context; the WeakReference does not keep the context from being
     * collected.
     */
    private fun deleteAccount() {
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder
                .setTitle("Delete Account")
                .setMessage("Are you sure you want to delete your account?")
                .setIcon(R.drawable.ic_warning_red_48dp)
                .setPositiveButton(R.string.ok) { _, _ ->
                    deleteUserData()
                    // The context passed here may be null if the fragment is no longer attached.
                    DeleteRealmUser(true, mAuth, WeakReference(context))
                }
                .setNegativeButton(R.string.cancel) { dialog, _ ->
                    dialog.cancel()
                }
        alertDialogBuilder.create().show()
    }

    /**
     * Returns at once if no record matches the SyncUser identity; use still closes the instance.
     */
    private fun deleteUserData() {
        Realm.getDefaultInstance().use { realm ->
            realm.removeAllChangeListeners()
            val abos = realm.where(RealmAbos::class.java)
                .equalTo("userId", SyncUser.current().identity).findFirst() ?: return
            // Only tournaments whose ownerId equals the Firebase uid are selected, so tournaments
            // owned by others stay in the list; the !! throws when no user is signed in.
            val ownedTournaments = abos.tournamentsRealmList.where()
                .equalTo("ownerId", mAuth.currentUser!!.uid).findAll()
            ownedTournaments.forEach {
                 // DeleteTournament runs on each owned tournament before the transaction below
                 // removes the objects.
                 DeleteTournament(it)
            }
            realm.executeTransaction {
                // The owned tournaments are deleted before the RealmAbos record whose list they
                // were queried from, and both deletes run in one transaction.
                ownedTournaments.deleteAllFromRealm()
                abos.deleteFromRealm()
            }
        }
    }
}
