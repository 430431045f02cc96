package com.ralvotia.dbtables

import io.realm.RealmObject

/**
 * Realm object with two nullable result ints; the secondary constructor leaves sort at 0.
 */
open class RealmGameResult() : RealmObject() {
    var result1: Int? = null
    var result2: Int? = null
    var sort: Int = 0

    constructor(result1: Int?, result2: Int?) : this() {
        this.result1 = result1
        this.result2 = result2
    }

}
