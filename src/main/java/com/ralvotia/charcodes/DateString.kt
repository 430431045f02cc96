/*
 * Formats the schedule's dateTime millis in the device time zone as day.month hour:minute, for
 * example "05.03 14:30", and returns an empty string when dateTime is null.
 */
package com.ralvotia.charcodes

import com.ralvotia.dbtables.RealmSchedule
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DateString(private val realmSchedule: RealmSchedule) {
    fun getDateString(): String {
        val c = Calendar.getInstance()
        val dateTime = realmSchedule.dateTime
        var formattedTime = ""
        if(dateTime != null){
                c.timeInMillis = dateTime
                val sdf = SimpleDateFormat("dd.MM HH:mm", Locale.ENGLISH)
                formattedTime = sdf.format(c.time)
        }
        return formattedTime
    }
}
