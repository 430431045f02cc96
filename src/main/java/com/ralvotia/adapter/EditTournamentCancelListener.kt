/*
 * Closes the dialog it is attached to, whichever button was pressed.
 */
package com.ralvotia.adapter

import android.content.DialogInterface

internal object EditTournamentCancelListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
