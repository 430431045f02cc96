/*
 * Plain holder of two nullable strings, filled from non-null constructor arguments.
 */
package com.ralvotia.dbtables

open class IdAndString(stringId: String, stringObject: String) {

    var stringId : String? = stringId
    var stringObject : String? = stringObject

}
