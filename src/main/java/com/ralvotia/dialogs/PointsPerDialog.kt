/*
 * Shows an editable dialog for the win, draw and lose points stored in realmSettings.pointsPer at
 * indexes 0, 1 and 2. Constructing the class builds and shows the dialog at once. setDialogView
 * fills the three fields from the stored values, and both buttons route to onPositiveResponse,
 * which validates the fields, writes changed values to Realm and then either opens ChooseDialog or
 * ends the flow. settingStrings and position are only passed on to ChooseDialog.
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

class PointsPerDialog(private val context: Context, private val realmSettings: RealmSettings,
                      private val settingStrings: RealmList<SettingStrings>, private val position: Int,
                      private val isInitial: Boolean) {
    internal lateinit var alertDialog: AlertDialog
    private lateinit var win: TextView
    private lateinit var draw: TextView
    private lateinit var lose: TextView
    private lateinit var winLayout: TextInputLayout
    private lateinit var drawLayout: TextInputLayout
    private lateinit var loseLayout: TextInputLayout

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_points, null)
        val builder = AlertDialog.Builder(context)

        builder.setView(view)
        setDialogView(view)
        // Both buttons get null listeners here. The real listeners are attached in the show
        // listener below, so a failed validation leaves the dialog open instead of the default
        // dismiss on click.
        builder.setCancelable(true)
                .setNeutralButton(context.getString(R.string.finish), null)
                .setPositiveButton(context.getString(R.string._continue), null)

        alertDialog = builder.create()

        // getButton returns the buttons only once the dialog is shown, so the listeners are set
        // here; Continue passes true and Finish passes false.
        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { onPositiveResponse(true) }
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { onPositiveResponse(false) }
        }

        // Keeps the soft keyboard up when the dialog opens, together with the focus that
        // setDialogView gives the win field.
        alertDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        alertDialog.show()
    }

    private fun setDialogView(view:View) {
        win = view.findViewById(R.id.pointsPer_win)
        draw = view.findViewById(R.id.pointsPer_draw)
        lose = view.findViewById(R.id.pointsPer_lose)

        winLayout = view.findViewById(R.id.layout_win)
        drawLayout = view.findViewById(R.id.layout_draw)
        loseLayout = view.findViewById(R.id.layout_lose)

        // The three entries are read by index, so pointsPer must hold at least three values; e.g.
        // [3, 1, 0] fills win 3, draw 1 and lose 0.
        val pointsValue = realmSettings.pointsPer

        win.text = pointsValue[0].toString()

        // set focus and keyboard to visible
        win.requestFocus()

        draw.text = pointsValue[1].toString()
        lose.text = pointsValue[2].toString()
    }

    /**
     * Errors from the last press are cleared first. Each field is then checked on its own: a
     * filled field is saved even when another is blank, and every blank field gets its error.
     */
    internal fun onPositiveResponse(isContinue: Boolean) {
        var isValidated = true
        winLayout.error = null
        drawLayout.error = null
        loseLayout.error = null

        // if the edit text is not blank
        if (win.text.toString().isNotBlank()) {
            // save win points to REALM
            val newWin = win.text.toString().toInt()
            if (newWin != realmSettings.pointsPer[0]) {
                Realm.getDefaultInstance().use { realm -> realm.executeTransaction { realmSettings.pointsPer[0] = win.text.toString().toInt() } }
            }
        } else {
            winLayout.error = context.getString(R.string.please_enter)
            isValidated = false
        }
        if (draw.text.toString().isNotBlank()) {
            // save draw points to REALM
            val newDraw = draw.text.toString().toInt()
            if (newDraw != realmSettings.pointsPer[1]) {
                Realm.getDefaultInstance().use { realm -> realm.executeTransaction { realmSettings.pointsPer[1] = draw.text.toString().toInt() } }
            }
        } else {
            drawLayout.error = context.getString(R.string.please_enter)
            isValidated = false
        }
        if (lose.text.toString().isNotBlank()) {
            // save lose points to REALM
            val newLose = lose.text.toString().toInt()
            if (newLose != realmSettings.pointsPer[2]) {
                Realm.getDefaultInstance().use { realm -> realm.executeTransaction { realmSettings.pointsPer[2] = lose.text.toString().toInt() } }
            }
        } else {
            loseLayout.error = context.getString(R.string.please_enter)
            isValidated = false
        }

        // The dialog closes only when all three fields were filled; otherwise it stays open
        // showing the errors.
        if (isValidated) {
            if (isContinue) {
                // continue pressed
                alertDialog.dismiss()
                // Continue hands the same settings, strings and position to ChooseDialog, with
                // true as its fifth argument.
                ChooseDialog(context, realmSettings, settingStrings, position, true, isInitial)
            } else {
                // finish pressed
                if (isInitial) {
                    // In the initial flow, Finish runs UpdateSport.fromWizard and shows the
                    // created notice before closing; otherwise it just closes.
                    UpdateSport(context, realmSettings).fromWizard()
                    NoticeDialog(context, "noticeCreated")
                }
                alertDialog.dismiss()
            }
        }
    }
}
