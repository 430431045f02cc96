/*
 * Stores one flag, whether the app is on its first launch, in a private preferences file named
 * "welcome". It reads true until something sets it, and each set is committed at once.
 */
package com.ralvotia.helpers

import android.content.Context
import android.content.SharedPreferences

class PrefManager(context: Context) {

	// Shared Preferences
	private val pref: SharedPreferences = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE)
	private val editor: SharedPreferences.Editor = pref.edit()

	var isFirstTimeLaunch: Boolean
		get() = pref.getBoolean(IS_FIRST_TIME_LAUNCH, true)
		set(isFirstTime) {
			editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime)
			editor.commit()
		}

	init {
		// Applies the new editor before any put, so it writes nothing.
		editor.apply()
	}

	companion object {
		// shared pref mode
		private const val PRIVATE_MODE = Context.MODE_PRIVATE

		// Shared preferences file name
		private const val PREF_NAME = "welcome"

		private const val IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch"
	}
}
