/*
 * Shows a full-screen camera preview with a scan line animated down it, opening the camera only
 * once a surface exists. isShow records whether the surface is live: onResume opens the camera at
 * once when it is, and otherwise registers SurfaceCallBack so that surfaceCreated does it. onPause
 * quits and drops the CommonHandler before closing the camera, so each resume builds a fresh
 * handler.
 */
package com.evsara.security.activity

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView

import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.views.CameraOperation
import com.evsara.security.views.CommonHandler
import com.zhy.autolayout.AutoLayoutActivity

import java.io.IOException

class HealthScanActivity : AutoLayoutActivity() {

    private lateinit var surfaceHolder: SurfaceHolder
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume and onPause use it to choose
     * between opening the camera directly and going through the holder callback.
     */
    private var isShow: Boolean = false
    private lateinit var cameraOperation: CameraOperation
    private lateinit var surfaceCallBack: SurfaceCallBack
    private var handler: CommonHandler? = null
    private lateinit var myApplication: MyApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_health_scan)
        initView()
        myApplication = getApplication() as MyApplication
        cameraOperation = CameraOperation()

        surfaceCallBack = SurfaceCallBack()
        val view = findViewById<SurfaceView>(R.id.surfaceView)
        adjustSurface(view)

        // Must be set here, before onResume first uses it to add the callback.
        surfaceHolder = findViewById<SurfaceView>(R.id.surfaceView).holder
        isShow = false
    }

    // Scales the preview to a 1080x1920 frame covering the screen, centring the overflow.
    private fun adjustSurface(cameraPreview: SurfaceView) {
        val layoutParams = cameraPreview.layoutParams as FrameLayout.LayoutParams
        if (getSystemService(Context.WINDOW_SERVICE) == null) {
            return
        }
        val display = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val point = Point()
        display.getRealSize(point)
        val deviceWidth = point.x.toFloat()
        val deviceHeight = point.y.toFloat()
        val widthRatio = deviceWidth / 1080f
        val heightRatio = deviceHeight / 1920f
        // The larger ratio wins so the 1080x1920 frame covers both axes; a 1080x2340 screen gives
        // ratios 1.0 and 1.21875, so the else branch makes width 1316 and leftMargin -118,
        // cropping 118 px off each side.
        if (widthRatio > heightRatio) {
            val height = (1920 * widthRatio).toInt()
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = height
            val topMargin = (-(height - deviceHeight) / 2).toInt()
            // Only a negative margin is applied, pulling the view up; when the scaled height
            // equals the screen, the margin is left untouched.
            if (topMargin < 0) {
                layoutParams.topMargin = topMargin
            }
        } else {
            val width = (1080 * heightRatio).toInt()
            layoutParams.width = width
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            val leftMargin = (-(width - deviceWidth) / 2).toInt()
            if (leftMargin < 0) {
                layoutParams.leftMargin = leftMargin
            }
        }
    }

    private fun initCamera() {
        try {
            cameraOperation.open(surfaceHolder)
            // Created once per open; onPause nulls it so the next initCamera makes a new one. If
            // open throws, no handler is created and the error is only printed.
            if (handler == null) {
                handler = CommonHandler(this, cameraOperation, 333, myApplication)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        super.onResume()
        if (isShow) {
            initCamera()
        } else {
            surfaceHolder.addCallback(surfaceCallBack)
        }
    }

    override fun onPause() {
        if (handler != null) {
            handler!!.quit()
            handler = null
        }
        cameraOperation.close()
        // While the surface is live, the callback stays registered so surfaceDestroyed can still
        // clear isShow; it is removed only when no surface was created.
        if (!isShow) {
            surfaceHolder.removeCallback(surfaceCallBack)
        }
        super.onPause()
    }


    private fun initView() {
        val mAnimation = TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f,
            Animation.RELATIVE_TO_PARENT, 0.9f
        )
        mAnimation.duration = 4500
        // The line sweeps 90% of the parent's height every 4.5 s.
        mAnimation.repeatCount = Animation.INFINITE
        mAnimation.repeatMode = Animation.RESTART
        findViewById<ImageView>(R.id.capture_scan_line).animation = mAnimation
    }


    inner class SurfaceCallBack : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            // The guard keeps repeated surfaceCreated calls from opening the camera again while
            // isShow is set.
            if (!isShow) {
                isShow = true
                initCamera()
            }
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // Cleared so the next onResume waits for a new surface instead of opening the camera
            // on one that is gone.
            isShow = false
        }
    }

}
