/*
 * Runs the point calculation for one schedule on construction: multiSportPoints for the multiSport
 * tournament type and getPoints for every other type.
 */
package com.ralvotia.tournament

import com.ralvotia.calcs.CalcPoints
import com.ralvotia.dbtables.RealmSchedule
import com.ralvotia.dbtables.RealmSettings

class ChooseCalcPoints(realmSettings: RealmSettings, realmSchedule: RealmSchedule) {

    init {
        if ("multiSport" == realmSettings.tournament) {
            CalcPoints(realmSchedule, realmSettings).multiSportPoints()
        } else {
            CalcPoints(realmSchedule, realmSettings).getPoints()
        }
    }
}
