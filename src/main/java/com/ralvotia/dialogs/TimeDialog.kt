/*
 * Builds and immediately shows a dialog for editing the paired startDate and endDate lists of a
 * RealmSettings record, displayed by a TimeAdapter in a RecyclerView. The two lists are treated as
 * parallel, with index i of each forming one row. Swiping a row deletes that index from both
 * lists, and the add button appends a default pair. Every change is committed in its own Realm
 * transaction as it happens. Continue moves on to ChooseDialog, while Finish closes the dialog,
 * and in the initial flow it also saves through UpdateSport.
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
import com.ralvotia.adapter.recyclerViewAdapter.TimeAdapter
import com.ralvotia.charcodes.DefaultSettings
import com.ralvotia.cruds.UpdateSport
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.SettingStrings

import io.realm.Realm
import io.realm.RealmList

/**
 * All work happens in init, so constructing the object is what shows the dialog; there is no
 * separate show call.
 */
class TimeDialog(
  private val context: Context, internal val realmSettings: RealmSettings,
  private val settingStrings: RealmList<SettingStrings>, private val position: Int,
  private val isInitial: Boolean
) {

  internal lateinit var alertDialog: AlertDialog
  private var timeAdapter: TimeAdapter? = null

  // Must be initialized before init runs, since setDialogView attaches it.
  private val timeSimpleItemTouchCallback: ItemTouchHelper.SimpleCallback =
    object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT) {
      // Drag flags are 0 and this returns false, so rows cannot be reordered and only horizontal
      // swipes act.
      override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder
      ): Boolean {
        return false
      }

      override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val position = viewHolder.adapterPosition
        val startDate = realmSettings.startDate

        // Both deletions share one transaction, so the start and end lists shrink together and
        // their indexes stay paired.
        Realm.getDefaultInstance().use { realm ->
          realm.executeTransaction {
            startDate.deleteFromRealm(position)
            realmSettings.endDate.deleteFromRealm(position)
          }
        }
        // A full refresh also redraws the row that was swiped off screen.
        timeAdapter?.notifyDataSetChanged()
      }
    }

  init {
    val inflater = LayoutInflater.from(context)
    val view = inflater.inflate(R.layout.dialog_time, null)
    val builder = AlertDialog.Builder(context)
    builder.setView(view)

    setDialogView(view)

    builder.setCancelable(true)
      .setNeutralButton(context.getString(R.string.finish), null)
      .setPositiveButton(context.getString(R.string._continue), null)

    alertDialog = builder.create()
    // The buttons were given null listeners and are wired here after showing, so a click does not
    // auto-dismiss; onPositiveResponse decides when to dismiss.
    alertDialog.setOnShowListener {
      alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener { onPositiveResponse(true) }
      alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        .setOnClickListener { onPositiveResponse(false) }
    }

    alertDialog.show()
  }

  private fun setDialogView(view: View) {
    val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)

    val itemTouchHelper = ItemTouchHelper(timeSimpleItemTouchCallback)
    itemTouchHelper.attachToRecyclerView(recyclerView)

    // Seeding an empty list with a default gives the adapter at least one row to show.
    if (realmSettings.startDate.isEmpty()) {
      Realm.getDefaultInstance().use { realm ->
        realm.executeTransaction { realmSettings.startDate.add(DefaultSettings.defaultStartDate) }
      }
    }
    val startDate = this.realmSettings.startDate

    if (realmSettings.endDate.isEmpty()) {
      Realm.getDefaultInstance().use { realm ->
        realm.executeTransaction { realmSettings.endDate.add(DefaultSettings.defaultEndDate) }
      }
    }
    val endDate = this.realmSettings.endDate

    timeAdapter = TimeAdapter(startDate, endDate)
    val linearLayoutManager = LinearLayoutManager(context)
    recyclerView.layoutManager = linearLayoutManager
    recyclerView.adapter = timeAdapter

    val addTimeButton = view.findViewById<ImageButton>(R.id.addTime)

    addTimeButton.setOnClickListener {
      Realm.getDefaultInstance().use { realm ->
        realm.executeTransaction {
          realmSettings.startDate.add(DefaultSettings.defaultStartDate)
          realmSettings.endDate.add(DefaultSettings.defaultEndDate)
          timeAdapter?.notifyDataSetChanged()
        }

        // Scrolls to the appended pair; with three entries after adding, it scrolls to position 2.
        linearLayoutManager.scrollToPosition(realmSettings.startDate.size - 1)
      }
    }
  }

  private fun onPositiveResponse(isContinue: Boolean) {
    if (isContinue) {
      alertDialog.dismiss()
      ChooseDialog(context, realmSettings, settingStrings, position, true, isInitial)
    } else {
      // Outside the initial flow, Finish only dismisses, since each edit was already committed
      // when it was made.
      if (isInitial) {
        UpdateSport(context, realmSettings).fromWizard()
        NoticeDialog(context, "noticeCreated")
      }
      alertDialog.dismiss()
    }
  }
}
