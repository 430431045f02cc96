package com.ralvotia.adapter

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText

import com.ralvotia.dbtables.RealmTournaments

internal class EditTournamentOnShowListener constructor(
    val adapter:ExpandableListAdapter,
    val alertDialog:AlertDialog,
    val promptsView:View,
    val realmTournament:RealmTournaments,
    val tournament:EditText,
    val organizer:EditText,
    val location:EditText
):DialogInterface.OnShowListener{

    override fun onShow(dialog:DialogInterface) {
        // The positive button exists only after show(); replacing its click listener stops the
        // automatic dismiss, leaving closing to EditTournamentSaveClickListener.
        val button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        button.setOnClickListener(EditTournamentSaveClickListener(this))
    }
}
