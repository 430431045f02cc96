/*
 * Turns a tap on a user row into a second dialog with one Switch per permission flag of that
 * user's RealmPermissions row. Each switch gets a small check listener that receives this object
 * and reaches the Realm through adapter, committing every toggle at once. Because of that, the
 * Close button has nothing to save. The tournament layout carries four flags and the settings
 * layout five.
 */
package com.ralvotia.adapter

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Switch
import android.widget.TextView

import com.ralvotia.R
import com.ralvotia.dbtables.RealmPermissions

import io.realm.RealmResults

/**
 * Opens a dialog of switches for one permissions row picked from a list dialog; isTournament picks
 * tournament switches or settings switches.
 */
internal class PermissionsClickListener constructor(
    val adapter:ExpandableListAdapter ,
    private val clickedView:View ,
    private val results:RealmResults<RealmPermissions> ,
    private val userNames:Array<String> ,
    private val isTournament:Boolean
):DialogInterface.OnClickListener{
    /**
     * Each call builds a fresh dialog and fresh check listeners, so nothing carries over between
     * taps except what was already written to Realm.
     */
    override fun onClick(dialog:DialogInterface , which:Int){
        val inflater = LayoutInflater.from(adapter.context)
        // The builder takes the context of the clicked view's root, while the inflater and all
        // label strings use the adapter's context.
        val builder = AlertDialog.Builder(clickedView.rootView.context)
        // which is the tapped list position, so results and userNames must stay in the same order; !!
        // throws if that row is null.
        val permissions:RealmPermissions = results[which] !!

        // The title is the localized prefix, a space, then the name at the same position, so
        // userNames must be at least as long as results.
        builder.setTitle(adapter.context.getString(R.string.edit_permissions_for) +
                                 " " +
                                 userNames[which])
        // view is a val assigned once in either branch, so each branch must inflate its layout
        // before the shared builder code below uses it.
        val view:View
        if(isTournament){

            view = inflater.inflate(
                R.layout.dialog_permissions_tournament ,
                null
            )
            // Every flag follows the same steps: set the label, find the switch, show the stored
            // value, then attach the listener. Setting isChecked before the listener exists means
            // filling in the stored value does not fire a write.
            var textView = view.findViewById<TextView>(R.id.editTournament)
            textView.text=adapter.context.getString(R.string.can_edit_tournament)
            var switch=view.findViewById<Switch>(R.id.isEditTournament)
            switch.isChecked=permissions.isEditTournament
            switch.setOnCheckedChangeListener(
                EditTournamentCheckListener(this , permissions)
            )

            textView = view.findViewById(R.id.addSport)
            textView.text=adapter.context.getString(R.string.can_add_sport)
            switch=view.findViewById(R.id.isAddSport)
            switch.isChecked=permissions.isAddSport
             switch.setOnCheckedChangeListener(AddSportCheckListener(this , permissions))

            textView = view.findViewById(R.id.editAll)
            textView.text=adapter.context.getString(R.string.can_edit_all_sports)
            switch=view.findViewById(R.id.isEditAll)
            switch.isChecked=permissions.isEditAll
             switch.setOnCheckedChangeListener(EditAllCheckListener(this , permissions))

            textView = view.findViewById(R.id.addNews)
            textView.text=adapter.context.getString(R.string.can_add_news)
            switch=view.findViewById(R.id.isAddNews)
            switch.isChecked=permissions.isAddNews
                    switch.setOnCheckedChangeListener(AddNewsCheckListener(this , permissions))

        }else{

            // Settings branch: five flags, including the right to change permissions themselves,
            // each with its own listener class following the same write pattern.
            view = inflater.inflate(
                R.layout.dialog_permissions_settings ,
                null
            )

            var textView = view.findViewById<TextView>(R.id.insertResult)
            textView.text=adapter.context.getString(R.string.can_insert_game_results)
            var switch=view.findViewById<Switch>(R.id.isInsertResult)
            switch.isChecked=permissions.isInsertResult
             switch.setOnCheckedChangeListener(InsertResultCheckListener(this , permissions))

            textView = view.findViewById(R.id.modifyInSchedule)
            textView.text=adapter.context.getString(R.string.can_modify_the_time)
            switch=view.findViewById(R.id.isModifyInSchedule)
            switch.isChecked=permissions.isModifyInScheduleView
             switch.setOnCheckedChangeListener(ModifyInScheduleCheckListener(this , permissions ))

            textView = view.findViewById(R.id.changeSettings)
            textView.text=adapter.context.getString(R.string.can_change_settings)
            switch=view.findViewById(R.id.isChangeSettings)
            switch.isChecked=permissions.isChangeSettings
            switch.setOnCheckedChangeListener(ChangeSettingsCheckListener(this , permissions))

            textView = view.findViewById(R.id.changeTeams)
            textView.text=adapter.context.getString(R.string.can_change_teams)
            switch=view.findViewById(R.id.isChangeTeams)
            switch.isChecked=permissions.isChangeTeams
             switch.setOnCheckedChangeListener(ChangeTeamsCheckListener( this , permissions))

            textView = view.findViewById(R.id.changePermissions)
            textView.text=adapter.context.getString(R.string.can_change_permissions)
            switch=view.findViewById(R.id.isChangePermissions)
            switch.isChecked=permissions.isChangePermission
             switch.setOnCheckedChangeListener(ChangePermissionCheckListener(this , permissions))


        }

        builder.setView(view)
        // Close uses CloseClickListener, which does nothing, so pressing it only dismisses the
        // dialog. Because every toggle was already committed, closing or cancelling loses no
        // changes.
        builder.setCancelable(true)
                .setPositiveButton(R.string.close , CloseClickListener)
        val alert = builder.create()
        alert.show()
    }
}
