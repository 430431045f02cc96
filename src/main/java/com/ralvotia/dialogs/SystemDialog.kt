/*
 * Lets the user pick a tournament system from a list and starts the settings flow for it.
 * Constructing the class loads the systems through Tournaments and shows them as list items. A tap
 * stores the choice and its defaults in Realm, then opens ChooseDialog at sequence 1 with a fresh
 * settings list.
 */
package com.ralvotia.dialogs

import android.app.AlertDialog
import android.content.Context
import com.ralvotia.R
import com.ralvotia.calcs.Tournaments
import com.ralvotia.charcodes.DefaultSettings
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.SettingStrings
import com.ralvotia.dbtables.TournamentSystem
import io.realm.Realm
import io.realm.RealmList

class SystemDialog(internal val context: Context, internal val realmSettings: RealmSettings,
                   internal val isInitial: Boolean) {

    internal val tournamentSystems: List<TournamentSystem>
    val tournamentString: String
    val array: Array<String?>

    init {
        tournamentSystems = Tournaments().getArrayList(context)
        tournamentString = Tournaments().getTournamentString(context, realmSettings)
        array = Tournaments().getTournamentArray(tournamentSystems)

        val builder = AlertDialog.Builder(context)

        builder.setTitle(context.getString(R.string.choose_sport))

        // In the initial flow the dialog can't be dismissed with back or an outside tap, so a
        // system must be chosen.
        if (isInitial) {
            builder.setCancelable(false)
        }

        // which indexes tournamentSystems directly, so the labels in array must follow the list's
        // order.
        builder.setItems(array) { _, which ->
            Realm.getDefaultInstance().use { realm -> realm?.executeTransaction {
                // The nickname and the defaults load in the same transaction, so both are written
                // together.
                realmSettings.tournament = tournamentSystems[which].systemNickName
                // load defaults for Realm
                DefaultSettings(realmSettings, context, false)
            } }

            val list: RealmList<SettingStrings> = RealmList()
            // The settings list is built for the tournament just stored, so this call must come
            // after the transaction.
            val settingsList = Tournaments.setSettingsList(context, list, realmSettings.tournament)
            val sequence = 1
            ChooseDialog(context, realmSettings, settingsList, sequence, false, isInitial)
        }

        builder.create().show()
    }


}
