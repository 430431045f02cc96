/*
 * Shared dialog button handler whose press runs no code of its own.
 */
package com.ralvotia.adapter

import android.content.DialogInterface

object  NoOpClickListener:DialogInterface.OnClickListener {

    override fun onClick(dialog:DialogInterface , which:Int){
        // NoOp
    }
}
