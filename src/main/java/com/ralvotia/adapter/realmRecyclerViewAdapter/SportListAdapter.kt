/*
 * Shows a live list of multi-sport settings, one row per entry with the sport name and two
 * checkboxes for first and second round, and writes checkbox changes straight back to Realm.
 * Tapping a row opens a dialog with the sport and field names and a nested list of game points.
 * Tapping either name opens a second dialog with a text box, whose OK button saves the new value
 * in a Realm transaction and refreshes the list. The shared sport and field views are reassigned
 * each time a row dialog opens, so setValues must run only after that.
 */
package com.ralvotia.adapter.realmRecyclerViewAdapter

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvotia.R
import com.ralvotia.dbtables.MultiSportSettings
import com.ralvotia.viewHolder.BaseViewHolder
import io.realm.Realm
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults
import kotlin.io.use

/**
 * Display the configuration for a multi-sport tournament.
 */
class SportListAdapter(multiSportSettings: RealmResults<MultiSportSettings>) : RealmRecyclerViewAdapter<MultiSportSettings, SportListAdapter.SportListViewHolder>(multiSportSettings, true) {
    /**
     * Set in onCreateViewHolder from the parent, so the click handlers and setValues can build
     * dialogs with it later.
     */
    lateinit var context: Context

    /**
     * Point into the most recently opened row dialog; setValues reads and updates these, not the
     * row views.
     */
    lateinit var sport: TextView
    lateinit var field: TextView

    private lateinit var rowView: View

    /**
     * Kept so getItemCount and the row click handler can index the same results the base adapter
     * displays.
     */
    val multiSportSettings = multiSportSettings

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SportListViewHolder {
        context = parent.context
        rowView = LayoutInflater.from(context).inflate(R.layout.partial_text_two_switches, parent, false)
        return SportListViewHolder(rowView)
    }

    override fun onBindViewHolder(holder: SportListViewHolder, position: Int) {
        // Reads the item at the holder's current position, which can differ from the bound
        // position after live Realm updates.
        holder.multiSportSettings = getItem(holder.adapterPosition)
        holder.multiSportSettings?.let { holder.sport.text = it.sportName }

        holder.itemView.setOnClickListener {
            val alertView = LayoutInflater.from(context).inflate(R.layout.dialog_multisport, null)
            val dialogBuilder = AlertDialog.Builder(context)
            dialogBuilder.setView(alertView)

            sport = alertView.findViewById<TextView>(R.id.dbn_sport)
            field = alertView.findViewById<TextView>(R.id.dbn_field)
            val settingList = alertView.findViewById<RecyclerView>(R.id.dbn_list)

            // Looked up again at click time, so the dialog shows the item now at that row, not the
            // one first bound.
            val msSettings = multiSportSettings[holder.adapterPosition]
            sport.text = msSettings!!.sportName
            field.text = msSettings.fieldName

            val adapter = MultiSportAdapter(msSettings.gamePoints)
            settingList.layoutManager = LinearLayoutManager(context)
            settingList.adapter = adapter

            sport.setOnClickListener {
                setValues(msSettings, "sport")
            }

            field.setOnClickListener {
                setValues(msSettings, "field")
            }

            dialogBuilder.setCancelable(true)
                    .setPositiveButton(R.string.close) { dialog, which ->

                    }

            val alertDialog = dialogBuilder.create()
            alertDialog.setOnShowListener {
                // Clearing these flags lets the dialog window take focus and keyboard input; the
                // soft input mode keeps the keyboard up and resizes the window around it.
                alertDialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
                alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            }

            alertDialog.show()
        }

        // Listeners are removed first so that restoring the stored checked state on a recycled
        // holder does not call saveChange and start a write.
        holder.isFirstRound.setOnCheckedChangeListener(null)
        holder.isSecondRound.setOnCheckedChangeListener(null)

        holder.isFirstRound.isChecked = holder.multiSportSettings!!.isFirstRound
        holder.isSecondRound.isChecked = holder.multiSportSettings!!.isSecondRound

        holder.isFirstRound.setOnCheckedChangeListener { buttonView, isChecked ->
            saveChange(holder, isChecked, true)
        }

        holder.isSecondRound.setOnCheckedChangeListener { buttonView, isChecked ->
            saveChange(holder, isChecked, false)
        }
    }

    /**
     * The flag picks the field: unchecking the second-round box calls saveChange(holder, false,
     * false), which sets isSecondRound to false on the holder's current item.
     */
    private fun saveChange(holder: SportListViewHolder, isChecked: Boolean, isFirstRound: Boolean) {
        // use closes this Realm instance once the transaction finishes.
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                if (isFirstRound) {
                    holder.multiSportSettings!!.isFirstRound = isChecked
                } else {
                    holder.multiSportSettings!!.isSecondRound = isChecked
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return multiSportSettings.size
    }

    /**
     * whichValue must be "sport" or "field"; any other string leaves the box empty, and OK only
     * refreshes the list.
     */
    fun setValues(msSettings: MultiSportSettings, whichValue: String) {
        val dialogBuilder = AlertDialog.Builder(context)
        val input = EditText(context)
        dialogBuilder.setView(input)

        if (whichValue == "sport") {
            input.setText(sport.text)
        } else if (whichValue == "field") {
            input.setText(field.text)
        }

        input.requestFocus()

        dialogBuilder.setCancelable(true)
                .setPositiveButton(R.string.ok) { dialog, which ->
                    Realm.getDefaultInstance().use { realm ->
                        realm.executeTransaction {
                            if (whichValue == "sport") {
                                msSettings.sportName = input.text.toString()
                                sport.text = input.text
                            } else if (whichValue == "field") {
                                msSettings.fieldName = input.text.toString()
                                field.text = input.text
                            }

                            // Rebinds every row so an edited sport name shows in the list as well
                            // as in the open dialog.
                            notifyDataSetChanged()
                        }
                    }
                }
        val alertDialog = dialogBuilder.create()
        // The window already exists after create, so the keyboard mode can be set before show.
        alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        alertDialog.show()
    }

    inner class SportListViewHolder(view: View) : BaseViewHolder(view) {
        /**
         * Null until onBindViewHolder assigns it; the checkbox and save code assert it is set.
         */
        var multiSportSettings: MultiSportSettings? = null

        val sport: TextView = view.findViewById(R.id.sportText)

        val isFirstRound: CheckBox = view.findViewById(R.id.first_round)
        val isSecondRound: CheckBox = view.findViewById(R.id.second_round)
    }
}
