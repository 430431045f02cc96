/*
 * Copies each row of a Realm-managed table collection into a new TableCompare, keeping the order,
 * so CreateTableIntermediates can sort the copies using TableCompare as the comparator.
 */
package com.ralvotia.calcs.tableCalc

import com.ralvotia.dbtables.RealmTable
import com.ralvotia.dbtables.TableCompare

import io.realm.OrderedRealmCollection

class CopyToUnManaged {
    fun copy(managedList: OrderedRealmCollection<RealmTable>): List<TableCompare> {
        val unmanagedList = mutableListOf<TableCompare>()
        for (item in managedList) {
            val newItem = TableCompare()
            newItem.sportId = item.sportId
            newItem.id = item.id
            newItem.team = item.team
            // Points are multiplied by ten and extraPoints added, so 3 points with 2 extra points
            // give 32.
            newItem.points = item.points * 10 + item.extraPoints
            newItem.teamId = item.teamId
            newItem.goalsScored = item.goalsScored
            newItem.goalsReceived = item.goalsReceived
            newItem.goalDifference = item.goalDifference
            unmanagedList.add(newItem)
        }
        return unmanagedList
    }
}
