package com.evsara.security.views

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.text.TextUtils
import com.evsara.security.MyApplication
import com.evsara.security.global.Global
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import java.io.ByteArrayOutputStream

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
        val out = ByteArrayOutputStream()
        YuvImage(data, ImageFormat.NV21, width, height, null).compressToJpeg(Rect(0, 0, width, height), 90, out)
        val bytes = out.toByteArray()
        val frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // Turned upright, as the preview shows it (CameraOperation.open).
        val bitmap = Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, Matrix().apply { postRotate(90f) }, true)
        val options = HmsScanAnalyzerOptions.Creator().setHmsScanTypes(0)
            .setPhotoMode(true).create()
        val hmsScans = ScanUtil.decodeWithBitmap(activity, bitmap, options)
        post {
            if (quit) {
                return@post
            }
            if (hmsScans != null && hmsScans.isNotEmpty() && hmsScans[0] != null && !TextUtils.isEmpty(hmsScans[0].originalValue)) {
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

    /**
     * Stops decoding; called before the camera is closed.
     */
    fun quit() {
        quit = true
        removeCallbacksAndMessages(null)
        decodeThread.quit()
    }
}
