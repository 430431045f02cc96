/*
 * Lists the team name of each RealmTable row and opens a TeamNameDialog for a row when its name is
 * tapped. The context is taken from the parent in onCreateViewHolder, so binding relies on a
 * holder having been created first, which RecyclerView always does.
 */
package com.ralvotia.adapter.realmRecyclerViewAdapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ralvotia.R
import com.ralvotia.dbtables.RealmTable
import com.ralvotia.dialogs.TeamNameDialog
import com.ralvotia.viewHolder.BaseViewHolder

import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

class TeamNamesAdapter(realmTables: RealmResults<RealmTable>?) :
    RealmRecyclerViewAdapter<RealmTable, TeamNamesAdapter.TeamNameHolder>(realmTables, true) {

    private val realmTables: RealmResults<RealmTable>? = realmTables
    /**
     * Set in onCreateViewHolder; because it is lateinit, reading it before then throws.
     */
    private lateinit var context: Context

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): TeamNameHolder {

        context = parent.context
        val itemView = LayoutInflater.from(context).inflate(
            R.layout.partial_list_teamnames, parent, false
        )

        return TeamNameHolder(itemView)

    }

    override fun onBindViewHolder(
        holder: TeamNameHolder,
        position: Int
    ) {

        val currentPosition = holder.adapterPosition
        val tableRow = realmTables?.get(currentPosition)
        val teamName = tableRow?.team
        holder.teamName.text = teamName

        // The position is read when the click happens, not at bind time, so the dialog gets the
        // row's current index even if rows have moved since binding.
        holder.teamName.setOnClickListener { TeamNameDialog(context, realmTables, holder.adapterPosition) }
    }

    override fun getItemCount(): Int {
        // A null result set gives an empty list.
        return realmTables?.size ?: 0
    }

    class TeamNameHolder(view: View) : BaseViewHolder(view) {

        val teamName: TextView = view.findViewById(R.id.editText_TeamName)

    }

}
