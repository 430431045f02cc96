/*
 * Sends the exported file as a mail attachment and reports the result with a toast. All of this
 * happens in the constructor. The file path and name come from the settings through
 * SaveAtLocation.
 */
package com.ralvotia.helpers

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.ralvotia.R
import com.ralvotia.dbtables.RealmSettings

class SendMail(activity: Activity, context: Context, mailAddress: String, realmSettings: RealmSettings) {

    init {
        val saveAtLocation = SaveAtLocation(realmSettings)
        val fileLocation = saveAtLocation.fileLocation.toString()
        val fileName = saveAtLocation.fileName

        try {
            val sender = GMailSender()
            sender.addAttachment(fileLocation, fileName)
            val subject = context.getString(R.string.excel_export)
            val body = context.getString(R.string.mail_body)
            sender.sendMail(subject, body, mailAddress)
            // Toasts are posted with runOnUiThread, so they appear on the UI thread even if this
            // constructor runs on a worker thread.
            activity.runOnUiThread { Toast.makeText(context, R.string.the_mail_was_sent , Toast.LENGTH_LONG).show() }
        } catch (e: Exception) {
            // Any exception while attaching or sending ends here, so the caller never sees it.
            e.printStackTrace()
            activity.runOnUiThread { Toast.makeText(context, R.string.mail_could_not_be_sent, Toast.LENGTH_LONG).show() }
        }

    }
}
