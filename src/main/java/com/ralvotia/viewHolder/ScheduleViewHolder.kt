/*
 * Caches the views of one schedule row: game id, both team names, two result containers, time,
 * field, referee and a header text. Lookups run once in the constructor, and since each property
 * is non-null, a missing id fails there.
 */
package com.ralvotia.viewHolder

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.ralvotia.R

class ScheduleViewHolder(view: View) : BaseViewHolder(view) {
    val idString: TextView = view.findViewById(R.id.gameId_string)
    val teamName1: TextView = view.findViewById(R.id.textTeam1)
    val teamName2: TextView = view.findViewById(R.id.textTeam2)
    val layoutResult1: LinearLayout = view.findViewById(R.id.LayoutResult1)
    val layoutResult2: LinearLayout = view.findViewById(R.id.LayoutResult2)
    val dateTime: TextView = view.findViewById(R.id.time)
    val field: TextView = view.findViewById(R.id.field)
    val referee: TextView = view.findViewById(R.id.referee)
    val header: TextView = view.findViewById(R.id.place_to_playOut)
}
