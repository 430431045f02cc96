/*
 * A Realm-stored news entry tied to a tournament, with a timestamp, header and body.
 */
package com.ralvotia.dbtables

import io.realm.RealmObject

open class RealmNews() : RealmObject() {
    // Properties
    var tournamentId: String
    var tournamentString: String
    var timestamp: Long = 0
    var header: String
    var body: String

    // Default values
    init {
        // Empty strings let the non-null properties start valid before callers fill them.
        tournamentId = ""
        tournamentString = ""
        header = ""
        body = ""
    }
}
