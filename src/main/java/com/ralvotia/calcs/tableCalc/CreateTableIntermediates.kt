/*
 * Sizes and labels the intermediate-round table, which draws teams from the first-stage groups.
 * create makes teamsInIntermediate empty rows. updateTable first spreads the evenly divisible
 * places of every group over the intermediate groups. It then gives the leftover places to the
 * best teams at the next group position, ranked by sorting CopyToUnManaged copies. Rows form
 * consecutive blocks of numberOfRounds per intermediate group, and the tasks behave as in the
 * finals table.
 */
package com.ralvotia.calcs.tableCalc

import android.content.Context
import android.widget.Toast

import calcs.CharForNumber

import com.ralvotia.R
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.RealmTable
import com.ralvotia.dbtables.TableCompare

import io.realm.RealmList

import java.util.Collections
import java.util.UUID

import kotlin.math.floor

class CreateTableIntermediates {

   fun create(realmSettings: RealmSettings): RealmList<RealmTable>{

      val groups = realmSettings.numberOfGroups.first()!!
      val qualificants = realmSettings.teamsInIntermediate

      val returnList = RealmList<RealmTable>()

      for (i in 0 until qualificants) {
         val item = RealmTable()
         item.id = UUID.randomUUID().toString()
         item.sportId =realmSettings.sportId
         item.teamId = i
         item.whichGroup = groups
         returnList.add(item)
      }
      return returnList
   }
   fun updateTable(context: Context,
                   realmSettings: RealmSettings,
                   task: String,
                   isActive: Boolean) {


      val groups = realmSettings.numberOfGroups.first()!!
      val qualificants = realmSettings.teamsInIntermediate

      // Every group sends teamsPerRound teams, and leftoverPlaces places are left over. For example,
      // 10 qualificants over 4 groups give 2 per group with 2 left over.
      val teamsPerRound = floor((qualificants * 1.0) / groups).toInt()
      val leftoverPlaces = qualificants % groups
      val groupsPerRound = realmSettings.numberOfGroups[1]!!
      // This is the number of rows per intermediate group, so 10 qualificants over 2 groups give
      // 5.
      val numberOfRounds = (qualificants * 1.0 / groupsPerRound).toInt()

      val groupTable = RealmSettings.getTableList(
         realmSettings,
         "first",
         "groupAndPosition")
      val intermediateTable = RealmSettings.getTableList(
         realmSettings,
         "second",
         "teamId")
      var position = 0

      var groupNumber = 0
      for (grp in 0 until groups) {

         for (r in 0 until teamsPerRound) {

            // round is the row inside an intermediate group and rounds is the intermediate group,
            // so position 3 with 2 groups per round gives round 1 and rounds 1.
            val round:Int =
               floor(position * 1.0 / groupsPerRound).toInt()
            val rounds = position - (round * groupsPerRound)

            val specialEven = groupsPerRound % 2 == 0
            val even = floor(((position * 1.0) / groupsPerRound)).toInt() % 2 == 0

            // When groupsPerRound is even, odd rounds take places in reverse. With 8 qualificants,
            // 4 groups and 2 intermediate groups, group A sends its 1st to group 4 and its 2nd to
            // group 5, while group B sends its 2nd to group 4 and its 1st to group 5.
            val place = if (specialEven && !even) {
               teamsPerRound - r - 1
            } else {
               r
            }

            groupNumber = rounds + groups
            // Picks row round of block rounds.
            val index = round + rounds * numberOfRounds

            val elementAt = intermediateTable[index]

            when (task) {
               "initialize" -> {
                  elementAt!!.whichGroup = groupNumber
                  elementAt.groupPosition = round
                  elementAt.team = "${place + 1}. Group ${CharForNumber().getCharForNumber(grp)}"

               }
               "update" -> {
                  val teamName = if (isActive) {
                     groupTable.where()
                        .equalTo("whichGroup", grp).and()
                        .equalTo("groupPosition", place)
                        .findFirst()!!.team
                  } else {
                     "${place + 1}. Group ${CharForNumber().getCharForNumber(grp)}"
                  }
                  elementAt!!.team = teamName
               }
            }
            position++
         }
      }
      // Teams at groupPosition teamsPerRound, the first place not handed out above, compete for
      // the leftover places. Their sorted order decides which team takes leftover place r.
      val specialRound = groupTable.where().equalTo("groupPosition", teamsPerRound).findAll()
      val unmanagedTable = CopyToUnManaged().copy(specialRound)
      Collections.sort(unmanagedTable, TableCompare())

      // the remaining places go to the best teams at position teamsPerRound of the first groups
      var pastRound = floor(((leftoverPlaces - 1) * 1.0) /groupsPerRound).toInt() + 1
      var rounds = groupNumber - groups
      for (r in 0 until leftoverPlaces) {
         // Counts down from the last leftover place. rounds goes up while round stays the same,
         // wrapping past the last intermediate group, and resets to 0 when it changes.
         val round = floor(((leftoverPlaces - r - 1) * 1.0) /groupsPerRound).toInt() + 1
         if (round == pastRound) {
            rounds = (rounds + 1) % groupsPerRound
         } else {
            rounds = 0
         }
         // With 10 qualificants, 4 groups and 2 intermediate groups, both leftover places get
         // round 1 and place 4, while rounds goes 0 then 1. They land at rows 4 and 9, the last
         // row of each block.
         val place = numberOfRounds - round

         val index = (numberOfRounds * rounds) + place

         // An exception for one place, such as an index past the table or fewer sorted teams than
         // places, is printed and shown as a not_supported toast, and the loop goes on.
         try {
            val elementAt = intermediateTable[index]

            when (task) {
               "initialize" -> {
                  elementAt!!.whichGroup = groups + rounds
                  elementAt.groupPosition = place
                  elementAt.team = "${(r + 1)}. Group ${teamsPerRound + 1}."
               }
               "update" -> {
                  val teamName = if (isActive) {
                     unmanagedTable[r].team
                  } else {
                     "${(r + 1)}. Group ${teamsPerRound + 1}."
                  }
                  elementAt!!.team = teamName
               }
            }
         } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context,context.getString(R.string.not_supported), Toast.LENGTH_LONG).show()
         }
         pastRound = round
      }
   }
}
