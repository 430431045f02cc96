package com.ralvotia.helpers

import android.os.Environment

import com.ralvotia.dbtables.RealmSettings

import java.io.File

/**
 * This class defines where the excel sheet is saved and creates the folder for it
 */
class SaveAtLocation( realmSettings: RealmSettings) {
	val fileLocation: File
	/**
	 * One file per sport, e.g. sport "Tennis" gives Tennis.xlsx, replaced on each save.
	 */
	val fileName = realmSettings.sport + ".xlsx"

	init {
		val root = File(Environment.getExternalStorageDirectory(), "Tournaments")
		if (!root.exists()) {
			root.mkdirs()
		}
		fileLocation = File(root, "/$fileName")
	}
}
