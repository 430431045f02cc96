/*
 * Keeps isChangeSettings in step with its switch by committing isChecked in a Realm write
 * transaction on every change, reached through the permissions click listener's adapter.
 */
package com.ralvotia.adapter

import android.widget.CompoundButton

import com.ralvotia.dbtables.RealmPermissions

internal class ChangeSettingsCheckListener constructor(private val listener:PermissionsClickListener , private val permissions:RealmPermissions):
    CompoundButton.OnCheckedChangeListener{
    override fun onCheckedChanged(buttonView:CompoundButton , isChecked:Boolean){
        listener.adapter.realm.executeTransaction{
            permissions.isChangeSettings=isChecked

        }
    }
}
