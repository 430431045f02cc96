/*
 * Gives the table tab to update: 0 for league and first-round multiSport, -1 for second-round
 * multiSport, and otherwise the given tab.
 */
package com.ralvotia.tournament

class UpdateTableTab(private val tab: Int, private val tournament: String, private val whichRound: String) {

    fun update(): Int{

        return when(tournament){

            "league" -> 0

            "multiSport" -> {
                if(whichRound == "second") {
                    -1
                } else {
                    0
                }
            }
            else -> tab
        }

    }
}
