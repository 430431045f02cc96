/*
 * Holds a settings string together with its object and shown name.
 */
package com.ralvotia.dbtables

open class SettingStrings {
    var settingsString: String? = null
    var `object`: String? = null
    var shownName: String? = null

    /**
     * Leaves all three fields null.
     */
    constructor(){

    }

    constructor(settingsString: String, `object`: String, shownName: String) {
        this.settingsString = settingsString
        this.`object` = `object`
        this.shownName = shownName
    }
}
