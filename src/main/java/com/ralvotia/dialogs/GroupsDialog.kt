/*
 * Edits the group counts kept in the numberOfGroups list of a settings record: index 0 holds the
 * number of groups, and index 1 holds the finals group count, used only for the "multiSport"
 * tournament. setDialogView fills the fields from saved values, and onPositiveResponse validates
 * them and writes any changed value in its own Realm transaction. After that it either opens
 * ChooseDialog (Continue) or closes (Finish); during the initial wizard, Finish also runs
 * UpdateSport and shows a notice. Both buttons are rewired after the dialog is shown, so invalid
 * input keeps it open.
 */
package com.ralvotia.dialogs

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.ralvotia.R
import com.ralvotia.cruds.UpdateSport
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.SettingStrings
import io.realm.Realm
import io.realm.RealmList

class GroupsDialog (
        private val context: Context, private val realmSettings: RealmSettings, private val settingStrings: RealmList<SettingStrings>,
        private val position: Int, private val isInitial: Boolean
) {

    /**
     * These views are assigned in setDialogView, which init calls before any button can be
     * clicked.
     */
    private lateinit var groupsLayout: TextInputLayout
    private lateinit var groupsSecondLayout: TextInputLayout
    private lateinit var editTextGroups: TextView
    private lateinit var editTextSecond: TextView

    /**
     * Assigned once in init; the button handlers and onPositiveResponse both close this instance.
     */
    internal lateinit var alertDialog: AlertDialog

    // initially saved value from setting
    private var groupsInitialValue: Int? = 0

    // initially saved value for finals group from setting
    private var groupsSecondInitialValue: Int? = 0

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_groups, null)

        val builder = AlertDialog.Builder(context)
        builder.setView(view)
        // Runs before the dialog is created so the lateinit fields exist before the button
        // handlers can use them.
        setDialogView(view)

        // Both buttons get null listeners here and are rewired in the show listener, so a failed
        // check does not dismiss the dialog.
        builder.setCancelable(true)
                .setNeutralButton(context.getString(R.string.finish), null)
                .setPositiveButton(context.getString(R.string._continue), null)

        alertDialog = builder.create()

        alertDialog.setOnShowListener {

            val okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            okButton.setOnClickListener {
                onPositiveResponse(true)
            }

            val finishButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            finishButton.setOnClickListener {
                onPositiveResponse(false)
            }
        }

        // The window exists once create has run; the keyboard is forced open for typing the
        // numbers.
        alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        alertDialog.show()
    }

    // Sets view and visibility and loads value from settings
    private fun setDialogView(view: View) {
        groupsLayout = view.findViewById(R.id.layout_groups)
        groupsSecondLayout = view.findViewById(R.id.layout_groupsSecond)
        editTextGroups = view.findViewById(R.id.editText_groups)
        editTextSecond = view.findViewById(R.id.editText_groupsSecond)

        // load initially saved group value and set text
        if (realmSettings.numberOfGroups.size > 0) {
            // With an empty list the field stays blank and the initial value stays 0.
            groupsInitialValue = realmSettings.numberOfGroups[0]
            editTextGroups.text = groupsInitialValue.toString()
        }

        // load initially saved value for finals group and set text
        if (realmSettings.numberOfGroups.size > 1) {
            groupsSecondInitialValue = realmSettings.numberOfGroups[1]
            editTextSecond.text = realmSettings.numberOfGroups[1].toString()
        }

        // hides the field for number of finals groups unless tournament "multiSport" is chosen
        if(realmSettings.tournament != "multiSport") {
            groupsSecondLayout.visibility = View.GONE
        }
    }

    // Runs when the continue or finish button is clicked
    internal fun onPositiveResponse(isContinue: Boolean) {
        // nextPage must be set by a valid first field, while nextPage2 starts true so tournaments
        // without a finals field are not blocked.
        var nextPage = false
        var nextPage2 = true

        val groupsRaw = editTextGroups.text

        if (groupsRaw.isNullOrEmpty() || groupsRaw.toString().isBlank()) {
            groupsLayout.error = context.getString(R.string.number_of_groups_invalid)
        } else if (groupsRaw.toString().toInt() > realmSettings.numberOfTeams || groupsRaw.toString().toInt() == 0) {
            // Example: with 8 teams, an entry of 9 or 0 is rejected and 4 is accepted.
            groupsLayout.error = "Number of groups exceeds number of teams or is zero"
        } else {
            nextPage = true

            // Writes only when the entry differs from the loaded value, so unchanged input causes
            // no transaction.
            if (groupsInitialValue == null || groupsRaw.toString().toInt() != groupsInitialValue) {
                Realm.getDefaultInstance().use { realmInstance ->
                    realmInstance.executeTransaction {
                        // realmSettings may be changed only inside a write transaction. An empty
                        // list gets its first entry.
                        if (realmSettings.numberOfGroups.size > 0)
                            realmSettings.numberOfGroups[0] = groupsRaw.toString().toInt()
                        else realmSettings.numberOfGroups.add(groupsRaw.toString().toInt())
                    }
                }
            }
        }

        // The finals count is capped by teamsInFinals[0] instead of the total number of teams.
        if(realmSettings.tournament == "multiSport") {
            val groupsRaw2 = editTextSecond.text

            if (groupsRaw2.isNullOrEmpty() || groupsRaw2.toString().isBlank()) {
                groupsSecondLayout.error = context.getString(R.string.number_of_groups_invalid)
                nextPage2 = false
            } else if (groupsRaw2.toString().toInt() > realmSettings.teamsInFinals[0]!!
                    || groupsRaw2.toString().toInt() == 0) {
                groupsSecondLayout.error = "Number of groups exceeds number of teams or is zero"
                nextPage2 = false
            } else {
                if (groupsSecondInitialValue == null || groupsRaw2.toString().toInt() != groupsSecondInitialValue) {
                    Realm.getDefaultInstance().use { realmInstance ->
                        realmInstance.executeTransaction {
                            // Index 1 is overwritten if present; otherwise the value is appended
                            // to the end of the list.
                            if (realmSettings.numberOfGroups.size > 1)
                                realmSettings.numberOfGroups[1] = groupsRaw2.toString().toInt()
                            else realmSettings.numberOfGroups.add(groupsRaw2.toString().toInt())
                        }
                    }
                }
            }
        }

        // Both checks must pass; any error leaves the dialog open with the messages shown.
        if (nextPage && nextPage2) {

            if (isContinue) {
                alertDialog.dismiss()
                // Continue passes the same record, list, position and isInitial flag on to the
                // next dialog.
                ChooseDialog(context, realmSettings, settingStrings, position,true,isInitial)

            } else {
                // Values were already saved above, so outside the initial wizard Finish only needs
                // to close the dialog.
                if (isInitial) {
                    UpdateSport(context, realmSettings).fromWizard()
                    NoticeDialog(context, "noticeCreated")
                }
                alertDialog.dismiss()
            }
        }
    }
}
