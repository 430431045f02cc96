/*
 * Decides whether a tab shows a group table or finals. league, withGroupFinals and multiSport
 * always give Table; other types give Finals once the tab passes the group tabs.
 */
package com.ralvotia.tournament

import com.ralvotia.dbtables.RealmSettings

class WhichUpdate(private val realmSettings: RealmSettings, private val tab: Int) {

    fun get(): String{

        return when(realmSettings.tournament){

            "withInter" -> {
                // withInter counts first-round and intermediate groups as table tabs, so with 4
                // and 2 groups, tab 6 is the first Finals tab. This needs a second numberOfGroups
                // entry.
                if (tab < realmSettings.numberOfGroups[0]!! + realmSettings.numberOfGroups[1]!! ){
                    "Table"
                } else {
                    "Finals"
                }
            }
            "league", "withGroupFinals", "multiSport" -> "Table"
            else -> {
                if (tab < realmSettings.numberOfGroups[0]!! ){
                    "Table"
                } else {
                    "Finals"
                }
            }

        }

    }
}
