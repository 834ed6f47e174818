// Stands in for Huawei Scan Kit (com.huawei.hms; not served): small working replacement, a view with the back
// camera's preview (android.hardware.Camera) whose frames are decoded one by one with zxing, on a thread of its
// own, until one holds a code; the callback then gets it on the main thread. The whole frame is decoded (the
// bounding box is not used). Without a camera, or without the permission, the view stays blank.
package com.huawei.hms.hmsscankit

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.hardware.Camera
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.google.zxing.PlanarYUVLuminanceSource
import com.huawei.hms.ml.scan.HmsScan
import java.io.IOException

@Suppress("DEPRECATION")
class RemoteView private constructor(context: Context) : SurfaceView(context), SurfaceHolder.Callback {

    class Builder {
        private var context: Activity? = null

        fun setContext(context: Activity): Builder {
            this.context = context
            return this
        }

        fun setBoundingBox(rect: Rect): Builder {
            return this
        }

        fun setFormat(format: Int): Builder {
            return this
        }

        fun build(): RemoteView {
            return RemoteView(context!!)
        }
    }

    private val decodeThread = HandlerThread("RemoteViewDecode")
    private lateinit var decodeHandler: Handler
    private var callback: OnResultCallback? = null
    private var camera: Camera? = null
    private var resumed = false
    private var surfaceReady = false

    fun setOnResultCallback(callback: OnResultCallback) {
        this.callback = callback
    }

    fun onCreate(savedInstanceState: Bundle?) {
        decodeThread.start()
        decodeHandler = Handler(decodeThread.looper)
        holder.addCallback(this)
    }

    fun onStart() {}

    fun onResume() {
        resumed = true
        openCamera()
    }

    fun onPause() {
        resumed = false
        closeCamera()
    }

    fun onStop() {}

    fun onDestroy() {
        closeCamera()
        decodeThread.quit()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        openCamera()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        closeCamera()
    }

    private fun openCamera() {
        if (!resumed || !surfaceReady || camera != null) return
        try {
            val camera = Camera.open() ?: return
            this.camera = camera
            val parameters = camera.parameters
            if (parameters.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                camera.parameters = parameters
            }
            // the screen is portrait and the back camera's sensor lies sideways
            camera.setDisplayOrientation(90)
            camera.setPreviewDisplay(holder)
            camera.startPreview()
            nextFrame()
        } catch (e: IOException) {
            closeCamera()
        } catch (e: RuntimeException) {
            // no camera, or no permission to use it
            closeCamera()
        }
    }

    private fun closeCamera() {
        camera?.stopPreview()
        camera?.release()
        camera = null
    }

    private fun nextFrame() {
        camera?.setOneShotPreviewCallback { data, camera ->
            val size = camera.parameters.previewSize
            decodeHandler.post {
                val text = ScanUtil.decode(
                    PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
                )
                post {
                    if (camera != this.camera) return@post
                    if (text == null) nextFrame() else callback?.onResult(arrayOf(HmsScan(text)))
                }
            }
        }
    }
}
