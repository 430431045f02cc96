/*
 * A Realm record of one user's permission flags, keyed by a required unique permissionsId. Every
 * flag starts false, so a new record grants nothing until flags are set.
 */
package com.ralvotia.dbtables

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class RealmPermissions() : RealmObject() {
    // Properties
    @PrimaryKey
    @Required
    var permissionsId: String
    var userId: String
    var userName: String
    var isEditTournament: Boolean = false
    var isAddSport: Boolean = false
    var isEditAll: Boolean = false
    var isAddNews: Boolean = false
    var isInsertResult: Boolean = false
    var isModifyInScheduleView: Boolean = false
    var isChangeSettings: Boolean = false
    var isChangeTeams: Boolean = false
    var isChangePermission: Boolean = false

    // Default values
    init {
        // "hasNoId" marks an id or user that was never assigned.
        permissionsId = "hasNoId"
        userId = "hasNoId"
        userName = ""
    }
}
