package com.ralvotia.dbtables

import io.realm.RealmList
import io.realm.RealmObject

open class MultiSportSettings : RealmObject {

    var sportName: String? = null
    var fieldName: String? = null
    /**
     * Starts as an empty list and is never null.
     */
    var gamePoints: RealmList<GamePoints> = RealmList()

    var isFirstRound: Boolean = false // this is for multi sports gamePoints in first round groups
    var isSecondRound: Boolean = false // for multi sports gamePoints in second round groups

    /**
     * Realm requires this empty constructor.
     */
    constructor()
}
