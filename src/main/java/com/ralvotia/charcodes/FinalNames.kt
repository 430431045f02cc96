/*
 * Maps a round index counted back from the final to its label: 0 is the final, 1 the semifinal, 2
 * the quarterfinal, up to 7 for the round of 256, in long localized or fixed short form.
 */
package com.ralvotia.charcodes

import android.content.Context
import com.ralvotia.R

class FinalNames(context: Context) {
    private val finalList = arrayOf(context.getString(R.string.final_string), context.getString(R.string.semifinal),
        context.getString(R.string.quarterfinal),
        context.getString(R.string.round_16), context.getString(R.string.round_32), context.getString(R.string.round_64),
        context.getString(R.string.round_128), context.getString(R.string.round_256)
    )

    private val finalListShort = arrayOf("Fi", "SF", "QF", "16.", "32.", "64.", "128.", "256.")

    fun getLongFinalName(number: Int): String{
        // Indices outside 0 to 7 return an empty string.
        return if(number < finalList.size && number >= 0){
            finalList[number]
        } else {
            ""
        }
    }

    fun getShortFinalName(number: Int): String{
        return if(number < finalListShort.size && number >= 0){
            finalListShort[number]
        } else {
            ""
        }
    }
}
