/*
 * Deletes from Realm everything attached to one sport's settings. Nested lists (results, game
 * points) are deleted before their parent lists. It needs an open write transaction.
 */
package com.ralvotia.cruds

import com.ralvotia.dbtables.RealmSettings

class DeleteSport(realmSettings: RealmSettings) {
    init {
        val realmSchedules = realmSettings.realmSchedules
        // Each schedule's results are deleted first because they can no longer be reached once the
        // schedules are gone.
        for (oneRealmSchedule in realmSchedules) {
            oneRealmSchedule.resultList.deleteAllFromRealm()
        }
        realmSchedules.deleteAllFromRealm()
        realmSettings.realmTables.deleteAllFromRealm()
        realmSettings.permissionsRealmList.deleteAllFromRealm()
        val multipleGameSettingsRealmList = realmSettings.multiSportSettings
        for (oneMultipleGameSetting in multipleGameSettingsRealmList) {
            oneMultipleGameSetting.gamePoints.deleteAllFromRealm()
        }
        multipleGameSettingsRealmList.deleteAllFromRealm()
    }
}
