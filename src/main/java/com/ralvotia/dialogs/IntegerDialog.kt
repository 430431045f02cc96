/*
 * Shows a dialog for editing one setting and writes the entered value into a Realm settings
 * object. The setting is chosen by position from a list of setting descriptors. Building an
 * instance inflates the layout, fills it with the value currently stored and shows the dialog at
 * once, so creating the object is enough to display it. Both buttons lead to onPositiveResponse,
 * which checks and saves the value inside a Realm transaction. Continue then opens a ChooseDialog
 * with the same list and position, while Finish closes the dialog and, when isInitial is set,
 * first runs UpdateSport's wizard step and a notice.
 */
package com.ralvotia.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ralvotia.R
import com.ralvotia.cruds.UpdateSport
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.SettingStrings
import io.realm.Realm
import io.realm.RealmList

class IntegerDialog(private val context: Context, private val realmSettings: RealmSettings, private val settingStrings:
            RealmList<SettingStrings>, private val position: Int, private val isInitial: Boolean) {

    /**
     * Built and shown in init; onPositiveResponse dismisses it only when the checks pass.
     */
    internal lateinit var alertDialog: AlertDialog
    private lateinit var title: TextView
    private lateinit var inputLayout: TextInputLayout
    private lateinit var inputEditText: TextInputEditText
    /**
     * Set by setDialogView before the dialog is shown; onPositiveResponse reads its key and type
     * to decide how to save.
     */
    private lateinit var currentString: SettingStrings

    init {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_edittextlayout, null)
        val mDialogBuilder = AlertDialog.Builder(context)
        mDialogBuilder.setView(dialogView)
        // Must run before create so the lateinit views and currentString exist before any button
        // can fire.
        setDialogView(dialogView)
        mDialogBuilder.setCancelable(true)
                .setNeutralButton(context.getString(R.string.finish), null)
                .setPositiveButton(this.context.getString(R.string._continue), null)
        this.alertDialog = mDialogBuilder.create()
        // Listeners set on the builder always dismiss the dialog, so the buttons are rewired after
        // showing; a rejected value can then keep the dialog open with its error.
        this.alertDialog.setOnShowListener { _ ->
            val positiveButton = this.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            positiveButton.setOnClickListener { onPositiveResponse(true) }

            val neutralButton = this.alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
            neutralButton.setOnClickListener { onPositiveResponse(false) }
        }
        // Keeps the soft keyboard up as soon as the dialog appears.
        this.alertDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        this.alertDialog.show()
    }


    private fun setDialogView(dialogView: View) {
        // position must be a valid index into settingStrings; a null entry makes the !! throw.
        currentString = settingStrings[position]!!
        val whichSetting = currentString.settingsString
        // A descriptor with no settings key leaves the field empty; otherwise the stored value is
        // read by field name.
        val valueRead = when(whichSetting) {
            null -> null
            else -> realmSettings.getValueByFieldName(whichSetting)
        }

        title = dialogView.findViewById(R.id.title)
        title.text = currentString.shownName
        inputLayout = dialogView.findViewById(R.id.textInputLayout)
        inputLayout.hint = currentString.shownName

        inputEditText = dialogView.findViewById(R.id.textInputEditText)
        inputEditText.setText(valueRead)
        // Only "int" descriptors limit the keyboard to digits; others keep plain text input for
        // string settings.
        if (currentString.`object` == "int")
            inputEditText.inputType = InputType.TYPE_CLASS_NUMBER
        if (currentString.settingsString == "playedOutPlaces")
            inputLayout.helperText = context.getString(R.string.how_many_final_places)

    }


    internal fun onPositiveResponse(isContinue: Boolean) {
        // Starts true and is cleared by each rejected rule, so the dialog stays open showing the
        // error.
        var dismissDialog = true
        val whichSetting = currentString.settingsString

        Realm.getDefaultInstance()
                .use { realm ->
                    realm.executeTransaction { _ ->
                        if (inputEditText.text.toString().isNotEmpty() && currentString.`object` == "int") {
                            // Only digits reach here; a number too large for Int makes parseInt
                            // throw NumberFormatException.
                            val value = Integer.parseInt(inputEditText.text.toString())
                            when(whichSetting) {
                                "sets" -> realmSettings.sets = value
                                "numberOfTeams" -> if (value < 2) {
                                    // numberOfTeams is accepted from 2 to 100: 1 shows the minimum
                                    // error, 101 shows the maximum error, and 16 is stored.
                                    dismissDialog = false
                                    inputLayout.error = context.getString(R.string.minimal_number_two)
                                } else if (value > 100) {
                                    dismissDialog = false
                                    inputLayout.error = context.getString(R.string.max_number_one_hundred)
                                } else realmSettings.numberOfTeams = value
                                "breakTime" -> realmSettings.breakTime = value
                                "breakAfter" -> realmSettings.breakAfterQualification = value
                                "playedOutPlaces" -> realmSettings.playedOutPlaces = value
                                "numberOfGroups" ->
                                    if (value > realmSettings.numberOfTeams || value == 0) {
                                        // The group count must be between 1 and numberOfTeams;
                                        // with 8 teams, both 0 and 9 are rejected.
                                        dismissDialog = false
                                        inputLayout.error = context.getString(R.string.number_of_groups_invalid)
                                    } else {
                                        // Index 0 is written only here, while index 1 is written
                                        // by both groupsInIntermediate and groupsInFinals.
                                        realmSettings.numberOfGroups[0] = value
                                    }
                                "groupsInIntermediate" -> realmSettings.numberOfGroups[1] = value
                                "teamsInIntermediate" -> realmSettings.teamsInIntermediate = value
                                "groupsInFinals" ->
                                    if (value > realmSettings.numberOfGroups[0]!!)  {
                                        // May not exceed numberOfGroups[0]; with 4 groups, 5 is
                                        // rejected, but 0 passes, unlike for numberOfGroups.
                                        dismissDialog = false
                                        inputLayout.error = context.getString(R.string.number_groups_exceeds)
                                    } else {
                                        realmSettings.numberOfGroups[1] = value
                                    }
                                "teamsInFinals" -> realmSettings.teamsInFinals[0] = value
                                "playTime" ->
                                    if (value == 0) {
                                        // A play time of zero is rejected; any positive number is
                                        // stored.
                                        dismissDialog = false
                                        inputLayout.error = context.getString(R.string.time_is_invalid)
                                    } else {
                                        realmSettings.playTime = value
                                    }
                                "playTimeFinals" ->
                                    if (value == 0) {
                                        dismissDialog = false
                                        inputLayout.error = context.getString(R.string.time_is_invalid)
                                    } else {
                                        realmSettings.playTimeFinals = value
                                    }
                            }
                        } else if (inputEditText.text.toString().isNullOrBlank() && currentString.`object` == "int") {
                            // An empty field for an int setting is an error; for other types this
                            // branch is skipped, and the string settings below may store an empty
                            // text.
                            dismissDialog = false
                            inputLayout.error = context.getString(R.string.please_enter)
                        }

                        // and now string-dialogs
                        if (whichSetting == "refereeString") realmSettings.refereeString = inputEditText.text.toString()
                        // These run for any descriptor type and depend only on the setting key.
                        if (whichSetting == "sport") realmSettings.sport = inputEditText.text.toString()
                    }
                }

        // The transaction has already been committed here, so the next dialog sees the saved
        // value.
        if (dismissDialog) {
           if (isContinue) {
               alertDialog.dismiss()
               // Hands over the same list, position and isInitial flag so the next dialog
               // continues from this setting.
               ChooseDialog(context, realmSettings, settingStrings, position, true, isInitial)
           } else {
               if (isInitial) {
                   // Only in the initial wizard flow does Finish apply UpdateSport's wizard step
                   // and show the "noticeCreated" notice before closing.
                   UpdateSport(context, realmSettings).fromWizard()
                   NoticeDialog(context, "noticeCreated")
               }
               alertDialog.dismiss()
           }
        }
    }
}
