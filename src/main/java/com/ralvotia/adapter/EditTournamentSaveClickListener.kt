/*
 * Saves edits from the tournament edit dialog. If any field is empty it shows a toast and leaves
 * the dialog open. Otherwise one Realm transaction writes the name, organizer, location and a new
 * timestamp to the tournament and mirrors them into the matching Common row. The dialog closes at
 * the end of that transaction.
 */
package com.ralvotia.adapter

import android.view.View
import android.widget.Toast
import com.ralvotia.MainActivity
import com.ralvotia.R
import com.ralvotia.dbtables.Common
import java.util.Calendar

internal class EditTournamentSaveClickListener(
        private val owner: EditTournamentOnShowListener
) : View.OnClickListener {

    override fun onClick(v: View) {
        // On empty input nothing is written, and the dialog stays open for correction.
        if (MainActivity.checkIfEntryIsEmpty(owner.promptsView)) {
            Toast.makeText(
                    owner.adapter.context,
                    R.string.all_fields_filled_out,
                    Toast.LENGTH_SHORT
            ).show()
        } else {
            owner.adapter.realm.executeTransaction { r ->
                owner.realmTournament.timestamp = Calendar.getInstance().timeInMillis
                owner.realmTournament.tournamentString = owner.tournament.text.toString()
                owner.realmTournament.organizer = owner.organizer.text.toString()
                owner.realmTournament.location = owner.location.text.toString()
                val commonRealmResult = r.where(Common::class.java)
                        .equalTo("tournamentId", owner.realmTournament.tournamentId).findFirst()
                // With no Common row for this tournament, only the tournament itself is updated.
                if (commonRealmResult != null) {
                    commonRealmResult.tournamentString = owner.tournament.text.toString()
                    commonRealmResult.organizer = owner.organizer.text.toString()
                    commonRealmResult.location = owner.location.text.toString()
                }
                // Dismissed from inside the transaction block, after all fields are set.
                owner.alertDialog.dismiss()
            }
        }
    }
}
