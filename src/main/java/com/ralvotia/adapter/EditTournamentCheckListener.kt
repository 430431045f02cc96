/*
 * Commits the edit-tournament switch into isEditTournament inside executeTransaction on the
 * adapter's Realm, so an exception thrown in the block cancels the write.
 */
package com.ralvotia.adapter

import android.widget.CompoundButton

import com.ralvotia.dbtables.RealmPermissions

internal class EditTournamentCheckListener constructor(private val listener:PermissionsClickListener , private val permissions:RealmPermissions):
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView:CompoundButton , isChecked:Boolean){
        listener.adapter.realm.executeTransaction{
            permissions.isEditTournament=isChecked
        }
    }
}
