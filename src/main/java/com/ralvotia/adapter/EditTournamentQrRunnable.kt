/*
 * Renders a tournament id as a square QR code with ZXing and shows it in an image view. The
 * encoding and pixel filling happen in run(). Only the final setImageBitmap is posted to the
 * activity's UI thread. An encoding failure is only printed, and the view is left unchanged.
 */
package com.ralvotia.adapter

import android.graphics.Bitmap
import android.graphics.Color
import android.util.TypedValue
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter

internal class EditTournamentQrRunnable(
        private val adapter: ExpandableListAdapter,
        private val tournamentId: String?,
        private val iv: ImageView
) : Runnable {

    // Renders a QR code of the tournament id and shows it in the image view
    override fun run() {
        val writer = QRCodeWriter()
        try {
            // 250 dp converted to pixels for the current screen, e.g. density 2.0 gives 500, so
            // the bitmap and matrix are 500 × 500.
            val width = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    250f,
                    adapter.context.resources.displayMetrics
            ).toInt()
            val bitMatrix = writer.encode(tournamentId, BarcodeFormat.QR_CODE, width, width)
            val bmp = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888)
            for (i in 0 until width) { // width
                for (j in 0 until width) { // height
                    // Each matrix cell maps to exactly one pixel, because the matrix was requested
                    // at the bitmap's own size.
                    bmp.setPixel(i, j, if (bitMatrix[i, j]) Color.BLACK else Color.WHITE)
                }
            }
            // The view can only be changed on the UI thread, so the finished bitmap is handed over
            // there.
            adapter.activity.runOnUiThread { iv.setImageBitmap(bmp) }
        } catch (e: WriterException) {
            e.printStackTrace()
        }
    }
}
