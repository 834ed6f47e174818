package com.evsara.security.views

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.text.TextUtils
import com.evsara.security.MyApplication
import com.evsara.security.global.Global
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions

/**
 * Decodes HealthScanActivity's camera frames one by one on its own thread until one holds a code.
 * Then the frame goes to myApplication.bitmap and the activity finishes with RESULT_OK and the
 * code's text under SCAN_DATA.
 */
class CommonHandler(
    private val activity: Activity,
    private val cameraOperation: CameraOperation,
    @Suppress("UNUSED_PARAMETER") mode: Int, // the caller's decode mode; every code type is decoded
    private val myApplication: MyApplication
) : Handler(Looper.getMainLooper()) {

    private val decodeThread = HandlerThread("DecodeThread")
    private val decodeHandler: Handler
    @Volatile
    private var quit = false

    init {
        decodeThread.start()
        decodeHandler = Handler(decodeThread.looper)
        restart()
    }

    private fun restart() {
        cameraOperation.callbackFrame { data, width, height ->
            decodeHandler.post { decode(data, width, height) }
        }
    }

    private fun decode(data: ByteArray, width: Int, height: Int) {
        val bitmap = upright(data, width, height)
        val options = HmsScanAnalyzerOptions.Creator().setHmsScanTypes(0)
            .setPhotoMode(true).create()
        val hmsScans = ScanUtil.decodeWithBitmap(activity, bitmap, options)
        post {
            if (quit) {
                return@post
            }
            if (hmsScans.isNotEmpty() && !TextUtils.isEmpty(hmsScans[0].originalValue)) {
                myApplication.bitmap = bitmap
                val intent = Intent()
                intent.putExtra(Global.SCAN_DATA, hmsScans[0].originalValue)
                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()
            } else {
                restart()
            }
        }
    }

    // The NV21 frame as colour pixels, turned upright as the preview shows it (CameraOperation.open).
    private fun upright(data: ByteArray, width: Int, height: Int): Bitmap {
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val luma = data[y * width + x].toInt() and 0xff
                // one V and U pair after the Y plane for each 2x2 block
                val chroma = width * height + y / 2 * width + (x and 1.inv())
                val v = (data[chroma].toInt() and 0xff) - 128
                val u = (data[chroma + 1].toInt() and 0xff) - 128
                pixels[x * height + height - 1 - y] = Color.rgb(
                    (luma + 1.402f * v).toInt().coerceIn(0, 255),
                    (luma - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255),
                    (luma + 1.772f * u).toInt().coerceIn(0, 255)
                )
            }
        }
        return Bitmap.createBitmap(pixels, height, width, Bitmap.Config.ARGB_8888)
    }

    /**
     * Stops decoding; called before the camera is closed.
     */
    fun quit() {
        quit = true
        removeCallbacksAndMessages(null)
        decodeThread.quit()
    }
}
