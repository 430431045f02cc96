/*
 * Realm object holding points for a diffMin to diffMax range; the secondary constructor sets all
 * three fields at once.
 */
package com.ralvotia.dbtables

import io.realm.RealmObject

open class GamePoints() : RealmObject() {
    var points: Int = 0
    var diffMin: Int = 0
    var diffMax: Int = 0

    constructor(points: Int, diffMin: Int, diffMax: Int) : this() {
        this.points = points
        this.diffMin = diffMin
        this.diffMax = diffMax
    }
}
