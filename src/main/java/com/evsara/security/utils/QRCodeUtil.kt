package com.evsara.security.utils

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Square QR code bitmaps (zxing): black, or in the colour of a person's or a company's code.
 */
class QRCodeUtil {
    companion object {

        private val GREEN = Color.parseColor("#2E7D32")
        private val YELLOW = Color.parseColor("#F9A825")
        private val RED = Color.parseColor("#C62828")

        fun createQRCode(content: String, size: Int): Bitmap {
            return draw(content, size, Color.BLACK)
        }

        /**
         * A security guard's code: color "1" red, "2" yellow, anything else green.
         */
        fun createQRCode(content: String, size: Int, color: String?): Bitmap {
            return draw(content, size, when (color) {
                "1" -> RED
                "2" -> YELLOW
                else -> GREEN
            })
        }

        /**
         * A company's code holds its id: color "1" green, "2" yellow, "3" red, anything else black.
         */
        fun createCompanyQRCode(companyId: String, size: Int, color: String?): Bitmap {
            return draw(companyId, size, when (color) {
                "1" -> GREEN
                "2" -> YELLOW
                "3" -> RED
                else -> Color.BLACK
            })
        }

        private fun draw(content: String, size: Int, color: Int): Bitmap {
            val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
            val pixels = IntArray(size * size)
            for (y in 0 until size) {
                for (x in 0 until size) {
                    pixels[y * size + x] = if (matrix.get(x, y)) color else Color.WHITE
                }
            }
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size)
            return bitmap
        }
    }
}
