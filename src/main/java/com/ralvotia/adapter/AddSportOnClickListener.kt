/*
 * Adds a new sport entry under a tournament group when the add-sport dialog is confirmed. In one
 * Realm transaction it builds a RealmSettings object from the typed name, links it to the group's
 * tournament and copies each tournament permission holder into the new settings. Afterwards it
 * refreshes the list. It then looks up the tournament's Common row asynchronously and, once that
 * row loads, pushes its active timestamp to twelve hours ahead.
 */
package com.ralvotia.adapter

import android.content.DialogInterface
import android.widget.EditText
import com.ralvotia.NewManagerFragment
import com.ralvotia.charcodes.DefaultSettings
import com.ralvotia.dbtables.Common
import com.ralvotia.dbtables.RealmPermissions
import com.ralvotia.dbtables.RealmSettings
import io.realm.Realm
import io.realm.RealmList
import io.realm.SyncUser
import io.realm.kotlin.isLoaded
import java.util.Calendar
import java.util.Objects
import java.util.UUID

internal class AddSportOnClickListener(
        private val adapter: ExpandableListAdapter,
        private val userInput: EditText,
        private val groupPosition: Int
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // 43200000 ms is 12 × 60 × 60 × 1000, so this is twelve hours after the click.
        val timeInTwelve = Calendar.getInstance().timeInMillis + 43200000
        adapter.realm.executeTransaction {
            val mSettings = RealmSettings()
            mSettings.tournament = "withEli"
            DefaultSettings(mSettings, adapter.context, true)
            mSettings.sportId = UUID.randomUUID().toString()
            mSettings.timestamp = Calendar.getInstance().timeInMillis
            mSettings.sport = userInput.text.toString()
            // Both header and realmTournaments must be non-null and hold an entry at
            // groupPosition, or the `!!` throws inside the transaction.
            mSettings.tournamentId = adapter.header!![groupPosition].stringId
            mSettings.permissionsRealmList = RealmList()
            mSettings.activeTimeStamp = timeInTwelve
            val realmTournament = adapter.realmTournaments!![groupPosition]

            for (realmPermissions in realmTournament!!.realmPermissions) {
                val currentPermission = RealmPermissions()
                currentPermission.permissionsId = UUID.randomUUID().toString()
                currentPermission.userId = realmPermissions.userId
                currentPermission.userName = realmPermissions.userName
                // requireNonNull throws if a permission row has no userId, which aborts the whole
                // transaction.
                val isOwner = (Objects.requireNonNull(realmPermissions.userId) == adapter.realmTournaments[groupPosition]!!.ownerId)

                // The current sync user and the tournament owner get every right turned on.
                // Everyone else keeps the defaults of a fresh RealmPermissions.
                if (realmPermissions.userId == SyncUser.current().identity || isOwner) {
                    currentPermission.isInsertResult = true
                    currentPermission.isModifyInScheduleView = true
                    currentPermission.isChangeSettings = true
                    currentPermission.isChangeTeams = true
                    currentPermission.isChangePermission = true
                }
                mSettings.permissionsRealmList.add(currentPermission)
            }
            NewManagerFragment().addRealmSettings(groupPosition, mSettings)
        }
        adapter.notifyDataSetChanged()
        Realm.getDefaultInstance().use { realm ->
            val commonTTime = realm.where(Common::class.java)
                    .equalTo("tournamentId", adapter.header!![groupPosition].stringId)
                    .findFirstAsync()
            // Armed here and cleared in the listener, so the timestamp update runs on the first
            // loaded callback only, not on later change notifications.
            adapter.triggerListener = true
            // The callback fires when the async query finishes and again on any later change.
            // isLoaded guards against acting on an unfinished result.
            commonTTime.addChangeListener { common: Common ->
                if (common.isLoaded && adapter.triggerListener) {
                    adapter.triggerListener = false
                    realm.executeTransaction {
                        // Only move the active timestamp forward, never back
                        if (commonTTime.activeTimeStamp < timeInTwelve) {
                            commonTTime.activeTimeStamp = timeInTwelve
                        }
                    }
                }
            }
        }
    }
}
