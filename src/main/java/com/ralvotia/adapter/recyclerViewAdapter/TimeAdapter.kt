/*
 * Shows a list of start/end date-time ranges and lets the user edit each part through platform
 * date and time pickers. Two parallel lists of epoch milliseconds hold the data, and one row is
 * bound per index. A click on any of a row's four fields records the row index and which end is
 * being edited, then opens a picker with this adapter as its listener. The picker callback reloads
 * that row's values into the shared calendars, changes the chosen fields, writes the lists back
 * inside a transaction on the default Realm and rebinds every row.
 */
package com.ralvotia.adapter.recyclerViewAdapter

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker
import androidx.recyclerview.widget.RecyclerView
import com.ralvotia.R
import com.ralvotia.viewHolder.BaseViewHolder
import io.realm.Realm
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Row count comes from the start list, so the end list must hold at least as many entries; both
 * lists are changed in place through set.
 */
class TimeAdapter(private val timeInMillis: MutableList<Long>, private val timeInMillisEnd: MutableList<Long>) : RecyclerView.Adapter<TimeAdapter.TimeViewHolder>(), DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {


    /**
     * Scratch calendars shared by binding and both picker callbacks, so each use first loads them
     * from the lists for the row it handles.
     */
    private val calendarStart: Calendar = Calendar.getInstance()
    private val calendarEnd: Calendar = Calendar.getInstance()
    /**
     * Taken from the parent in onCreateViewHolder and needed to build dialogs; it stays null until
     * the first view holder is created.
     */
    private var context: Context? = null
    /**
     * Index of the row whose picker is open; click handlers set it and onDateSet/onTimeSet read
     * it.
     */
    private var currentPosition = 0;
    // true while a picker for the start date/time is open, false for the end
    private var isStart = false
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeViewHolder {
        context = parent.context
        return TimeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.dialog_datetime, parent, false))
    }

    override fun onBindViewHolder(holder: TimeViewHolder, position: Int) {

        // Binding overwrites the shared calendars, which is why the picker callbacks reload them
        // rather than trusting their current values.
        calendarStart.timeInMillis = timeInMillis[holder.adapterPosition]
        calendarEnd.timeInMillis = timeInMillisEnd[holder.adapterPosition]

        val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH)
        val timeFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)

        holder.date.text = dateFormat.format(calendarStart.time)
        holder.startTime.text = timeFormat.format(calendarStart.time)

        holder.endDate.text = dateFormat.format(calendarEnd.time)
        holder.endTime.text = timeFormat.format(calendarEnd.time)

        holder.date.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                currentPosition = holder.adapterPosition

                // isStart is set before show, so it holds the right value when onDateSet fires on
                // the dialog's confirm.
                val dialog = DatePickerDialog(context!!, this@TimeAdapter, calendarStart.get(Calendar.YEAR), calendarStart.get(Calendar.MONTH), calendarStart.get(Calendar.DAY_OF_MONTH))
                isStart = true
                dialog.show()

            }
        })
        holder.endDate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                currentPosition = holder.adapterPosition
                val dialog = DatePickerDialog(context!!, this@TimeAdapter, calendarEnd.get(Calendar.YEAR), calendarEnd.get(Calendar.MONTH), calendarEnd.get(Calendar.DAY_OF_MONTH))
                isStart = false
                dialog.show()
            }
        })

        holder.startTime.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                currentPosition = holder.adapterPosition
                val dialog = TimePickerDialog(context, this@TimeAdapter, calendarStart.get(Calendar.HOUR_OF_DAY), calendarStart.get(Calendar.MINUTE), true)
                isStart = true
                dialog.show()
            }
        })
        holder.endTime.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                currentPosition = holder.adapterPosition
                val dialog = TimePickerDialog(context, this@TimeAdapter, calendarEnd.get(Calendar.HOUR_OF_DAY), calendarEnd.get(Calendar.MINUTE), true)
                isStart = false
                dialog.show()
            }
        })

    }



    override fun getItemCount(): Int {
        return timeInMillis.size
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        // Other rows may have been bound since the dialog opened, leaving another row's values in
        // the calendars, so this row's values are loaded again.
        calendarStart.timeInMillis = timeInMillis[currentPosition]
        calendarEnd.timeInMillis = timeInMillisEnd[currentPosition]

        // use closes the Realm instance after the edit; both list writes happen inside
        // executeTransaction.
        Realm.getDefaultInstance().use {
            if (isStart) {
                calendarStart.set(Calendar.YEAR, year)
                calendarStart.set(Calendar.MONTH, month)
                calendarStart.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                // move the end date along so it does not lie before the start
                if(calendarStart.timeInMillis > calendarEnd.timeInMillis) {
                    // Only year, month and day are copied; the end keeps its own time of day.
                    // Example: start 10.05 09:00, end 12.05 17:00, picking 15.05 gives start 15.05
                    // 09:00 and end 15.05 17:00.
                    calendarEnd.set(Calendar.YEAR, year)
                    calendarEnd.set(Calendar.MONTH, month)
                    calendarEnd.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                }
                it.executeTransaction { realm: Realm ->
                    timeInMillis.set(currentPosition, calendarStart.timeInMillis)
                    timeInMillisEnd.set(currentPosition, calendarEnd.timeInMillis)
                }
            } else {
                // Changing the end date leaves the start untouched, with no comparison against it.
                calendarEnd.set(Calendar.YEAR, year)
                calendarEnd.set(Calendar.MONTH, month)
                calendarEnd.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                it.executeTransaction { realm: Realm ->
                    timeInMillisEnd.set(currentPosition, calendarEnd.timeInMillis)
                }
            }
            // Resets the flag so the next callback defaults to editing the end unless a start
            // field sets it again.
            isStart = false
            // Rebinds every row so the text views show the new values.
            this@TimeAdapter.notifyDataSetChanged()
        }
    }

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        calendarStart.timeInMillis = timeInMillis[currentPosition]
        calendarEnd.timeInMillis = timeInMillisEnd[currentPosition]
        Realm.getDefaultInstance().use {
            if (isStart) {
                // Only hour and minute change; date, seconds and milliseconds keep the stored
                // values, and the other end of the range is not adjusted.
                calendarStart.set(Calendar.HOUR_OF_DAY, hourOfDay)
                calendarStart.set(Calendar.MINUTE, minute)
                it.executeTransaction { realm: Realm ->
                    timeInMillis.set(currentPosition, calendarStart.timeInMillis)
                }
            } else {
                calendarEnd.set(Calendar.HOUR_OF_DAY, hourOfDay)
                calendarEnd.set(Calendar.MINUTE, minute)
                it.executeTransaction { realm: Realm ->
                    timeInMillisEnd.set(currentPosition, calendarEnd.timeInMillis)
                }
            }

            isStart = false
            this.notifyDataSetChanged()
        }
    }

    /**
     * Holds the four text views of one dialog_datetime row, looked up once when the holder is
     * created.
     */
    class TimeViewHolder(itemView: View) : BaseViewHolder(itemView) {

        val date: TextView = itemView.findViewById(R.id.datetime_date)
        val startTime: TextView = itemView.findViewById(R.id.datetime_startTime)
        val endTime: TextView = itemView.findViewById(R.id.datetime_endTime)
        val endDate: TextView = itemView.findViewById(R.id.datetime_endDate)


    }



}
