/*
 * Builds the Excel schedule for one tournament inside the constructor. It renders the tournament
 * ID as a QR bitmap, saves it in the Tournaments folder on external storage, reads that file back
 * and anchors it at the top of a new workbook. It then writes two title lines beside the image, a
 * header row, and one row per filtered schedule entry. Finally it writes the workbook to the path
 * from SaveAtLocation.
 */
package com.ralvotia.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.util.TypedValue

import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.ralvotia.R
import com.ralvotia.charcodes.DateString
import com.ralvotia.charcodes.TeamString
import com.ralvotia.dbtables.RealmSettings

import io.realm.Sort

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.ss.usermodel.VerticalAlignment
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.util.IOUtils
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/**
 * This class saves schedule in excel sheet format
 */
class SaveExcelSheet @Throws(IOException::class) constructor(context: Context, realmSettings: RealmSettings, isSortByTime: Boolean) {
	init {

		/**
		 * generate QR code of tournamentID
		 */
		val tournamentId = realmSettings.tournamentId
		val qrCodeWriter = QRCodeWriter()
		// This is the folder SaveAtLocation uses. It is created here as well because the image is
		// written before SaveAtLocation is built.
		val root = File(Environment.getExternalStorageDirectory(), "Tournaments")
		if (!root.exists()) root.mkdirs()	//create tournament folder to store the schedule
		val fileImage = "/${realmSettings.sport}.jpg"
		val thumbnailPath = File(root, fileImage)
		try {
			val res = context.resources
			// Side of the square code in pixels: 250 dp scaled by screen density, so a density of
			// 2.0 gives 500 px.
			val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250F, res.displayMetrics).toInt()
			// A null tournamentId throws NullPointerException here, and neither catch below
			// handles it.
			val bitMatrix = qrCodeWriter.encode(tournamentId!!, BarcodeFormat.QR_CODE, size, size)
			val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
			for (x in 0 until size) {
				for (y in 0 until size) {
					bitmap.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
				}
			}
			// The bytes are PNG despite the .jpg name, which matches PICTURE_TYPE_PNG below. PNG
			// ignores the quality value, and use closes the stream.
			FileOutputStream(thumbnailPath).use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
		} catch (e: WriterException) {
			e.printStackTrace()
		} catch (e: IOException) {
			e.printStackTrace()
		}

		val fileLocation = SaveAtLocation(realmSettings).fileLocation //get current path of the schedule
		val wb = XSSFWorkbook()
		val sheet = wb.createSheet("Sheet1") //creating a sheet
		val imagePath = Environment.getExternalStorageDirectory().toString()+"/Tournaments/"+realmSettings.sport+".jpg"
		val fis = FileInputStream(imagePath)
		val bytes = IOUtils.toByteArray(fis)
		val pictureIndex = wb.addPicture(bytes, Workbook.PICTURE_TYPE_PNG)
		fis.close()
		//insert tournament QR image
		var drawing = sheet.createDrawingPatriarch()
		val helper = wb.creationHelper
		val anchor = helper.createClientAnchor()
		// The anchor runs from the top of column 1, row 0 to the top-left of column 2, row 6. So
		// the picture fills column 1 over rows 0 to 5, beside the titles in column 2.
		anchor.setCol1(1)
		anchor.row1 = 0
		anchor.setCol2(2)
		anchor.row2 = 6
		drawing.createPicture(anchor, pictureIndex)

		//put the description : upper left corner
		var row = sheet.createRow(1)
		var cell = row.createCell(2)
		cell.setCellValue(context.getString(R.string.schedule_of) + " " + realmSettings.sport)

		row = sheet.createRow(3)
		cell = row.createCell(2)
		cell.setCellValue(context.getString(R.string.made_with))

		// Row 7 holds the headers, and each schedule entry takes the next row from 8 on.
		var rowStart = 8 //start below line 7
		val cellStart = 0
		val cellEnd = 6

		var groupStage = true
		// Only entries whose maxRanking is at most playedOutPlaces are listed, ordered by dateTime
		// or by tab then sortOrder.
		val results = if (isSortByTime) realmSettings.realmSchedules.where().lessThanOrEqualTo("maxRanking", realmSettings.playedOutPlaces).findAll().sort("dateTime")
		else realmSettings.realmSchedules.where().lessThanOrEqualTo("maxRanking", realmSettings.playedOutPlaces).findAll().sort("tab", Sort.ASCENDING, "sortOrder", Sort.ASCENDING)
		for (realmSchedule in results) {

			//equal Table
				row = sheet.createRow(7)
				val equalTablerow = sheet.createRow(rowStart)
				for (j in cellStart..cellEnd) {

					val styleWithBorder = wb.createCellStyle()
					styleWithBorder.borderBottom = BorderStyle.MEDIUM
					val styleWithBorderC = wb.createCellStyle()
					styleWithBorderC.borderBottom = BorderStyle.MEDIUM
					styleWithBorderC.alignment = HorizontalAlignment.CENTER
					var headerCell = row.createCell(j)
					headerCell.cellStyle = styleWithBorder

					cell = equalTablerow.createCell(j)
					val styleLeft = wb.createCellStyle()
					styleLeft.verticalAlignment = VerticalAlignment.CENTER
					val styleCenter = wb.createCellStyle()
					styleCenter.alignment = HorizontalAlignment.CENTER
					styleCenter.wrapText = true
					styleCenter.verticalAlignment = VerticalAlignment.CENTER
					val styleRight = wb.createCellStyle()
					styleRight.alignment = HorizontalAlignment.RIGHT
					styleRight.verticalAlignment = VerticalAlignment.CENTER
					// True when the entry's tab is at or past the number of group tabs. For
					// example, withInter with numberOfGroups [4, 2] gives true from tab 6 on;
					// multiSport counts first-round sport settings instead.
					groupStage = if (realmSettings.tournament == "withInter" || realmSettings.tournament == "withGroupFinals") {
						realmSchedule.tab >= realmSettings.numberOfGroups[0]!! + realmSettings.numberOfGroups[1]!!
					} else if (realmSettings.tournament=="multiSport") {
						realmSchedule.tab >= realmSettings.multiSportSettings.where().equalTo("isFirstRound", true).findAll().size
					} else {
						realmSchedule.tab >= realmSettings.numberOfGroups[0]!!
					}

					when (j) {
						0 -> {
							headerCell.setCellValue(context.getString(R.string.game_id))
							cell.setCellValue(realmSchedule.gameIdString)
							cell.cellStyle = styleCenter
						}
						1 -> {
							headerCell.setCellValue(context.getString(R.string.time))
							cell.setCellValue(DateString(realmSchedule).getDateString())
							cell.cellStyle = styleLeft
						}
						2 -> {
							headerCell.setCellValue(context.getString(R.string.team) + " 1")
							headerCell.cellStyle = styleWithBorderC
							// Tables ordered by group, then position, go to TeamString with true
							// for the first team; column 4 passes false.
							var tablesSorted = realmSettings.realmTables.sort("whichGroup", Sort.ASCENDING, "groupPosition", Sort.ASCENDING)
							cell.setCellValue(TeamString(realmSettings, realmSchedule, tablesSorted, true, groupStage).getTeamString())
							cell.cellStyle = styleRight
						}
						3 -> {
							headerCell.setCellValue("Result")
							headerCell.cellStyle = styleWithBorderC
							var result = ""
							var rIndex = 0
							for (res in realmSchedule.resultList) {
								// Each pair becomes "a:b", a side printing "null" is left blank,
								// and pairs are joined by newlines. So (3,1) and (null,2) give
								// "3:1\n:2", and an empty list gives an empty cell.
								result = result + (if (res.result1.toString() == "null") "" else res.result1.toString()) + ":" + if (res.result2.toString() == "null") "" else res.result2.toString()
								rIndex++
								if (rIndex < realmSchedule.resultList.size) {
									result += "\n"
								}
							}

							cell.setCellValue(result)
							cell.cellStyle = styleCenter
						}
						4 -> {
							headerCell.setCellValue(context.getString(R.string.team) + " 2")
							headerCell.cellStyle = styleWithBorderC
							var tablesSorted = realmSettings.realmTables.sort("whichGroup", Sort.ASCENDING, "groupPosition", Sort.ASCENDING)
							cell.setCellValue(TeamString(realmSettings, realmSchedule, tablesSorted, false, groupStage).getTeamString())
							cell.cellStyle = styleLeft
						}
						5 -> {
							headerCell.setCellValue(context.getString(R.string.location))
							cell.setCellValue(realmSchedule.location)
							cell.cellStyle = styleLeft
						}
						6 -> {
							headerCell.setCellValue(context.getString(R.string.referee))
							cell.setCellValue(realmSchedule.referee)
							cell.cellStyle = styleLeft
						}
					}
				} //for each column
				rowStart++
		}
		// Widths are in 1/256 of a character, so 2000 is about 7.8 characters.
		sheet.setColumnWidth(0, 2000)
		sheet.setColumnWidth(1, 5000)
		sheet.setColumnWidth(2, 7000)
		sheet.setColumnWidth(3, 4000)
		sheet.setColumnWidth(4, 7000)
		sheet.setColumnWidth(5, 4000)
		sheet.setColumnWidth(6, 4000)

		//write the workbook to the file
		try {
			// Replaces any existing <sport>.xlsx. Write errors are only logged, so the caller gets
			// no exception.
			val fos = FileOutputStream(fileLocation)
			wb.write(fos)
			fos.close()
			wb.close()

		} catch (e: IOException) { //Catch block for the output stream

			e.printStackTrace()
		}
	}
}
