/*
 * Turns an index from 0 to 25 into a capital letter A to Z, otherwise null, and stores it.
 */
package calcs

class CharForNumber {
    var character: String? = null
        private set

    constructor()
    constructor(number: Int) {
        getCharForNumber(number)
    }

    fun getCharForNumber(i: Int): String? {
        character = if(i > -1 && i < 26)
            (65 + i).toChar().toString()
        else null
        return character
    }
}
