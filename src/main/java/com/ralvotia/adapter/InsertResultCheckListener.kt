/*
 * Stores the insert-results switch: every change to the check state sets isInsertResult to
 * isChecked inside a write transaction on the adapter's Realm.
 */
package com.ralvotia.adapter

import android.widget.CompoundButton

import com.ralvotia.dbtables.RealmPermissions

internal class InsertResultCheckListener constructor(private val listener:PermissionsClickListener , private val permissions:RealmPermissions):
    CompoundButton.OnCheckedChangeListener{
    override fun onCheckedChanged(buttonView:CompoundButton , isChecked:Boolean){
        listener.adapter.realm.executeTransaction{
            permissions.isInsertResult=isChecked

        }
    }
}
