/*
 * Shows each Common record of a live Realm collection as a row with the tournament name,
 * organizer, location and an active or inactive label. getView inflates a new row only when no
 * recycled view is given, keeps that row's TextViews in a ViewHolder stored as the view's tag, and
 * on reuse reads them back from the tag.
 */
package com.ralvotia.adapter.realmBaseAdapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralvotia.R
import com.ralvotia.dbtables.Common
import io.realm.OrderedRealmCollection
import io.realm.RealmBaseAdapter
import java.util.Calendar

class SearchTournamentsAdapter(realmResults: OrderedRealmCollection<Common>) :
        RealmBaseAdapter<Common>(realmResults) {

    /**
     * Filled once per inflation, so a recycled row needs no findViewById lookups.
     */
    private class ViewHolder {
        internal var text: TextView? = null
        internal var organizer: TextView? = null
        internal var location: TextView? = null
        internal var active: TextView? = null
        internal var inactive: TextView? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.partial_tournamentdata, parent, false)
            holder = ViewHolder()
            holder.text = view.findViewById(R.id.tournament) as TextView
            holder.organizer = view.findViewById(R.id.organizer) as TextView
            holder.location = view.findViewById(R.id.location) as TextView
            holder.active = view.findViewById(R.id.textView_active) as TextView
            holder.inactive = view.findViewById(R.id.textView_inactive) as TextView
            view.tag = holder
        } else {
            view = convertView
            // convertView was inflated here and tagged above, so the cast holds.
            holder = view.tag as ViewHolder
        }

        // With no collection set, the row is returned unbound, keeping whatever text a recycled
        // view showed before.
        if (adapterData != null) {
            val common = adapterData!![position]
            holder.text!!.text = common.tournamentString
            holder.organizer!!.text = common.organizer
            holder.location!!.text = common.location

            // Tournaments whose active timestamp lies in the past are shown as inactive
            if (common.activeTimeStamp < Calendar.getInstance().timeInMillis) {
                // Both branches set both labels, because a recycled row may still carry the other
                // state; a timestamp equal to the current millisecond is not less than it, so it
                // counts as active.
                holder.inactive!!.visibility = View.VISIBLE
                holder.active!!.visibility = View.GONE
            } else {
                holder.inactive!!.visibility = View.GONE
                holder.active!!.visibility = View.VISIBLE
            }
        }

        return view
    }
}
