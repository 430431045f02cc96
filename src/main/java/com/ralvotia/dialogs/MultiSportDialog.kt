/*
 * Shows a dialog listing the sports in realmSettings.multiSportSettings, sorted by name, where a
 * row can be swiped away or a default sport added, each change written inside a Realm transaction.
 * The constructor builds and shows the dialog at once, and setDialogView wires the list, swipe
 * helper and add button before the dialog is created. The adapter and the swipe callback both work
 * on the same name-sorted view, so row positions match. Continue opens ChooseDialog; Finish, on
 * the initial run, saves through UpdateSport and shows NoticeDialog.
 */
package com.ralvotia.dialogs

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralvotia.R
import com.ralvotia.adapter.realmRecyclerViewAdapter.SportListAdapter
import com.ralvotia.charcodes.DefaultSettings
import com.ralvotia.cruds.UpdateSport
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.SettingStrings

import io.realm.Realm
import io.realm.RealmList
import io.realm.Sort

@SuppressLint("InflateParams")
class MultiSportDialog(internal val context: Context, val realmSettings: RealmSettings,
                       private val settingStrings: RealmList<SettingStrings>, private val position: Int,
                       private val isInitial : Boolean) {
    /**
     * Set in setDialogView during init; the swipe callback and the add button use it to redraw the
     * rows.
     */
    internal var sportListAdapter: SportListAdapter? = null
    internal var alertDialog: AlertDialog? = null

    // Swiping a row left or right deletes that sport
    private val multiSportSimpleItemTouchCallback: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT) {

        // Returning false turns off drag reordering, matching the drag flags of 0 passed above.
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // This is the row's place in the adapter, which shows the name-sorted view, so the
            // same sort is rebuilt below to find the matching object; with sports stored as B, A,
            // swiping row 0 deletes A.
            val position = viewHolder.adapterPosition

            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction {
                    realmSettings.multiSportSettings.sort("sportName", Sort.ASCENDING).deleteFromRealm(position)
                }
            }

            // The sorted view has changed, so every row is redrawn.
            sportListAdapter!!.notifyDataSetChanged()
        }
    }

    init {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.recyclerview_add_two_radios, null)
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setView(dialogView)

        // Runs before create and show, so the list, the swipe helper and the add button are ready
        // when the dialog appears.
        setDialogView(dialogView)

        // Null listeners here, replaced in the show listener, stop AlertDialog from closing on a
        // click; onPositiveResponse decides when to dismiss.
        dialogBuilder.setCancelable(true)
                .setNeutralButton(context.getString(R.string.finish), null)
                .setPositiveButton(context.getString(R.string._continue), null)
        alertDialog = dialogBuilder.create()
        alertDialog!!.setOnShowListener { dialog ->
            val positiveButton = (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setOnClickListener { onPositiveResponse(true) }


            val neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            neutralButton.setOnClickListener { onPositiveResponse(false) }
        }
        alertDialog!!.show()

    }

    private fun setDialogView(view: View) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)


        ItemTouchHelper(multiSportSimpleItemTouchCallback).attachToRecyclerView(recyclerView)



        //set adapter
        val results = realmSettings.multiSportSettings.sort("sportName", Sort.ASCENDING)
        // The sorted results follow later adds and deletes to the RealmList, so the adapter and
        // the scroll lookup below see the new rows.
        sportListAdapter = SportListAdapter(results)

        val mLayoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = mLayoutManager
        recyclerView.adapter = sportListAdapter

        //set listener for addButton

        val add = view.findViewById<ImageButton>(R.id.addTime)
        add.setOnClickListener {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction {
                    // The new default sport is appended to the end of the unsorted list inside the
                    // write transaction.
                    realmSettings.multiSportSettings.add(DefaultSettings.setUpMultiSportOne(context))
                    sportListAdapter?.notifyDataSetChanged()
                }
            }

            // The new sport is the list's last; the rows show it at its place in name order.
            mLayoutManager.scrollToPosition(results.indexOf(realmSettings.multiSportSettings.last()))
        }
    }


    /**
     * true comes from Continue and false from Finish.
     */
    fun onPositiveResponse(isContinue : Boolean) {
        if (isContinue) {
            this.alertDialog!!.dismiss()
            // Hands on the same settings, strings, position and isInitial flag to the next dialog.
            ChooseDialog(context, realmSettings, settingStrings, position, true,isInitial)
        } else {
            // Only the initial run saves through fromWizard and shows the created notice;
            // otherwise Finish just closes.
            if(isInitial){
                UpdateSport(context,realmSettings).fromWizard()
                NoticeDialog(context,"noticeCreated")
            }
            this.alertDialog!!.dismiss()
        }
    }
}
