/*
 * Shows and edits how many teams go into each final round, stored in teamsInFinals, where index 0
 * is never displayed and adapter position p shows index p + 1. Tapping a number opens a
 * number-only dialog. The new value is accepted only if the sum of all entries, with the new value
 * in place, stays within numberOfTeams and IsPowerOfTwo accepts it. The index being edited is
 * saved in currentPosition when the dialog opens and read again when OK is pressed.
 */
package com.ralvotia.adapter.realmRecyclerViewAdapter

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.ralvotia.R
import com.ralvotia.charcodes.IsPowerOfTwo

import io.realm.Realm

class TeamsInFinalsAdapter(val teamsInFinals: MutableList<Int>, val numberOfTeams: Int) :
    RecyclerView.Adapter<TeamsInFinalsAdapter.ViewHolder>() {

    /**
     * Index into teamsInFinals, already shifted by one, of the entry that the most recently opened
     * dialog edits.
     */
    private var currentPosition: Int = 0
    private lateinit var context: Context

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int): ViewHolder {

        context = parent.context
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.partial_simple_textview, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int) {

        // Shifted by one, so the first row shows teamsInFinals[1].
        holder.teamsInFinals.text = teamsInFinals[holder.adapterPosition + 1].toString()
        holder.teamsInFinals.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)

        holder.teamsInFinals.setOnClickListener {

            currentPosition = holder.adapterPosition + 1

            val ad = AlertDialog.Builder(context)
            val input = EditText(context)
            // Without the signed flag, the keyboard offers no minus sign.
            input.inputType = InputType.TYPE_CLASS_NUMBER
            ad.setView(input)
            input.setText(teamsInFinals[currentPosition].toString())
            input.requestFocus()
            ad.setCancelable(true)
                .setPositiveButton(R.string.ok) { _: DialogInterface, _: Int ->

                    Realm.getDefaultInstance().use { realm ->

                        val text = input.text.toString()

                        // An empty field closes the dialog with no change and no message.
                        if (text != "") {

                            // A number too long for an Int exceeds the teams as well.
                            val number = text.toIntOrNull() ?: numberOfTeams + 1

                            // The sum covers every index, including 0, and uses the new number at
                            // the edited index. With numberOfTeams 16 and [4, 4, 8], entering 2 at
                            // index 1 gives 14 and passes, while entering 8 gives 20 and shows
                            // teams_exceed.
                            var sum = 0
                            for (item in 0 until teamsInFinals.size) {
                                if (item != currentPosition) {
                                    sum += teamsInFinals[item]
                                } else {
                                    sum += number
                                }
                            }

                            if (sum <= numberOfTeams) {

                                // A number within the limit that IsPowerOfTwo rejects only shows
                                // not_power_of_two, but the list is still refreshed below.
                                if (IsPowerOfTwo().isPowerOfTwo(number)) {
                                    realm.executeTransaction {
                                        teamsInFinals[currentPosition] = number
                                    }
                                } else {
                                    Toast.makeText(context, R.string.not_power_of_two, Toast.LENGTH_LONG).show()
                                }

                                // Redraws every row, because the change is in a plain list that a
                                // RecyclerView.Adapter does not observe.
                                notifyDataSetChanged()

                            } else {
                                Toast.makeText(context, R.string.teams_exceed, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }

            val dialog = ad.create()

            //This is added to make the keyboard pop up when dialog opens, instead of pressing on EditText
            dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            dialog.show()
        }

    }

    override fun getItemCount(): Int {
        // One less than the list size, because index 0 has no row.
        return teamsInFinals.size -1
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val teamsInFinals: TextView = itemView.findViewById(R.id.textView)

    }
}
