package com.ralvotia.dbtables

import java.util.Comparator

/**
 * One game slot: the group (tab) it belongs to, its start time in epoch milliseconds and its
 * 1-based field. isFinal marks slots of the rounds after the groups.
 */
class GroupTimeField(
        val group: Int = 0,
        val time: Long = 0,
        val field: Int = 0,
        val isFinal: Boolean = false
) : Comparator<GroupTimeField> {

    /**
     * Sorts by group, then time, then field, all ascending. The games come sorted by tab and
     * sortOrder, so slot i of the sorted list goes to game i.
     */
    override fun compare(slot1: GroupTimeField, slot2: GroupTimeField): Int {
        var result = slot1.group - slot2.group
        if (result == 0) result = slot1.time.compareTo(slot2.time)
        if (result == 0) result = slot1.field - slot2.field
        return result
    }
}
