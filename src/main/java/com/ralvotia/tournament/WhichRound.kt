/*
 * Decides whether a tab belongs to the first or second round; tabs from the first-round group
 * count upward are second round.
 */
package com.ralvotia.tournament

import com.ralvotia.dbtables.RealmSettings

class WhichRound(private val realmSettings: RealmSettings, private val tab: Int) {

    fun getWhichRound(): String{

        var whichRound = "first"

        when(realmSettings.tournament){

            "withGroupFinals", "withInter" -> {
                // With 4 first-round groups, tabs 0 to 3 are first and tab 4 onward second.
                // Unlisted types are always first.
                if(tab >= realmSettings.numberOfGroups[0]!!){
                    whichRound = "second"
                }
            }

            "multiSport" -> {
                if(tab >= realmSettings.multiSportSettings.where().equalTo("isFirstRound", true).findAll().size){
                    whichRound = "second"
                }
            }
        }

        return whichRound
    }



}
