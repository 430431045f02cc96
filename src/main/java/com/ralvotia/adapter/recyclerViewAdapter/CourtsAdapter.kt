/*
 * Shows each court name as a 20sp text row and lets the user rename it in place through a dialog.
 * onCreateViewHolder stores the parent's context, and the click handler uses it to build the
 * dialog. On OK, the edited text replaces the entry in the constructor's list inside a Realm
 * transaction, and every row is redrawn.
 */
package com.ralvotia.adapter.recyclerViewAdapter

import android.app.AlertDialog
import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralvotia.R
import com.ralvotia.viewHolder.BaseViewHolder

import io.realm.Realm

class CourtsAdapter(val courts: MutableList<String>) : RecyclerView.Adapter<CourtsAdapter.CourtsViewHolder>() {
    lateinit var context: Context
    /**
     * Index of the row whose dialog was opened last; it is shared by all rows and read again when
     * OK is pressed.
     */
    private var currentPosition = 0
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CourtsViewHolder {
        context = parent.context
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.partial_simple_textview, parent, false)
        return CourtsViewHolder(v)
    }

    override fun onBindViewHolder(holder: CourtsViewHolder, position: Int) {
        holder.courts.text = courts[holder.adapterPosition]
        holder.courts.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        holder.courts.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Read at click time, not bind time, so the index matches the row's current place
                // even if rows moved after binding.
                currentPosition = holder.adapterPosition
                val alert = AlertDialog.Builder(context)
                val edittext = EditText(context)
                alert.setView(edittext)
                // The field starts with the current name, so OK without edits writes the same
                // string back.
                edittext.setText(courts[currentPosition])
                edittext.requestFocus()
                alert.setCancelable(true)
                        .setPositiveButton(R.string.ok) { dialogInterface, _ ->
                            Realm.getDefaultInstance().use { realm ->
                                realm.executeTransaction {
                                    // This writes into the same list object the adapter was built
                                    // with, so the caller's list holds the new name too.
                                    courts[currentPosition] = edittext.text.toString()
                                }
                                // Redraws every row rather than only the edited one.
                                notifyDataSetChanged()
                            }
                        }
                val dialog = alert.create()
                // Asks for the keyboard to be shown as soon as the dialog opens, to go with the
                // focused field.
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                dialog.show()
            }
        })
    }

    override fun getItemCount(): Int = courts.size


    class CourtsViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val courts: TextView = itemView.findViewById(R.id.textView)
    }
}
