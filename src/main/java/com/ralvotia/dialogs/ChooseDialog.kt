/*
 * Opens the dialog for one entry of settingsStrings, either the given position or, when isNext is
 * set, the entry after it. The constructor does all the work, and BooleanDialog's continue button
 * moves the chain forward by building a new ChooseDialog with isNext true.
 */
package com.ralvotia.dialogs

import android.content.Context

import com.ralvotia.cruds.UpdateSport
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.SettingStrings

import io.realm.RealmList

/**
 * ChooseDialog is to decide which next dialog is launched.
 */
class ChooseDialog (
        private val context: Context,
        private val realmSettings: RealmSettings,
        private val settingsStrings: RealmList<SettingStrings>,
        position: Int,
        isNext: Boolean,
        private val isInitial: Boolean
) {

    init {
        if (isNext) {
            val nextPosition = position + 1
            // Example: with 5 entries and position 4, nextPosition 5 is past the end. If isInitial
            // is set, UpdateSport(...).fromWizard() then runs; otherwise no dialog opens.
            if (nextPosition < settingsStrings.size) {
                chooseOnObject(nextPosition)
            } else
                if (isInitial) {
                    UpdateSport(context, realmSettings).fromWizard()
                }
        } else
            chooseOnObject(position)
    }

    private fun chooseOnObject(managedPosition: Int) {
        // The entry's object type string picks the dialog: "boolean" uses
        // BooleanDialogInterfaceLogic rather than BooleanDialog, "int" and "String" share
        // IntegerDialog, and an unknown type or a null entry opens nothing.
        when (settingsStrings[managedPosition]?.`object`) {
            "boolean" -> BooleanDialogInterfaceLogic(context, realmSettings, settingsStrings, managedPosition, isInitial).buildDialog()
            "courts" -> CourtsDialog(context, realmSettings, settingsStrings, managedPosition, isInitial)
            "groups" -> GroupsDialog(context, realmSettings, settingsStrings, managedPosition, isInitial)
            "int", "String" -> IntegerDialog(context, realmSettings, settingsStrings, managedPosition, isInitial)
            "multiSportSettings" -> MultiSportDialog(context, realmSettings, settingsStrings, managedPosition, isInitial)
            "pointsPer" -> PointsPerDialog(context, realmSettings, settingsStrings, managedPosition, isInitial)
            "teamsInFinals" -> TeamsFinalsDialog(context, realmSettings, settingsStrings, managedPosition, isInitial)
            "time" -> TimeDialog(context, realmSettings, settingsStrings, managedPosition, isInitial)
        }
    }
}
