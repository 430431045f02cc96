package com.ralvotia.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.WindowManager
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ralvotia.R
import com.ralvotia.dbtables.RealmTable
import io.realm.Realm
import io.realm.RealmResults

/**
 * Dialog to input team names.
 */

class TeamNameDialog
/**
 * Constructor:  List teams to name.
 * @param context: context which is the parent activity.
 * @param realmTables: Realmresult to get team names.
 * @param position: id of team name.
 */
(private val context: Context?, private val realmTables: RealmResults<RealmTable>?, private val position: Int) {
    private lateinit var inputLayout: TextInputLayout
    private lateinit var input: TextInputEditText
    internal lateinit var alertDialog: AlertDialog

    init {
        val builder = AlertDialog.Builder(context)

        setDialogView()
        builder.setView(inputLayout)
        builder.setCancelable(true)

        // Both listeners are null here and are attached in onShow instead, so a click does not
        // close the dialog by itself; it closes only through onPositiveResponse.
        builder.setNeutralButton(context?.getString(R.string.finish), null)
        builder.setPositiveButton(context?.getString(R.string._continue), null)

        alertDialog = builder.create()
        alertDialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(di: DialogInterface) {
                // getButton returns the buttons only after the dialog is shown, which is why they
                // are wired in the show listener.
                val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                positiveButton.setOnClickListener { onPositiveResponse(true) }
                val neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                neutralButton.setOnClickListener { onPositiveResponse(false) }
            }
        })
        alertDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        alertDialog.show()
    }

    /**
     * 1. Set inputlayout as dialogView.
     * 2. Set hint as name of the team.
     * 3. Set text as name of the team.
     * 4. SelectAll and requestFocus.
     */
    private fun setDialogView() {
        inputLayout = TextInputLayout(context!!)
        // Teams are numbered from 1 in the hint, so position 0 is labelled with number 1.
        inputLayout.hint = context?.getString(R.string.team) + " " + (position + 1).toString()
        input = TextInputEditText(context!!)
        inputLayout.addView(input)
        input.setText(realmTables?.get(position)?.team)
        // The existing name is selected, so typing replaces it.
        input.setSelectAllOnFocus(true)
        input.requestFocus()
    }

    /**
     * Saves the team name and opens the next team for naming.
     * @param isContinue :  true opens the next or false removes the dialog.
     */
    internal fun onPositiveResponse(isContinue: Boolean) {
        // The name is saved on both buttons, before the dialog closes.
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { realmTables?.get(position)?.team = input.text.toString() } }
        if (isContinue) {
            alertDialog.dismiss()
            // Each Continue opens a new dialog for the next index. After the last team it only
            // closes. realmTables must not be null here.
            if (position + 1 < realmTables!!.size) {
                TeamNameDialog(context, realmTables, position + 1)
            }
        } else {
            alertDialog.dismiss()
        }
    }
}
