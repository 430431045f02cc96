/*
 * Saves the add-news switch: each toggle runs a write transaction on the adapter's Realm, as Realm
 * requires for managed rows, storing isChecked in isAddNews.
 */
package com.ralvotia.adapter

import android.widget.CompoundButton

import com.ralvotia.dbtables.RealmPermissions

internal class AddNewsCheckListener constructor( private val listener:PermissionsClickListener,private val permissions:RealmPermissions):
    CompoundButton.OnCheckedChangeListener{
    override fun onCheckedChanged(buttonView:CompoundButton , isChecked:Boolean){
        listener.adapter.realm.executeTransaction{
            permissions.isAddNews=isChecked

        }
    }
}
