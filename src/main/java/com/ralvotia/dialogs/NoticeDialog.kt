/*
 * Shows a one-button notice whose layout is chosen by whichNotice: "noticeMail" picks the mail
 * layout, and any other value, such as the "noticeCreated" passed by MultiSportDialog, picks the
 * created layout. The dialog is built and shown from the constructor.
 */
package com.ralvotia.dialogs

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View

import com.ralvotia.R

@SuppressLint("InflateParams")
class NoticeDialog(context: Context, whichNotice: String) {
    internal var alertDialog: AlertDialog? = null

    init {
        val dialogView: View =
            when (whichNotice) {
                "noticeMail" -> {
                    LayoutInflater.from(context).inflate(R.layout.dialog_notice_mail, null)
                }
                else -> {
                    LayoutInflater.from(context).inflate(R.layout.dialog_notice_created, null)
                }
            }
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setView(dialogView)

        dialogBuilder.setCancelable(true)
            .setPositiveButton(context.getString(R.string.ok), null)
        alertDialog = dialogBuilder.create()
        // The OK listener is attached on show, replacing the builder's null listener, so a click
        // cancels the dialog.
        alertDialog!!.setOnShowListener { dialog ->
            val button = (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                alertDialog!!.cancel()
            }
        }
        alertDialog!!.show()
    }
}
