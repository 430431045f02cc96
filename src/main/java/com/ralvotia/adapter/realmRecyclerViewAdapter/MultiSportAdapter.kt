/*
 * Shows each GamePoints record of a RealmList as a row of three number fields (points, diffMin,
 * diffMax) and writes edits back to Realm. Focus drives the flow: when a field gains focus, its
 * listener stores the row position and a field key in currentPosition and currentValue and
 * attaches the one shared textWatcher. The watcher's afterTextChanged parses the text and sets
 * that field on that record inside a transaction. When the field loses focus, the watcher is
 * detached and the field is reset to the record's stored value.
 */
package com.ralvotia.adapter.realmRecyclerViewAdapter

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.ralvotia.R
import com.ralvotia.dbtables.GamePoints
import com.ralvotia.viewHolder.BaseViewHolder
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmRecyclerViewAdapter
import org.apache.commons.lang3.math.NumberUtils

class MultiSportAdapter(private val gamePoints: RealmList<GamePoints>) :
        RealmRecyclerViewAdapter<GamePoints, MultiSportAdapter.MultiSportViewHolder>(gamePoints, true) {
    /**
     * Set by the focus listeners and read by the watcher; currentValue holds "points", "diffMin"
     * or "diffMax", and stays null until a field first gains focus.
     */
    private var currentPosition: Int = 0
    private var currentValue: String? = null

    // Writes the edited field of the focused row back to Realm
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            // Empty or non-numeric text is not written, so clearing a field leaves the record at
            // its last value. Text such as "1.5" passes this check, but parseInt throws on it; the
            // catch below logs the exception and no field changes.
            if (s.toString().isNotEmpty() && NumberUtils.isCreatable(s.toString())) {

                // use closes this Realm instance once the transaction has finished.
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction {
                        try {
                            // The catch also covers an index that no longer exists in the list.
                            val points = getData()!![currentPosition]

                            when (currentValue) {
                                "points" -> points.points = Integer.parseInt(s.toString())
                                "diffMax" -> points.diffMax = Integer.parseInt(s.toString())
                                "diffMin" -> points.diffMin = Integer.parseInt(s.toString())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MultiSportViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.partial_dbninput, parent, false)
        return MultiSportViewHolder(view)
    }

    override fun onBindViewHolder(holder: MultiSportViewHolder, position: Int) {
        val gamePoint = getData()!![holder.adapterPosition]
        // A focused field holds what is being typed and written, and its watcher is attached:
        // a rebind after that write leaves it as it is.
        if (!holder.points.hasFocus()) {
            holder.points.setText(gamePoint.points.toString())
            holder.points.setSelection(holder.points.length())
        }
        if (!holder.diffMin.hasFocus()) {
            holder.diffMin.setText(gamePoint.diffMin.toString())
            holder.diffMin.setSelection(holder.diffMin.length())
        }
        if (!holder.diffMax.hasFocus()) {
            holder.diffMax.setText(gamePoint.diffMax.toString())
            holder.diffMax.setSelection(holder.diffMax.length())
        }

        // The listeners are replaced on every bind and capture this bind's gamePoint. Example:
        // typing "1" then "12" writes 1 and then 12; clearing the field writes nothing; on blur
        // the field shows 12 again.
        holder.points.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (hasFocus) {
                    currentPosition = holder.adapterPosition
                    currentValue = "points"
                    holder.points.addTextChangedListener(textWatcher)
                } else {
                    // Detaching before setText keeps the reset text from being written back
                    // through the watcher.
                    holder.points.removeTextChangedListener(textWatcher)
                    holder.points.setText(gamePoint.points.toString())
                    holder.points.setSelection(holder.points.length())
                }
            }

        }

        holder.diffMin.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (hasFocus) {
                    currentPosition = holder.adapterPosition
                    currentValue = "diffMin"
                    holder.diffMin.addTextChangedListener(textWatcher)
                } else {
                    holder.diffMin.removeTextChangedListener(textWatcher)
                    holder.diffMin.setText(gamePoint.diffMin.toString())
                    holder.diffMin.setSelection(holder.diffMin.length())
                }
            }

        }

        holder.diffMax.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (hasFocus) {
                    currentPosition = holder.adapterPosition
                    currentValue = "diffMax"
                    holder.diffMax.addTextChangedListener(textWatcher)
                } else {
                    holder.diffMax.removeTextChangedListener(textWatcher)
                    holder.diffMax.setText(gamePoint.diffMax.toString())
                    holder.diffMax.setSelection(holder.diffMax.length())
                }
            }

        }
    }

    /**
     * Counts the list given to the constructor, which is also the list the adapter reads its rows
     * from.
     */
    override fun getItemCount(): Int = gamePoints.size

    inner class MultiSportViewHolder(view: View) : BaseViewHolder(view) {
        /**
         * Views of partial_dbninput, looked up once per holder.
         */
        val points: EditText = view.findViewById(R.id.dbn_points)
        val diffMin: EditText = view.findViewById(R.id.dbn_minDifference)
        val diffMax: EditText = view.findViewById(R.id.dbn_maxDifference)
    }
}
