/*
 * Shows a dialog for editing the list of court names stored in a RealmSettings object, where each
 * change is written straight to Realm inside a transaction. The constructor inflates the layout,
 * wires a swipe-to-delete helper and an add button to a CourtsAdapter over realmSettings.courts,
 * then builds and shows the dialog at once. The two buttons get their click handlers only after
 * the dialog is shown, so neither closes the dialog by itself. Continue opens a ChooseDialog, and
 * Finish ends the flow.
 */
package com.ralvotia.dialogs

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvotia.R
import com.ralvotia.adapter.recyclerViewAdapter.CourtsAdapter
import com.ralvotia.cruds.UpdateSport
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.SettingStrings
import io.realm.Realm
import io.realm.RealmList

class CourtsDialog(val context: Context, val realmSettings: RealmSettings, settingStrings: RealmList<SettingStrings>, position: Int, isInitial: Boolean) {
    private val settingStrings: RealmList<SettingStrings> = settingStrings
    private val position = position
    private val isInitial = isInitial
    /**
     * Stays null until setDialogView runs during init; the swipe and add handlers use it to redraw
     * the list.
     */
    var courtsAdapter: CourtsAdapter? = null
    lateinit var linearLayoutManager: LinearLayoutManager
    // Swiping a court left or right removes it from the settings.
    private val courtsSimpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            return false
        }
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // Read before the transaction so the row removed is the one under the swiped view.
            val position = viewHolder.adapterPosition
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction { realmSettings.courts.deleteFromRealm(position) }
                courtsAdapter?.notifyDataSetChanged()
            }
        }
    }

    lateinit var alertDialog: AlertDialog
    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_courts, null)
        val builder = AlertDialog.Builder(context)
        builder.setView(view)
        // Runs before create() so the list and its handlers are ready before the dialog first
        // appears.
        setDialogView(view)
        alertDialog = builder
                .setCancelable(true)
                .setNeutralButton(context.getString(R.string.finish), null
                )
                .setPositiveButton(context.getString(R.string._continue), null
                ).create()
        // getButton returns buttons only once the dialog is shown; replacing the null listeners
        // here keeps a tap from closing the dialog automatically.
        alertDialog.setOnShowListener {
            alertDialog
                    .getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener { onPositiveResponse(true) }
            alertDialog
                    .getButton(AlertDialog.BUTTON_NEUTRAL)
                    .setOnClickListener { onPositiveResponse(false) }
        }
        alertDialog.show()
    }

    private fun setDialogView(view: View) {
        val courtsRecyclerView: RecyclerView = view.findViewById(R.id.recyclerView)

        val courtSimpleItemTouchHelper = ItemTouchHelper(courtsSimpleItemTouchCallback)
        courtSimpleItemTouchHelper.attachToRecyclerView(courtsRecyclerView)
        //Only initialize court if none exist.
        if(realmSettings.courts.isEmpty()) {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction {
                    // Seeds a single court named with the "court" string plus " 1".
                    realmSettings.courts = RealmList(context.getString(R.string.court) + " 1")
                }
            }
        }
        courtsAdapter = CourtsAdapter(realmSettings.courts)
        linearLayoutManager = LinearLayoutManager(context)
        courtsRecyclerView.layoutManager = linearLayoutManager
        courtsRecyclerView.adapter = courtsAdapter

        val addTime = view.findViewById<ImageButton>(R.id.addTime)
        addTime.setOnClickListener {
            Realm.getDefaultInstance().use { realm -> realm.executeTransaction {
                // Numbers the new court as one past the current count, so with two courts the new
                // entry ends in " 3".
                realmSettings.courts.add(context.getString(R.string.court) + " " +
                        (realmSettings.courts.size + 1))
                courtsAdapter?.notifyDataSetChanged()
            } }
            // Runs after the transaction commits, so the size includes the new court and the list
            // scrolls to it.
            linearLayoutManager.scrollToPosition(
                realmSettings.courts.size - 1)
        }
    }

    fun onPositiveResponse(isContinue: Boolean) {
        if(isContinue) {
            alertDialog.dismiss()
            // Passes true as the fourth argument and forwards isInitial so the next dialog knows
            // whether the setup wizard is running.
            ChooseDialog(context, realmSettings, settingStrings, position, true, isInitial)
        }
        else {
            // Only the first-time setup flow saves the sport and shows the "noticeCreated" notice;
            // otherwise Finish just closes the dialog.
            if (isInitial) {
                UpdateSport(context, realmSettings).fromWizard()
                NoticeDialog(context, "noticeCreated")
            }
        alertDialog.dismiss()
        }
    }

}
