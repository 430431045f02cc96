/*
 * Shows an AlertDialog with one switch that edits one boolean setting, picked by position in
 * settingStrings, as a step in a chain of settings dialogs. The init block builds and shows the
 * dialog as soon as the object is constructed. setDialogView binds the label and switch, and each
 * switch toggle is saved to Realm at once. The buttons route to onPositiveResponse, which either
 * hands off to ChooseDialog for the next entry or finishes.
 */
package com.ralvotia.dialogs

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Switch
import android.widget.TextView

import com.ralvotia.R
import com.ralvotia.cruds.UpdateSport
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.SettingStrings

import io.realm.Realm
import io.realm.RealmList

import kotlin.io.use

/**
 * Silences the lint warning raised because the layout is inflated with a null root, since the
 * dialog supplies the container.
 */
@SuppressLint("InflateParams")
class BooleanDialog (
        private val context: Context,
        private val realmSettings: RealmSettings,
        private val settingStrings: RealmList<SettingStrings>,
        private val position: Int,
        private val isInitial: Boolean
) {

    private lateinit var booleanSwitch: Switch
    private lateinit var booleanTextView: TextView
    private lateinit var alertDialog: AlertDialog

    init {
        val view = inflateLayout()
        val builder = AlertDialog.Builder(context)
        builder.setView(view)
        setDialogView(view)
        builder
                .setCancelable(true)
                .setNeutralButton(context.getString(R.string.finish), null)
                .setPositiveButton(context.getString(R.string._continue), null)

        alertDialog = builder.create()
        // Button handlers are set after showing so a click does not dismiss the dialog automatically
        alertDialog.setOnShowListener {
            val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setOnClickListener {
                onPositiveResponse(true)
            }
            val neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            neutralButton.setOnClickListener {
                onPositiveResponse(false)
            }
        }
        alertDialog.show()
    }

    private fun inflateLayout(): View {
        val inflater = LayoutInflater.from(context)
        return inflater.inflate(R.layout.dialog_boolean, null)
    }

    private fun setDialogView(view: View){
        booleanTextView = view.findViewById(R.id.textView_boolean)
        // position must be a valid index; the safe call only covers a null element, which leaves
        // the label text and whichSetting null.
        booleanTextView.text = settingStrings[position]?.shownName

        booleanSwitch = view.findViewById(R.id.switch_boolean)
        val whichSetting = settingStrings[position]?.settingsString
        // Only the two known keys set the initial state; any other key leaves the switch at its
        // layout default, and its toggles then write nothing.
        when (whichSetting) {
            "isSecondLeg" -> booleanSwitch.isChecked = realmSettings.isSecondLeg
            "isTeamReferees" -> booleanSwitch.isChecked = realmSettings.isTeamReferees
        }
        // Each toggle commits at once in its own transaction on the default Realm instance, which
        // use then closes, so the value stays saved even if the dialog is cancelled afterwards.
        booleanSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction {
                when (whichSetting) {
                    "isSecondLeg" -> realmSettings.isSecondLeg = isChecked
                    "isTeamReferees" -> realmSettings.isTeamReferees = isChecked
                }
            }
            }
        }
    }

    /**
     * Continue (true) dismisses and asks ChooseDialog for position + 1 through isNext = true.
     * Finish (false) with isInitial runs UpdateSport.fromWizard and shows the "noticeCreated"
     * notice before dismissing. Without isInitial, Finish only closes the dialog.
     */
    internal fun onPositiveResponse(isContinue: Boolean) {
        if (isContinue) {
            alertDialog.dismiss()
            ChooseDialog(context, realmSettings, settingStrings, position, true, isInitial)
        } else {
            if (isInitial) {
                UpdateSport(context, realmSettings).fromWizard()
                NoticeDialog(context, "noticeCreated")
            }
            alertDialog.dismiss()
        }
    }

}
