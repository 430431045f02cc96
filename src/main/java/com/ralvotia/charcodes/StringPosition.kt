package com.ralvotia.charcodes

class StringPosition {
    /**
     * Turns a 0-based group or position index into its 1-based ordinal label: 0 gives "1.", 2
     * gives "3.".
     */
    fun getSinglePosition(position: Int): String {
        return "${position + 1}."
    }
}
