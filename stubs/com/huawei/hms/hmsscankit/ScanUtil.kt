// Stands in for Huawei Scan Kit (com.huawei.hms; not served): small working replacement, decodes the QR code (or
// other code) in a picture with zxing core and gives its text, or no result when the picture holds none.
package com.huawei.hms.hmsscankit

import android.content.Context
import android.graphics.Bitmap
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions

object ScanUtil {

    fun decodeWithBitmap(context: Context, bitmap: Bitmap, options: HmsScanAnalyzerOptions): Array<HmsScan> {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val text = decode(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)) ?: return emptyArray()
        return arrayOf(HmsScan(text))
    }

    // the text of the code in the picture, null when there is none
    internal fun decode(source: LuminanceSource): String? {
        return try {
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
        } catch (e: ReaderException) {
            null
        }
    }
}
