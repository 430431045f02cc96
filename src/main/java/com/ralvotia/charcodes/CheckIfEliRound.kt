/*
 * Decides whether a tab index lies past the group tabs, in an elimination round; for example,
 * withInter with groups 4 and 2 makes tab 6 onward of round "second" elimination.
 */
package com.ralvotia.charcodes

import com.ralvotia.dbtables.RealmSettings

class CheckIfEliRound {
    fun isEliRound(realmSettings: RealmSettings, tab: Int, whichRound: String): Boolean{
        return when(realmSettings.tournament){
            "withInter", "withGroupFinals" -> {
                val groups = realmSettings.numberOfGroups.first()!! + realmSettings.numberOfGroups[1]!!
                (whichRound == "second" && tab >= groups)
            }
            "multiSport" -> {
                tab >= realmSettings.multiSportSettings.where().equalTo("isFirstRound", true).findAll().size
            }
            else -> tab >= realmSettings.numberOfGroups[0]!!
        }
    }
}
