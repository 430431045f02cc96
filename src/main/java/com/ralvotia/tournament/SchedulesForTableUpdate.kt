/*
 * Maps a tournament type to "all" for league and multiSport, and to "tab" for every other type.
 */
package com.ralvotia.tournament

class SchedulesForTableUpdate(private val tournament: String) {

    fun allOrTab(): String{

        return when (tournament){
            "league", "multiSport" -> {
                "all"
            }
            else -> "tab"
        }
    }

}
