/*
 * Supplies the same one-switch layout and Realm-backed toggle as BooleanDialog, but as a
 * DialogInterface implementation that exposes inflateLayout and setDialogView instead of building
 * and showing a dialog itself. ChooseDialog creates it for "boolean" entries and calls buildDialog
 * on it. setDialogView must receive the view returned by inflateLayout, because the lateinit views
 * are first assigned there.
 */
package com.ralvotia.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Switch
import android.widget.TextView

import com.ralvotia.R
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.SettingStrings

import io.realm.Realm
import io.realm.RealmList

import kotlin.io.use

class BooleanDialogInterfaceLogic(
        override val context: Context,
        override val realmSettings: RealmSettings,
        override val settingStrings: RealmList<SettingStrings>,
        override val position: Int,
        override val isInitial: Boolean
) : DialogInterface {

    private lateinit var booleanSwitch: Switch
    private lateinit var booleanTextView: TextView

    override fun inflateLayout(): View {
        val inflater = LayoutInflater.from(context)
        return inflater.inflate(R.layout.dialog_boolean, null)
    }

    override fun setDialogView(view: View){
        booleanTextView = view.findViewById(R.id.textView_boolean)
        booleanTextView.text = settingStrings[position]?.shownName
        booleanSwitch = view.findViewById(R.id.switch_boolean)
        val whichSetting = settingStrings[position]?.settingsString
        when (whichSetting) {
            "isSecondLeg" -> booleanSwitch.isChecked = realmSettings.isSecondLeg
            "isTeamReferees" -> booleanSwitch.isChecked = realmSettings.isTeamReferees
        }
        // The toggle writes straight to realmSettings inside a transaction. For a key other than
        // the two handled ones, it commits an empty transaction.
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
}
