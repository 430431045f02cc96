/*
 * Shows a dialog that asks for a sport name. Once the name is not blank, it stores a new sport
 * under the given tournament and then opens the next dialog. The constructor inflates the layout,
 * binds the two input views, builds the dialog and shows it. onPositiveResponse checks the input
 * and calls addSportToRealm. That method writes the settings and their copied permissions in one
 * transaction, extends the tournament's Common activeTimeStamp, and returns a managed settings
 * object for SystemDialog.
 */
package com.ralvotia.cruds

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ralvotia.R
import com.ralvotia.charcodes.DefaultSettings
import com.ralvotia.dbtables.Common
import com.ralvotia.dbtables.RealmPermissions
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.RealmTournaments
import com.ralvotia.dialogs.NoticeDialog
import com.ralvotia.dialogs.SystemDialog

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmList
import io.realm.SyncUser
import io.realm.kotlin.where

import java.util.Calendar
import java.util.UUID

/**
 * tournament may be a managed Realm object or a detached copy, and addSportToRealm handles both
 * cases.
 */
class CreateSport(val context: Context, val tournament: RealmTournaments) {
    private lateinit var gameInputLayout: TextInputLayout
    lateinit var gameEditText: TextInputEditText
    lateinit var alertDialog: AlertDialog

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_add_sport, null)
        val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(context)
        alertDialogBuilder.setView(view)
        setDialogView(view)
        alertDialogBuilder.run {
            setCancelable(false)
                .setNeutralButton(context.getString(R.string.finish), null)
                .setPositiveButton(context.getString(R.string._continue), null)
                .setNegativeButton(context.getString(R.string.cancel)) { dialog, _ ->
                    dialog.cancel()
                }
        }
        alertDialog = alertDialogBuilder.create()

        alertDialog.apply {
            // The button listeners are replaced after show so that a click no longer closes the
            // dialog by itself, and each handler decides whether to close it.
            setOnShowListener {
                getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    onPositiveResponse(true)
                }
                getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                    onPositiveResponse(false)
                }
            }
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            show()
        }
    }

    private fun setDialogView(view: View) {
        gameEditText = view.findViewById(R.id.editText_game)
        gameInputLayout = view.findViewById(R.id.inputLayout_game)
    }

    /**
     * isContinue is true for Continue, which opens SystemDialog with the new settings, and false
     * for Finish, which shows the created notice.
     */
    fun onPositiveResponse(isContinue: Boolean) {
        gameInputLayout.error = null
        // isNullOrBlank also rejects names made only of whitespace, so the dialog stays open with
        // an inline error.
        if (gameEditText.text.isNullOrBlank()) {
            gameInputLayout.error = context.getString(R.string.entry_cannot_be_empty)
        } else {
            val settings = addSportToRealm()
            if (isContinue) {
                alertDialog.dismiss()
                SystemDialog(context, settings, true)
            } else {
                alertDialog.dismiss()
                NoticeDialog(context, "noticeCreated")
            }
        }
    }

    private fun addSportToRealm(): RealmSettings {
        val cal = Calendar.getInstance()
        // The deadline is computed once so that the settings row and the Common row get the same
        // value.
        val newTimeStamp = cal.timeInMillis + 43200000
        var settings = RealmSettings()
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                settings.tournament = "withEli"
                DefaultSettings(settings, context, true)
                // This random sportId is the key used at the end to fetch the stored copy.
                settings.sportId = UUID.randomUUID().toString()
                settings.timestamp = Calendar.getInstance().timeInMillis
                settings.sport = gameEditText.text.toString()
                settings.tournamentId = tournament.tournamentId
                settings.permissionsRealmList = RealmList()
                settings.activeTimeStamp = newTimeStamp
                for (permissions in tournament.realmPermissions) {
                    val realmPermissions = RealmPermissions()
                    realmPermissions.permissionsId = UUID.randomUUID().toString()
                    realmPermissions.userId = permissions.userId
                    realmPermissions.userName = permissions.userName

                    val isOwner = permissions.userId == tournament.ownerId
                    // The current sync user and the tournament owner get all five rights, while
                    // every other member keeps RealmPermissions' initial flags.
                    if (permissions.userId == SyncUser.current().identity || isOwner) {
                        realmPermissions.isInsertResult = true
                        realmPermissions.isModifyInScheduleView = true
                        realmPermissions.isChangeSettings = true
                        realmPermissions.isChangeTeams = true
                        realmPermissions.isChangePermission = true
                    }
                    settings.permissionsRealmList.add(realmPermissions)
                }

                // A null list is replaced, and an empty one is also swapped for a new RealmList
                // before the add.
                if (tournament.realmSettings.isNullOrEmpty()) tournament.realmSettings = RealmList()
                // Adding an unmanaged object to a managed RealmList copies it into the Realm, so
                // settings itself stays unmanaged. For a detached tournament, the stored row is
                // looked up by tournamentId instead.
                if (tournament.isManaged) tournament.realmSettings.add(settings)
                else {
                    val tournaments = realm.where<RealmTournaments>().equalTo("tournamentId", tournament.tournamentId).findFirst()
                    tournaments?.realmSettings?.add(settings)
                }
            }

            val common = realm.where<Common>().equalTo("tournamentId", tournament.tournamentId).findFirst()
            if (common != null) {
                // keep the tournament active for at least twelve more hours
                if (common.activeTimeStamp < newTimeStamp) {
                    realm.executeTransaction {
                        common.activeTimeStamp = newTimeStamp
                    }
                }
            } else {
                // If the synchronous query finds no Common row, an asynchronous query is
                // registered, and updateTimeStamp limits the extension to the first loaded, valid
                // result.
                var updateTimeStamp = true
                Realm.getDefaultInstance().use { realm1 ->
                    realm1.where<Common>().equalTo("tournamentId", tournament.tournamentId).findFirstAsync().addChangeListener(RealmChangeListener<Common> { common ->
                        if (common.isLoaded && common.isValid && updateTimeStamp) {
                            updateTimeStamp = false
                            // keep the tournament active for at least twelve more hours
                            if (common.activeTimeStamp < newTimeStamp) {
                                realm1.executeTransaction {
                                    common.activeTimeStamp = newTimeStamp
                                }
                            }
                        }
                    })
                }
            }
            // Fetches the managed copy by sportId so that callers get a live object instead of the
            // detached instance.
            if (!settings.isManaged) settings = realm.where<RealmSettings>().equalTo("sportId", settings.sportId).findFirst()!!
        }
        return settings
    }
}
