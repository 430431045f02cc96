/*
 * Gives settings dialogs a shared way to build a Continue/Finish dialog. An implementer supplies
 * its own layout and wiring, and buildDialog then adds the shared buttons and shows the dialog.
 * The click handling matches CourtsDialog, except that the dialog is passed to onPositiveResponse
 * as an argument, because an interface cannot hold it as state.
 */
package com.ralvotia.dialogs

import android.app.AlertDialog
import android.content.Context
import android.view.View
import com.ralvotia.R
import com.ralvotia.cruds.UpdateSport
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.SettingStrings
import io.realm.RealmList

interface DialogInterface {
    val context : Context
    val realmSettings : RealmSettings
    val settingStrings : RealmList<SettingStrings>
    val position : Int
    val isInitial : Boolean

    fun setDialogView(view: View)
    /**
     * Should return a fresh view; buildDialog calls it once and then hands the result to
     * setDialogView.
     */
    fun inflateLayout(): View
    fun buildDialog() {
        val view = inflateLayout()
        val builder = AlertDialog.Builder(context)
        builder.setView(view)
        setDialogView(view)
        val alertDialog = builder
                .setCancelable(true)
                .setNeutralButton(context.getString(R.string.finish), null
                )
                .setPositiveButton(context.getString(R.string._continue), null
                ).create()
        // Listeners are attached on show because the buttons do not exist earlier, and this
        // replaces the default behaviour of closing the dialog on click.
        alertDialog.setOnShowListener {
            alertDialog
                    .getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener { onPositiveResponse(alertDialog, true) }
            alertDialog
                    .getButton(AlertDialog.BUTTON_NEUTRAL)
                    .setOnClickListener { onPositiveResponse(alertDialog, false) }
        }
        alertDialog.show()
    }
    /**
     * Continue closes this dialog and opens a ChooseDialog. Finish saves the wizard result only
     * when isInitial is true, then closes.
     */
    fun onPositiveResponse(alertDialog: AlertDialog, isContinue: Boolean) {
        if(isContinue) {
            alertDialog.dismiss()
            ChooseDialog(context, realmSettings, settingStrings, position, true, isInitial)
        }
        else {
            if(isInitial) {
                UpdateSport(context, realmSettings).fromWizard()
                NoticeDialog(context, "noticeCreated")
            }
            alertDialog.dismiss()
        }
    }
}
