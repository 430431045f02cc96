/*
 * Shows the games of one tab of a Realm schedule as rows with team names, per-set scores, date,
 * field and referee, and lets admins or permitted users edit these values through dialogs. The
 * permission flags come from the settings' permission list, and a change listener registered in
 * init keeps them current. A listener on the table list rebinds every row, and both listeners are
 * removed on detach. A date edit opens a date picker and then a time picker, which share the
 * calendar and currentPosition fields. A result edit writes the set scores in a transaction, then
 * a background thread updates either the table or the finals.
 */
package com.ralvotia.adapter.realmRecyclerViewAdapter

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.ralvotia.R
import com.ralvotia.calcs.CreateUpdateFinals
import com.ralvotia.calcs.tableCalc.UpdateTable
import com.ralvotia.charcodes.CheckIfEliRound
import com.ralvotia.charcodes.DateString
import com.ralvotia.charcodes.TeamString
import com.ralvotia.dbtables.RealmSchedule
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.RealmTable
import com.ralvotia.tournament.ChooseCalcPoints
import com.ralvotia.tournament.GetRealmSchedules
import com.ralvotia.tournament.SchedulesForTableUpdate
import com.ralvotia.tournament.UpdateTableTab
import com.ralvotia.tournament.WhichUpdate
import com.ralvotia.viewHolder.ScheduleViewHolder

import io.realm.OrderedRealmCollection
import io.realm.Realm
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults
import io.realm.Sort
import io.realm.SyncUser

import java.util.Calendar

/**
 * A [RecyclerView.Adapter] that can display a [RealmSchedule].
 */
class ScheduleAdapter(realmSchedules: RealmResults<RealmSchedule>, private val realmSettings: RealmSettings, private val tab: Int, private val whichRound: String): RealmRecyclerViewAdapter<RealmSchedule, ScheduleViewHolder>(realmSchedules, true), DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Recomputed on every bind from the settings, tab and round, and read by the TeamString calls
     * and by the result click handlers.
     */
    private var isEliRound: Boolean = false
    var context: Context? = null
    /**
     * Shared by setDate, onDateSet and onTimeSet: it starts from the game's stored time, gets the
     * picked date, then the picked time, so the saved timestamp combines both.
     */
    private val calendar = Calendar.getInstance()
    /**
     * Picker callbacks receive no holder, so the row being edited is remembered here and onTimeSet
     * writes to this index.
     */
    private var currentPosition: Int = 0
    private var parent: ViewGroup? = null //used to connect the alertDialog to the EditText's
    /**
     * This flag and the one below are set only by updatePermissions and stay false when the user
     * has no permission entry, which leaves editing to admins.
     */
    private var isInsertResults: Boolean = false
    private var isInsertTimeFieldReferee: Boolean = false
    /**
     * Reassigned on every bind to the data filtered by this adapter's tab; every position used by
     * the listeners and dialogs indexes into this list.
     */
    var realmSchedules: OrderedRealmCollection<RealmSchedule>? = null
    /**
     * Table rows for the round, passed to TeamString to build team names.
     */
    val tableList: RealmResults<RealmTable> = RealmSettings.getTableList(realmSettings, whichRound, "teamId")

    init {
        // Applied once up front so the flags are set before the first bind, not only after the
        // first change.
        updatePermissions(realmSettings)
        // Clearing first drops any listener left on the same list, so only this adapter's listener
        // reacts.
        realmSettings.permissionsRealmList.removeAllChangeListeners()
        realmSettings.permissionsRealmList.addChangeListener { permissionsList, _ ->
            if (this.realmSettings.isValid) {
                try {
                    updatePermissions(this.realmSettings)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else permissionsList.removeAllChangeListeners()
        }
        tableList.removeAllChangeListeners()
        tableList.addChangeListener { _ -> notifyDataSetChanged() }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScheduleViewHolder {
        // The context is captured here and later used by dialogs and by the dynamically created
        // views, so these need a holder to have been created first.
        context = parent.context
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_schedule, parent, false)
        this.parent = parent
        return ScheduleViewHolder(view)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Undoes the registrations from init so the listeners do not outlive the attachment.
        tableList.removeAllChangeListeners()
        realmSettings.permissionsRealmList.removeAllChangeListeners()
    }

    override fun onBindViewHolder(holder: ScheduleViewHolder, position: Int) {

        isEliRound = CheckIfEliRound().isEliRound(realmSettings,tab,whichRound)
        // Re-queried with the same filter as getItemCount, so positions and the count agree.
        realmSchedules = data!!.where().equalTo("tab", tab).findAll()

        //build dynamically the sets that you want to play
        buildSets(holder)

        // Reset because a recycled holder may still be hidden from the row it showed before.
        holder.header.visibility = View.VISIBLE
        val isFirstOfRanking = scheduleHeader()
        // The block is invoked immediately. For doubleEli, maxRanking 1 or 4 gives the main round
        // label, 2 gives the loser round label, and any other value hides the header and returns
        // an empty string. Other tournaments get the label plus the number, e.g. maxRanking 8
        // becomes "<label> 8".
        val header = {
            val maxRanking = realmSchedules!![holder.adapterPosition]?.maxRanking
            if (realmSettings.tournament == "doubleEli"){
                when (maxRanking) {
                    1,4 -> context!!.getString(R.string.main_round)
                    2 -> context!!.getString(R.string.loser_round)
                    else ->{
                        holder.header.visibility = View.GONE; ""
                    }
                }
            }else "${context!!.getString(R.string.maxRanking)} ${realmSchedules!![holder.adapterPosition]?.maxRanking}"
        }()

        // A header appears only on the first row of each maxRanking group, in elimination rounds,
        // and never for league or multiSport.
        val headerCondition = (isFirstOfRanking[holder.adapterPosition] && isEliRound && realmSettings.tournament != "league" && realmSettings.tournament != "multiSport")

        if (headerCondition) holder.header.text = header else holder.header.visibility = View.GONE

        holder.idString.text = realmSchedules!![holder.adapterPosition].gameIdString
        holder.teamName1.text = TeamString(realmSettings, realmSchedules!![holder.adapterPosition], tableList, true, isEliRound).getTeamString()
        holder.teamName2.text = TeamString(realmSettings, realmSchedules!![holder.adapterPosition], tableList, false, isEliRound).getTeamString()


        setResultHolder(holder)

        holder.dateTime.text = DateString(realmSchedules!![holder.adapterPosition]).getDateString()
        // Date, field and referee are editable for admins or for users with the modify permission.
        // Otherwise the click listener of the row that the holder showed before is removed.
        if (isInsertTimeFieldReferee || SyncUser.current().isAdmin) {
            holder.dateTime.setOnClickListener {
                // The stored dateTime must be non-null here, because the picker starts from it.
                calendar.timeInMillis = realmSchedules!![holder.adapterPosition].dateTime!!
                setDate(holder, calendar)
            }
        } else holder.dateTime.setOnClickListener(null)

        holder.field.text = realmSchedules!![holder.adapterPosition].location
        if (isInsertTimeFieldReferee || SyncUser.current().isAdmin) {
            holder.field.setOnClickListener {
                setValues(holder, "field")
            }
        } else holder.field.setOnClickListener(null)

        holder.referee.text = realmSchedules!![holder.adapterPosition].referee
        if (isInsertTimeFieldReferee || SyncUser.current().isAdmin) {
            holder.referee.setOnClickListener {
                setValues(holder, "referee")
            }
        } else holder.referee.setOnClickListener(null)

        // The same clearing pattern as for date, field and referee applies to the result areas.
        if (isInsertResults || SyncUser.current().isAdmin) {
            holder.layoutResult1.setOnClickListener {
                // The dialog opens when the round kind matches the finals state (an elimination
                // round with finals active, a non-elimination round with finals inactive) or when
                // it is the second round with intermediates active. Otherwise league, singleEli
                // and doubleEli still open it, and other tournament types only get a toast. For
                // example, a league group game after finals were activated reaches the last else
                // and opens the dialog.
                if ((isEliRound && realmSettings.isFinalsActive) || (!isEliRound && !realmSettings.isFinalsActive) || (whichRound == "second" && realmSettings.isIntermediatesActive)) {
                    alertDialog(holder)
                } else if (realmSettings.tournament != "league" && realmSettings.tournament != "singleEli" && realmSettings.tournament != "doubleEli") {
                    Toast.makeText(context, R.string.currently_disabled, Toast.LENGTH_LONG).show()
                } else alertDialog(holder)

            }
            // Uses the same rules as the first result area, so tapping either team's scores
            // behaves the same.
            holder.layoutResult2.setOnClickListener {
                if ((isEliRound && realmSettings.isFinalsActive) || (!isEliRound && !realmSettings.isFinalsActive) || (whichRound == "second" && realmSettings.isIntermediatesActive)) {
                    alertDialog(holder)
                } else if (realmSettings.tournament != "league" && realmSettings.tournament != "singleEli" && realmSettings.tournament != "doubleEli") {
                    Toast.makeText(context, R.string.currently_disabled, Toast.LENGTH_LONG).show()
                } else alertDialog(holder)

            }
        } else {
            holder.layoutResult1.setOnClickListener(null)
            holder.layoutResult2.setOnClickListener(null)
        }
    }


    private fun setDate(holder: ScheduleViewHolder, calendar: Calendar) {

        // Stored because onDateSet and onTimeSet do not get the holder.
        currentPosition = holder.adapterPosition
        DatePickerDialog(
            context!!, this,
            //set the default date to the existing date
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()

    }

    private fun setTime(calendar: Calendar) {

        TimePickerDialog(context,
            this,
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            true //true is a 24 hour time format
        ).show()
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        // Here we store only the value picked by the DatePickerDialog
        // a dialog to choose the time runs when it finished
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        // Opening the time picker only after the date is stored chains the two dialogs. Seconds
        // and milliseconds keep the values copied from the existing dateTime.
        setTime(calendar)
    }
    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
        calendar.set(Calendar.MINUTE, minute)
        // update the value in the schedule
        Realm.getDefaultInstance().use {
            it.executeTransaction {
                // Writes to the position captured in setDate, not to the position at callback
                // time.
                realmSchedules!![currentPosition]!!.dateTime = calendar.timeInMillis
            }
        }
        // Rebinds so the row shows the new date string.
        notifyDataSetChanged()
    }

    private fun setValues(holder: ScheduleViewHolder, whichValue: String) {
        val dialog = AlertDialog.Builder(context)
        val editText = EditText(context)
        dialog.setView(editText)
        // prefill in data
        when {
            whichValue == "field" -> editText.setText(holder.field.text)
            whichValue == "referee" -> editText.setText(holder.referee.text)
        }
        // prefocus the edit text if you can control it
        editText.requestFocus()
        // The entered text is written in a transaction to the row at the holder's position when OK
        // is pressed.
        dialog.setCancelable(true).setPositiveButton(R.string.ok) { _, _ ->
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction {
                    when {
                        whichValue == "field" -> realmSchedules!![holder.adapterPosition]!!.location =
                            editText.text.toString()
                        whichValue == "referee" -> realmSchedules!![holder.adapterPosition]!!.referee =
                            editText.text.toString()
                    }
                    notifyDataSetChanged()
                }
            }
        }

        val alert = dialog.create()
        // Opens the keyboard together with the dialog so the prefilled text can be edited at once.
        alert.window!!.setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        alert.show()
    }


    override fun getItemCount(): Int {
        // Uses the same tab filter as onBindViewHolder, so the count equals the size of
        // realmSchedules.
        return data!!.where().equalTo("tab", tab).findAll().size
    }


    private fun setResultHolder(holder: ScheduleViewHolder) {

        // Result entry n fills set column n, so resultList must not have more entries than the
        // number of sets that buildSets created.
        var count = 0
        realmSchedules!![holder.adapterPosition]!!.resultList.forEach {
            val resultHolder1 = holder.layoutResult1.getChildAt(count) as TextView
            // A missing score shows "-", for example result1 null and result2 3 displays "-" and
            // "3".
            if (it.result1 != null) {
                resultHolder1.text = it.result1.toString()
            }
            else resultHolder1.text =  "-"
            val resultHolder2 = holder.layoutResult2.getChildAt(count) as TextView
            if (it.result2 != null) {
                resultHolder2.text = it.result2.toString()
            }
            else resultHolder2.text = "-"
            count++
        }

    }

    /**
     * Runs on its own thread with its own Realm instance and looks the settings up again by
     * sportId, because Realm objects are bound to the thread that opened them. The position
     * indexes the tab-filtered schedule.
     */
    internal fun saveResult(realmSettings: RealmSettings, position: Int) {

        val sportId = realmSettings.sportId
        Thread(Runnable {
            Realm.getDefaultInstance().use { realm ->

                val realmSettings2 = realm.where(RealmSettings::class.java).equalTo("sportId", sportId).findFirst()
                val tableList2 = RealmSettings.getTableList(realmSettings2!!, whichRound, "teamId")
                val schedule2 = GetRealmSchedules(realmSettings2, whichRound, tab).getSchedule()
                val scheduleTab2 = schedule2.where().equalTo("tab", tab).findAll()
                // Decides whether the table is recomputed from the whole schedule ("all") or only
                // from this tab's games.
                val allOrTab = SchedulesForTableUpdate(realmSettings2.tournament).allOrTab()
                val tabForUpdate = UpdateTableTab(tab, realmSettings2.tournament, whichRound).update()
                val whichUpdate = WhichUpdate(realmSettings2, tab).get()

                val scheduleForCalculatePoints = scheduleTab2[position]!!
                ChooseCalcPoints(realmSettings2, scheduleForCalculatePoints)

                // "Table" recomputes the standings; any other result updates the finals inside a
                // transaction.
                if (whichUpdate == "Table") {

                    if (allOrTab == "all") {
                        val table = UpdateTable(tableList2, tabForUpdate)
                        table.calculateNewTable(schedule2)
                    } else {
                        val table = UpdateTable(tableList2, tabForUpdate)
                        table.calculateNewTable(scheduleTab2)
                    }
                } else realm.executeTransaction { CreateUpdateFinals(context!!,realmSettings2,false,true) }
            }
        }).start()
    }


    private fun buildSets(holder: ScheduleViewHolder) {

        // Clears the set columns left from a recycled row, then adds one cell per set; with sets 0
        // the result areas stay empty.
        holder.layoutResult1.removeAllViewsInLayout()
        holder.layoutResult2.removeAllViewsInLayout()
        for (i in 0 until realmSettings.sets) {
            holder.layoutResult1.addView(createTextView())
            holder.layoutResult2.addView(createTextView())
        }
    }

    /**
     * An editable numeric cell for the results dialog; an empty cell shows the "-" hint and means
     * no score.
     */
    private fun createEditText(): EditText {
        val editText = EditText(context)
        editText.setPadding(0, 0, 0, 0)
        editText.textSize = 14f
        editText.gravity = Gravity.CENTER
        editText.inputType = InputType.TYPE_CLASS_NUMBER
        editText.setBackgroundResource(android.R.color.transparent)
        editText.hint = "-"
        return editText
    }

    /**
     * A display cell for the row's result areas, filled by setResultHolder.
     */
    private fun createTextView(): TextView {
        val textView = TextView(context)
        textView.setPadding(0, 0, 0, 0)
        textView.textSize = 14f
        textView.gravity = Gravity.CENTER
        textView.inputType = InputType.TYPE_CLASS_NUMBER
        textView.setTextColor(ContextCompat.getColor(context!!, R.color.text_light_blue))
        textView.setHintTextColor(ContextCompat.getColor(context!!, R.color.text_light_blue))
        return textView
    }
    //check if the data are from different rankings
    private fun scheduleHeader(): BooleanArray {


        // Marks each row whose maxRanking differs from the row before, which assumes rows are
        // grouped by maxRanking. For example, maxRankings 4, 4, 2 give true, false, true. It is
        // only called from bind, so the list has at least one row when index 0 is set.
        val isFirstOfRanking = BooleanArray(realmSchedules!!.size)
        isFirstOfRanking[0] = true
        var previousMaxRanking: Int

        for (z in 1 until realmSchedules!!.size) {
            previousMaxRanking = realmSchedules!![z - 1]!!.maxRanking
            if (realmSchedules!![z]!!.maxRanking != previousMaxRanking) isFirstOfRanking[z] = true
        }

        return isFirstOfRanking
    }


    private fun alertDialog(holder: ScheduleViewHolder) {

        val dialog = AlertDialog.Builder(context)
        // The parent captured in onCreateViewHolder supplies layout params for the inflated
        // dialog.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_result, parent, false)
        dialog.setView(view)

        // Sorted by "sort" so that column i in the dialog edits result entry i; at least as many
        // entries as sets must exist.
        val resultList = realmSchedules!![holder.adapterPosition]!!.resultList.sort("sort", Sort.ASCENDING)

        val team1 = view.findViewById<TextView>(R.id.team1)
        val team2 = view.findViewById<TextView>(R.id.team2)

        //set the name of his team
        team1.text = TeamString(realmSettings, realmSchedules!![holder.adapterPosition], tableList, true, isEliRound).getTeamString()
        team2.text = TeamString(realmSettings, realmSchedules!![holder.adapterPosition], tableList, false, isEliRound).getTeamString()

        //get both layouts
        val resultLayout1 = view.findViewById<LinearLayout>(R.id.LayoutResult1)
        val resultLayout2 = view.findViewById<LinearLayout>(R.id.LayoutResult2)

        // create both views dynamically with the number by sets
        for (i in 0 until realmSettings.sets) {

            val resultHolder1 = createEditText()

            if (resultList[i]!!.result1 != null) {
                resultHolder1.setText(resultList[i]!!.result1.toString())
            }
            resultLayout1.addView(resultHolder1)

            val resultHolder2 = createEditText()

            if (resultList[i]!!.result2 != null) {
                resultHolder2.setText(resultList[i]!!.result2.toString())
            }
            resultLayout2.addView(resultHolder2)
        }
        // prefocus the edit text if you can control it
        resultLayout1.requestFocus()

        //get the results and check if there are results
        dialog.setCancelable(false).setPositiveButton(R.string.ok) { di, _ ->
            tableList.removeAllChangeListeners()

            // The table-list listener is off during this write and is added back after
            // notifyDataSetChanged.
            Realm.getDefaultInstance().use {
                it.executeTransaction {
                    for (i in 0 until realmSettings.sets) {
                        val resultLayout1New = resultLayout1.getChildAt(i) as EditText
                        val resultLayout2New = resultLayout2.getChildAt(i) as EditText
                        // A set is stored only when both sides hold a number; if either is blank
                        // both become null, so "3" against blank clears that set.
                        if (resultLayout1New.text.toString().isEmpty() || resultLayout2New.text.toString().isEmpty()){
                            resultList[i]!!.result1 = null
                            resultList[i]!!.result2 = null
                        }else{
                            resultList[i]!!.result1 = resultLayout1New.text.toString().toInt()
                            resultList[i]!!.result2 = resultLayout2New.text.toString().toInt()
                        }

                    }
                }
            }

            // Captured on the UI thread, because the thread below opens its own Realm and finds
            // the settings by sportId, and the holder's position may change later.
            val sportId = realmSettings.sportId
            val position = holder.adapterPosition

            notifyDataSetChanged()
            // Restores the listener that was removed at the start of this handler.
            tableList.addChangeListener { _ -> notifyDataSetChanged() }

            // This thread only fetches the settings and calls saveResult, which starts a further
            // thread that does the recalculation.
            Thread(Runnable {
                Realm.getDefaultInstance().use { realm ->
                    val realmSettings2 = realm.where(RealmSettings::class.java).equalTo("sportId", sportId).findFirst()
                    saveResult(realmSettings2!!,position)
                }
            }).start()

            di.dismiss()
        }

        dialog.setNegativeButton(R.string.cancel) { di, _ -> di.cancel() }

        val alert = dialog.create()
        alert.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        alert.show()
    }

    private fun updatePermissions (realmSettings: RealmSettings){
        // The entry is matched by the current sync user's identity, and the first match is used.
        val permissions = realmSettings.permissionsRealmList.where().equalTo("userId", SyncUser.current().identity).findFirst()
        // Without an entry the flags keep their previous values.
        if (permissions != null){
            isInsertResults =  permissions.isInsertResult
            isInsertTimeFieldReferee = permissions.isModifyInScheduleView
        }
    }


}
