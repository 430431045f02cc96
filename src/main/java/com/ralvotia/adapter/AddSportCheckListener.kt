/*
 * Writes the add-sport switch state into isAddSport of the shared permissions row, using one Realm
 * transaction per check change, committed at once.
 */
package com.ralvotia.adapter

import android.widget.CompoundButton

import com.ralvotia.dbtables.RealmPermissions

internal class AddSportCheckListener constructor(private val listener:PermissionsClickListener , private val permissions:RealmPermissions):
    CompoundButton.OnCheckedChangeListener{
    override fun onCheckedChanged(buttonView:CompoundButton , isChecked:Boolean){
        listener.adapter.realm.executeTransaction{
            permissions.isAddSport=isChecked

        }
    }
}
