/*
 * Shared dialog button handler that cancels the dialog it belongs to.
 */
package com.ralvotia.adapter

import android.content.DialogInterface

object CancelClickListener:DialogInterface.OnClickListener {

    override fun onClick(dialog:DialogInterface , which:Int){
        dialog.cancel()
    }
}
