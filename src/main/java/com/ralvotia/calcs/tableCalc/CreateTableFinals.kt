/*
 * Creates and labels the finals table rows, which are filled from the first-stage groups. create
 * makes one empty row for each group in each round. updateTable walks those rows in teamId order
 * and gives each round its own finals group, holding the same placing from every group.
 * "initialize" writes the group, position and a placeholder label, and "update" replaces the label
 * with the real team when isActive is set.
 */
package com.ralvotia.calcs.tableCalc

import calcs.CharForNumber

import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.RealmTable

import io.realm.RealmList

import java.util.UUID

class CreateTableFinals {
   fun create(settings: RealmSettings) : RealmList<RealmTable> {
      val returnList = RealmList<RealmTable>()

      val groups = settings.numberOfGroups[0]!!
      // For example, 4 groups and 2 rounds give 8 rows.
      val numberOfRounds = groups * settings.numberOfGroups[1]!!

      for (i in 0 until numberOfRounds) {
         val item = RealmTable()
         item.id = UUID.randomUUID().toString()
         item.sportId = settings.sportId
         item.whichGroup = groups
         item.teamId = i
         returnList.add(item)
      }
      return returnList
   }
   fun updateTable(realmSettings: RealmSettings, task: String, isActive: Boolean) {

      val groups = realmSettings.numberOfGroups.first()!!
      val numberOfRounds = realmSettings.numberOfGroups[1]!!

      val groupTable = RealmSettings.getTableList(
         realmSettings,
         "first",
         "groupAndPosition")
      val finalsTable = RealmSettings.getTableList(
         realmSettings,
         "second",
         "teamId")

      var position = 0

      for (round in 0 until numberOfRounds) {
         for (j in 0 until groups) {
            // With 4 groups, round 0 fills rows 0 to 3 with the first-placed teams of groups A to
            // D, and round 1 fills rows 4 to 7 with the second-placed teams.
            val elementAt = finalsTable[position]

            when (task) {
               "initialize" -> {
                  elementAt!!.whichGroup  = groups + round
                  elementAt.groupPosition  = j
                  elementAt.team = "${round + 1}. Group ${CharForNumber().getCharForNumber(j)}"
               }
               "update" -> {
                  val teamName = if (isActive) {
                     // Looks up the team at place round of group j, which must have a row there.
                     groupTable.where()
                        .equalTo("whichGroup", j).and()
                        .equalTo("groupPosition", round)
                        .findFirst()!!.team
                  } else {
                     "${round +1}. Group ${CharForNumber().getCharForNumber(j)}"
                  }
                  elementAt!!.team = teamName
               }
            }
            position++
         }
      }
   }
}
