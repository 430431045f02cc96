/*
 * Deletes one sport's settings when the delete dialog is confirmed. It resolves the child row to a
 * settings object and removes it inside a single Realm transaction.
 */
package com.ralvotia.adapter

import android.content.DialogInterface
import io.realm.Sort
import java.util.Objects

internal class DeleteSportOnClickListener(
        private val adapter: ExpandableListAdapter,
        private val groupPosition: Int,
        private val childPosition: Int
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        adapter.realm.executeTransaction {
            // childPosition is read against the tournament's settings sorted by sport name
            // ascending, so the row order shown must use the same sort.
            val deleteSettings = Objects.requireNonNull(adapter.realmTournaments!![groupPosition])!!
                    .realmSettings.sort(
                            "sport",
                            Sort.ASCENDING
                    )[childPosition]
            // The adapter is called before deleteFromRealm, while the object is still valid and
            // readable.
            adapter.deleteSettings(deleteSettings!!)
            deleteSettings.deleteFromRealm()
        }
    }
}
