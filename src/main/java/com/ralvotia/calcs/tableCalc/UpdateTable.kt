/*
 * Recomputes group standings from the scheduled games and stores them. calculateNewTable copies
 * the table rows out of Realm and zeroes the totals of the selected group, where tab -1 selects
 * every group. It then adds each game's scores and points, writes the copies back with
 * insertOrUpdate and calls sortNewTable. sortNewTable ranks the rows of the same group with
 * TableCompare and writes each rank into groupPosition on the managed rows, opening a transaction
 * only if none is running.
 */
package com.ralvotia.calcs.tableCalc

import com.ralvotia.dbtables.RealmSchedule
import com.ralvotia.dbtables.RealmTable
import com.ralvotia.dbtables.TableCompare
import io.realm.OrderedRealmCollection
import io.realm.Realm
import io.realm.RealmResults
import java.util.Collections

class UpdateTable(private val tableList: OrderedRealmCollection<RealmTable>, private val tab: Int) {

    fun calculateNewTable(scheduleList: RealmResults<RealmSchedule>) {
        val realm = Realm.getDefaultInstance()
        realm.use {
            // Works on unmanaged copies so totals can change without a write transaction; nothing
            // reaches the database until insertOrUpdate below.
            val list = it.copyFromRealm(tableList)
            for(table in list){
                if(table.whichGroup == tab || tab == -1){
                    table.points = 0
                    table.goalsScored = 0
                    table.goalsReceived = 0
                    table.goalDifference = 0
                }
            }
            for(schedule in scheduleList){
                var goalCount1 = 0
                var goalCount2 = 0
                var hasAScore = false
                // Only results with both sides set are counted; for example, results 2:1 and
                // null:3 give 2:1 and still mark the game as scored.
                for(result in schedule.resultList){
                    if(result.result1 != null && result.result2 != null){
                        goalCount1 += result.result1!!
                        goalCount2 += result.result2!!
                        hasAScore = true
                    }
                }

                val team1 = schedule.team1id
                val team2 = schedule.team2id
                // team1id and team2id are used directly as positions in the copied list, so each
                // id must match its table's index there.
                val table1 = list[team1]
                val table2  = list[team2]
                val points1 = table1!!.points + schedule.points1
                val points2 = table2!!.points + schedule.points2
                val goalsFor1 = table1.goalsScored + goalCount1
                val goalsAgainst1 = table1.goalsReceived + goalCount2
                val goalsFor2 = table2.goalsScored + goalCount2
                val goalsAgainst2 = table2.goalsReceived + goalCount1

                // Lowest tab among all schedules, so pointsPerGame slots start at zero: with tabs
                // 3 to 7, a game on tab 5 goes to slot 2.
                val minTab = scheduleList.min("tab")!!.toInt()

                //points per game for calculation of results
                if(hasAScore){
                    table1.points = points1
                    table2.points = points2
                    table1.goalsScored = goalsFor1
                    table1.goalsReceived = goalsAgainst1
                    table2.goalsScored = goalsFor2
                    table2.goalsReceived = goalsAgainst2
                    table1.goalDifference = goalsFor1 - goalsAgainst1
                    table2.goalDifference = goalsFor2 - goalsAgainst2
                    if (table1.pointsPerGame.isNotEmpty()) {
                        table1.pointsPerGame[(schedule.tab - minTab)] = schedule.points1
                        table2.pointsPerGame[(schedule.tab - minTab)] = schedule.points2
                    }
                } else {
                    // Unscored games mark their slot with -1; only table1's list is checked for
                    // being empty before both lists are written.
                    if(table1.pointsPerGame.isNotEmpty()) {
                        table1.pointsPerGame[(schedule.tab - minTab)] = -1
                        table2.pointsPerGame[(schedule.tab - minTab)] = -1
                    }
                }
            }
            // Realm does not allow opening a transaction inside a running one, so an existing
            // transaction is reused.
            if(!it.isInTransaction){
                it.executeTransaction {
                    realm.insertOrUpdate(list)
                }
            } else {
                it.insertOrUpdate(list)
            }
        }
        sortNewTable()
    }

    fun sortNewTable(){
        val list = if(tab == -1){
            tableList
        } else {
            tableList.where().equalTo("whichGroup", tab).findAll()
        }
        //sort list and save to database
        val copyList = CopyToUnManaged().copy(list)
        Collections.sort(copyList, TableCompare())
        val realm = Realm.getDefaultInstance()
        realm.use {
            if (realm.isInTransaction) {
                for (i in 0 until copyList.size) {
                    list.where().equalTo(
                        "id",
                        copyList[i].id
                    ).findFirst()!!.groupPosition = i
                }
            } else {
                realm.executeTransaction {
                    for (i in 0 until copyList.size) {
                        list.where().equalTo(
                            "id",
                            copyList[i].id
                        ).findFirst()!!.groupPosition = i
                    }
                }
            }
        }
    }
}
