/*
 * Builds and immediately shows a dialog that saves one sport's settings record as a spreadsheet
 * and can mail it to a typed address, the signed-in user's address, or both. The constructor
 * inflates the layout and replaces the OK handler once the dialog is shown, so failed validation
 * leaves it open. onPositiveResponse checks permission first, then entries; checkEntries fills
 * mailAddress, which the background thread later reads. The spreadsheet and mail work runs on a
 * new thread with its own Realm instance, while the dialog is dismissed and a notice opened right
 * away.
 */
package com.ralvotia.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.util.Patterns
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.google.firebase.auth.FirebaseAuth
import com.ralvotia.R
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.helpers.SaveExcelSheet
import com.ralvotia.helpers.SendMail
import com.ralvotia.viewHolder.ExportViewHolder
import io.realm.Realm

class ExportDialog(private val context: Context, private val activity: FragmentActivity, private val hasWritePermission: Boolean,
                   private val sportId: String?) {

    private val holder: ExportViewHolder
    /**
     * Set only by checkEntries; holds one address, or two joined by a comma when both recipients
     * are chosen.
     */
    private var mailAddress: String = ""

    internal val alertDialog: AlertDialog

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_export, null)
        holder = ExportViewHolder(view)

        val builder = AlertDialog.Builder(context)
        builder.setView(view)
        // The positive button gets a null listener here and a real one in the show listener, so
        // clicking OK does not close the dialog on its own.
        builder.setCancelable(true)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel) { di, _ ->
            di.cancel()
        }
        alertDialog = builder.create()

        alertDialog.setOnShowListener {
            val okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            okButton.setOnClickListener {
                onPositiveResponse()
            }
        }
        alertDialog.show()
    }

    // Checks if write permission is allowed in phone settings
    private fun checkPermission(): Boolean {
        // Passes when the caller's flag says write access is granted or the runtime check grants
        // it; otherwise the error appears on the mail input field.
        return if (!hasWritePermission && ContextCompat.checkSelfPermission(
                        context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            holder.textInputMail.error = context.getString(R.string.missing_permission)
            false
        } else {
            true
        }
    }

    // Checks for entries in alert dialog
    private fun checkEntries(): Boolean {
        // Returns true only when at least one valid recipient was collected into mailAddress; it
        // can also change the check boxes as a side effect.
        var sendToOther = false
        val sendToOwn = holder.isSendToOwn.isChecked

        if (holder.isSendToOther.isChecked) {
            val typedAddress = holder.editTextMailAddress.text.toString()

            if (typedAddress.isBlank()) {
                holder.textInputMail.error = context.getString(R.string.entry_cannot_be_empty)
                return false
            } else if (!Patterns.EMAIL_ADDRESS.matcher(typedAddress).matches()) {
                holder.textInputMail.error = context.getString(R.string.mail_address_invalid)
                return false
            }

            sendToOther = true
            mailAddress = typedAddress
        }

        if (sendToOwn) {
            val user = FirebaseAuth.getInstance().currentUser
            if (!user?.email.isNullOrBlank()) {

                mailAddress = if (sendToOther) {
                    "$mailAddress,${user?.email}"
                } else {
                    user?.email.toString()
                }
                return true

            } else {
                holder.isSendToOwn.isChecked = false

                // With no address of either kind, it switches the user to the typed-address option
                // and reports the error.
                if (!sendToOther) {
                    holder.isSendToOther.isChecked = true
                    holder.textInputMail.error = context.getString(R.string.no_mail_registered)
                    return false
                }
            }
        }

        // False when neither box is ticked, which makes onPositiveResponse try its save-only
        // branch.
        return sendToOther
    }

    // Performs final tasks if everything is okay, makes excel sheet and sends it via mail
    internal fun onPositiveResponse() {
        val isSortByTime = holder.isSortByTime.isChecked

        if (checkPermission() && checkEntries()) {
            // Realm instances belong to one thread, so the worker opens its own, and use closes it
            // when the block ends.
            Thread {
                Realm.getDefaultInstance().use { realmInstance ->
                    val realmSportsData = realmInstance.where(RealmSettings::class.java)
                            .equalTo("sportId", sportId).findFirst()?: throw NullPointerException()

                    // Both calls run while the instance is open, because the managed record they
                    // receive is only readable until then.
                    SaveExcelSheet(context, realmSportsData, isSortByTime)
                    SendMail(activity, context, mailAddress, realmSportsData)
                }
            }.start()

            alertDialog.dismiss()
            NoticeDialog(context,"noticeMail")

        } else if (checkPermission() && !holder.isSendToOwn.isChecked && !holder.isSendToOther.isChecked) {
            // Reached when permission holds and no recipient is chosen, so only the spreadsheet is
            // written; if a box is ticked but its entry failed, neither branch runs and the dialog
            // stays open with the error shown.
            Thread {
                Realm.getDefaultInstance().use { realmInstance ->
                    val realmSportsData = realmInstance.where(RealmSettings::class.java)
                            .equalTo("sportId", sportId).findFirst()?: throw NullPointerException()

                    SaveExcelSheet(context, realmSportsData, isSortByTime)
                }
            }.start()

            alertDialog.dismiss()
            NoticeDialog(context,"noticeMail")
        }
    }
}
