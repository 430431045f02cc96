/*
 * Caches one news row's text views and its delete and edit buttons, all resolved once at
 * construction; every property is non-null, so a layout missing an id throws then.
 */
package com.ralvotia.viewHolder

import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import com.ralvotia.R

class NewsHolder(view: View) : BaseViewHolder(view) {
    val date: TextView = view.findViewById(R.id.date)
    val tournament: TextView = view.findViewById(R.id.tournament)
    val header: TextView = view.findViewById(R.id.newsHeader)
    val body: TextView = view.findViewById(R.id.newsText)
    val deleteNews: ImageButton = view.findViewById(R.id.deleteButton)
    val editNews: ImageButton = view.findViewById(R.id.editButton)
}
