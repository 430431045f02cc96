/*
 * Shows a dialog as soon as it is constructed, asking for a tournament name, an organizer and a
 * location. Its finish and continue buttons both run onPositiveResponse, which marks every empty
 * field. When all three fields are filled, addTournamentToRealm writes a Common record and a
 * RealmTournaments, both keyed by the same new UUID. Only the continue path then opens CreateSport
 * and passes it the same realmTournaments instance.
 */
package com.ralvotia.cruds

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.textfield.TextInputLayout
import com.ralvotia.R
import com.ralvotia.dbtables.Common
import com.ralvotia.dbtables.RealmAbos
import com.ralvotia.dbtables.RealmPermissions
import com.ralvotia.dbtables.RealmTournaments

import io.realm.Realm
import io.realm.RealmList
import io.realm.SyncUser

import kotlin.io.use

import java.util.Calendar
import java.util.UUID

class CreateTournament(private val context: Context) {
    /**
     * One instance per dialog; addTournamentToRealm fills it and the continue path hands it to
     * CreateSport.
     */
    private var realmTournaments = RealmTournaments()
    /**
     * The lateinit view fields are assigned in setDialogView, which runs before any button handler
     * can read them.
     */
    private lateinit var alertDialog: AlertDialog
    private lateinit var tournament: TextView
    private lateinit var organizer: TextView
    private lateinit var location: TextView
    private lateinit var layoutTournament: TextInputLayout
    private lateinit var layoutOrganizer: TextInputLayout
    private lateinit var layoutLocation: TextInputLayout

    init {
        val viewInflated =
            LayoutInflater.from(context).inflate(R.layout.dialog_add_tournament, null)
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setView(viewInflated)
        setDialogView(viewInflated)
        dialogBuilder.setCancelable(true)
            .setNeutralButton(context.getString(R.string.finish), null)
            .setPositiveButton(context.getString(R.string._continue), null)
            .setNegativeButton(context.getString(R.string.cancel)) { dialog, _ ->
                dialog.cancel()
            }

        alertDialog = dialogBuilder.create()
        // getButton only returns the buttons once the dialog has been shown, which is why the
        // click listeners are wired up here.
        alertDialog.setOnShowListener {

            val buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            buttonPositive.setOnClickListener {
                onPositiveResponse(true)
            }
            val buttonFinish = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            buttonFinish.setOnClickListener {
                onPositiveResponse(false)
            }
        }
        // Keeps the soft keyboard open while the dialog is showing, so text can be typed straight
        // away.
        alertDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        alertDialog.show()
    }

    private fun setDialogView(viewInflated: View) {
        val qrCode = viewInflated.findViewById<ImageView>(R.id.qr_code)
        qrCode.visibility = View.GONE
        tournament = viewInflated.findViewById(R.id.editText_nameOfTournament)
        organizer = viewInflated.findViewById(R.id.editText_organizer)
        location = viewInflated.findViewById(R.id.editText_location)
        layoutTournament = viewInflated.findViewById(R.id.layout_nameOfTournament)
        layoutOrganizer = viewInflated.findViewById(R.id.layout_organizer)
        layoutLocation = viewInflated.findViewById(R.id.layout_location)
    }

    /**
     * Old errors are cleared first, then each field is checked on its own, so all empty fields are
     * marked at once. For example, a blank organizer and a blank location get two errors and the
     * dialog stays open. The dialog also stays open, with no error shown, when the save returns
     * false.
     */
    internal fun onPositiveResponse(isContinue: Boolean) {
        layoutTournament.error = null
        layoutOrganizer.error = null
        layoutLocation.error = null
        var areTextFieldsFilled = true
        if (tournament.text.isNullOrBlank()) {
            layoutTournament.error = context.getString(R.string.entry_cannot_be_empty)
            areTextFieldsFilled = false
        }
        if (organizer.text.isNullOrBlank()) {
            layoutOrganizer.error = context.getString(R.string.entry_cannot_be_empty)
            areTextFieldsFilled = false
        }
        if (location.text.isNullOrBlank()) {
            layoutLocation.error = context.getString(R.string.entry_cannot_be_empty)
            areTextFieldsFilled = false
        }
        // Because of short-circuiting, nothing is written to Realm unless all three fields are
        // filled.
        if (areTextFieldsFilled && addTournamentToRealm()) {
            if (isContinue) {
                alertDialog.dismiss()
                CreateSport(context, realmTournaments)
            } else {
                alertDialog.dismiss()
            }
        }
    }

    /**
     * Returns true only when a RealmAbos row matches the current sync user's identity; if none
     * matches, return@use leaves the flag false and nothing is written.
     */
    private fun addTournamentToRealm(): Boolean {
        var isSuccessful = false
        Realm.getDefaultInstance().use { realm ->
            val realmabos = realm.where(RealmAbos::class.java)
                .equalTo("userId", SyncUser.current().identity).findFirst() ?: return@use
            // The same id goes into the Common record and the tournament, which is what lets
            // DeleteTournament find the Common row later.
            val tournamentId = UUID.randomUUID().toString()
            val tournamentInCommon = Common()
            tournamentInCommon.tournamentId = tournamentId
            tournamentInCommon.tournamentString = tournament.text.toString()
            tournamentInCommon.organizer = organizer.text.toString()
            tournamentInCommon.location = location.text.toString()
            realmTournaments.tournamentId = tournamentId
            realmTournaments.timestamp = Calendar.getInstance().timeInMillis
            realmTournaments.tournamentString = tournament.text.toString()
            realmTournaments.organizer = organizer.text.toString()
            realmTournaments.location = location.text.toString()
            realmTournaments.ownerId = SyncUser.current().identity
            // Both lists start empty, and the creator is given a single permission entry with all
            // three rights set.
            realmTournaments.realmSettings = RealmList()
            realmTournaments.realmPermissions = RealmList()
            val realmPermissions = RealmPermissions()
            realmPermissions.permissionsId = UUID.randomUUID().toString()
            realmPermissions.userId = SyncUser.current().identity
            realmPermissions.userName = realmabos.userName
            realmPermissions.isEditTournament = true
            realmPermissions.isAddSport = true
            realmPermissions.isEditAll = true
            realmTournaments.realmPermissions.add(realmPermissions)
            // Both writes share one transaction, so the Common record and the link to the user's
            // tournament list are committed together.
            realm.executeTransaction {
                it.copyToRealm(tournamentInCommon)
                realmabos.tournamentsRealmList.add(realmTournaments)
            }
            isSuccessful = true
        }
        return isSuccessful
    }
}
