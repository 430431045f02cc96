package com.ralvotia.adapter

import android.content.DialogInterface

/**
 * Shared stateless instance; the permissions dialog's Close button uses it.
 */
object CloseClickListener:DialogInterface.OnClickListener {
    override fun onClick(dialog:DialogInterface , which:Int){
        // Nothing to do; the dialog dismisses itself
    }
}
