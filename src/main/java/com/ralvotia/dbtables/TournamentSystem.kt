/*
 * Holds a tournament system's number, nickname and string.
 */
package com.ralvotia.dbtables

open class TournamentSystem (var number: Int, var systemNickName: String, var systemString: String)
