package com.ralvotia.charcodes

class IsPowerOfTwo {
    /**
     * Reads as (x and (x - 1)) == 0: 8 and 7 is 0, 6 and 5 is 4.
     */
    fun isPowerOfTwo(x: Int): Boolean {
        // First x in the below expression is for the case when x is 0
        return x != 0 && x and x - 1 == 0
    }
}
