/*
 * Shows group tables from a live Realm query as a RecyclerView list, one row per team, with a
 * group header only above the first team of each group. Each bind chooses one of two layouts: the
 * plain group standing when the row has no per-game points, or a per-game layout that splits
 * points into whole points and tenth-point extras. In the per-game layout, an allowed user can tap
 * the extras cell to write new extras to Realm, after which UpdateTable is run on the whole list.
 */
package com.ralvotia.adapter.realmRecyclerViewAdapter

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import calcs.CharForNumber

import com.ralvotia.R
import com.ralvotia.calcs.tableCalc.UpdateTable
import com.ralvotia.dbtables.RealmTable
import com.ralvotia.viewHolder.BaseViewHolder

import io.realm.Realm
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults
import io.realm.SyncUser

/**
 * isInsertResults lets users who are not admins edit the extras cell; the base adapter is created
 * with automatic updates on, so it refreshes when tableList changes.
 */
class TableAdapter(
    tableList: RealmResults<RealmTable>,
    val context: Context,
    private val isInsertResults: Boolean
) : RealmRecyclerViewAdapter<RealmTable, TableAdapter.TableViewHolder>(tableList, true) {

    /**
     * Keeps the adapter's data from construction, so the group lookups and the item count query
     * the same results.
     */
    private val tableList = data

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TableViewHolder {

        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_table, parent, false)

        return TableViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: TableViewHolder, position: Int) {

        val tableRow = data!![holder.adapterPosition]
        val group = tableRow!!.whichGroup
        // The header decision compares ids with the first row the query returns for this group: if
        // group 2 yields A, B, C in that order, only A gets the header.
        val groupFirstTeam = tableList!!.where().equalTo("whichGroup", group).findFirst()!!
        val isGroupFirstTeam = groupFirstTeam.id == tableRow.id
        // Reset on every bind, because a recycled holder may still have the header set to GONE.
        holder.layoutHeader.visibility = View.VISIBLE

        if (isGroupFirstTeam) {

            val groupWithLetter = context.getString(R.string.group) + " " + CharForNumber().getCharForNumber(
                tableRow.whichGroup
            )
            holder.groupHeader.text = groupWithLetter

        } else {
            holder.layoutHeader.visibility = View.GONE
        }

        holder.team.text = tableRow.team.toString()

        // An empty pointsPerGame selects the plain standing, where place is groupPosition plus one
        // because groupPosition counts from 0.
        if (tableRow.pointsPerGame.isEmpty()) {

            holder.place.text = (tableRow.groupPosition + 1).toString()
            holder.points.text = tableRow.points.toString()
            holder.goalsScored.text = (tableRow.goalsScored).toString()
            holder.goalsReceived.text = (tableRow.goalsReceived).toString()

        } else {

            val teamsPointsPerGameJoined = TextUtils.join("/", tableRow.pointsPerGame)
            // Per-game points are joined with slashes and each -1 becomes a dash, so [3, -1, 1] is
            // shown as 3/-/1.
            val teamPointsPerGameString = teamsPointsPerGameJoined.replace("-1", "-")
            val decimalPoints: String
            val totalPoints: String

            // extraPoints holds tenths of a point. A value of 0 shows a dash and the plain total,
            // while 5 with 7 points shows 0.5 and a total of round(75.0) / 10.0 = 7.5.
            if (tableRow.extraPoints == 0) {
                totalPoints = tableRow.points.toString()
                decimalPoints = "-"
            } else {
                val intPoints = tableRow.extraPoints
                val floatPoints = intPoints.toFloat() / 10
                decimalPoints = floatPoints.toString()
                totalPoints = (Math.round((tableRow.points + intPoints.toFloat() / 10.0) * 10.0) / 10.0).toString()
            }

            // Here the place is the row's position in the whole list plus one, not groupPosition,
            // and the two column headers are renamed to match the new content.
            holder.place.text = (holder.adapterPosition + 1).toString()
            holder.scoredHeader.setText(R.string.per_game)
            holder.concededHeader.setText(R.string.extra_points)
            holder.points.text = totalPoints
            holder.goalsScored.text = teamPointsPerGameString
            holder.goalsScored.textSize = 10f
            holder.goalsReceived.text = decimalPoints

            // A click listener is attached only in this branch, and the plain layout never sets
            // one.
            if (isInsertResults || SyncUser.current().isAdmin) {

                holder.goalsReceived.setOnClickListener {

                    val ad = AlertDialog.Builder(context)
                    val input = EditText(context)
                    ad.setView(input)
                    input.setText(tableRow.extraPoints.toString())
                    // The input takes signed whole numbers, entered in tenths like the stored
                    // field.
                    input.inputType = InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_CLASS_NUMBER
                    input.setSelectAllOnFocus(true)
                    input.requestFocus()
                    ad.setCancelable(true)
                        .setPositiveButton(R.string.ok) { _: DialogInterface, _: Int ->

                            val text = input.text.toString()
                            // An empty field, a lone minus or a number too long for an Int would
                            // make toInt() throw, so each counts as 0.
                            val newExtraPoints: Int = text.toIntOrNull() ?: 0

                            Realm.getDefaultInstance().use { realm ->
                                realm.executeTransaction {
                                    tableRow.extraPoints = newExtraPoints
                                }
                            }

                            // After the transaction, UpdateTable is given the full tableList with
                            // -1, and its sortNewTable is called.
                            UpdateTable(tableList, -1).sortNewTable()
                        }
                        .setNegativeButton(R.string.cancel, null)
                    val dialog = ad.create()

                    //This is added to make the keyboard pop up when dialog opens, instead of pressing on EditText
                    dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                    dialog.show()
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return tableList!!.size
    }

    /**
     * Holds one row's views, including the header layout that only a group's first team shows.
     */
    class TableViewHolder(itemView: View) : BaseViewHolder(itemView) {

        val groupHeader: TextView = itemView.findViewById(R.id.groupHeader)
        val scoredHeader: TextView = itemView.findViewById(R.id.scoredHeader)
        val concededHeader: TextView = itemView.findViewById(R.id.concededHeader)
        val place: TextView = itemView.findViewById(R.id.place)
        val team: TextView = itemView.findViewById(R.id.team)
        val points: TextView = itemView.findViewById(R.id.points)
        val goalsScored: TextView = itemView.findViewById(R.id.goalsScored)
        val goalsReceived: TextView = itemView.findViewById(R.id.goalsConceded)
        val layoutHeader: LinearLayout = itemView.findViewById(R.id.layout_header)

    }
}
