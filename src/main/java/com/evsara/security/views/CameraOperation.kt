package com.evsara.security.views

import android.hardware.Camera
import android.view.SurfaceHolder
import java.io.IOException

/**
 * The back camera of HealthScanActivity: shows its preview on a surface and hands single preview
 * frames (NV21 bytes with their width and height) to CommonHandler for decoding.
 */
@Suppress("DEPRECATION")
class CameraOperation {

    private var camera: Camera? = null

    @Throws(IOException::class)
    fun open(holder: SurfaceHolder) {
        val camera = Camera.open() ?: throw IOException("no back camera")
        this.camera = camera
        val parameters = camera.parameters
        // Keeps the code in focus while the phone moves closer to it.
        if (parameters.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            camera.parameters = parameters
        }
        // The screen is portrait and the back camera's sensor lies sideways.
        camera.setDisplayOrientation(90)
        camera.setPreviewDisplay(holder)
        camera.startPreview()
    }

    fun close() {
        camera?.stopPreview()
        camera?.release()
        camera = null
    }

    /**
     * Asks for the next preview frame. The callback runs on the thread that opened the camera; it
     * does not run once the camera is closed.
     */
    fun callbackFrame(callback: (data: ByteArray, width: Int, height: Int) -> Unit) {
        camera?.setOneShotPreviewCallback { data, camera ->
            val size = camera.parameters.previewSize
            callback(data, size.width, size.height)
        }
    }
}
