/*
 * Runs a full-screen code scanner from the HMS scan kit inside the rim container and returns the
 * first decoded text to the caller. onCreate centres a square detection box on the screen, builds
 * the RemoteView with it, sets the result callback and adds the view to the layout. Each lifecycle
 * override then forwards to that same RemoteView, which onCreate must have built first. On a
 * usable result it shows a snapshot, vibrates for 300 ms, sets the result and finishes; initView
 * only animates the scan line.
 */
package com.evsara.security.activity

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Vibrator
import android.text.TextUtils
import android.util.Log
import android.view.Window
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import com.evsara.security.R
import com.evsara.security.global.Global
import com.evsara.security.utils.ImageUtil
import com.huawei.hms.hmsscankit.RemoteView
import com.zhy.autolayout.AutoLayoutActivity
import kotlinx.android.synthetic.main.activity_scan.*

class ScanActivity : AutoLayoutActivity() {
    // Given in dp and multiplied by the screen density in onCreate.
    private val SCAN_FRAME_SIZE = 300 // 扫描框大小
    private lateinit var remoteView: RemoteView
    var mScreenWidth = 0
    var mScreenHeight = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_scan)

        // 初始化视图
        initView()

        // 获取屏幕密度
        val density = resources.displayMetrics.density

        // 获取屏幕宽度
        mScreenWidth = resources.displayMetrics.widthPixels

        // 获取屏幕高度
        mScreenHeight = resources.displayMetrics.heightPixels

        // 设置扫描框区域
        val scanFrameSize = (SCAN_FRAME_SIZE * density).toInt()
        // Centred square; e.g. density 3 gives 900 px, so a 1080 × 2340 screen yields left 90,
        // right 990, top 720, bottom 1620.
        val rect = Rect()
        rect.left = mScreenWidth / 2 - scanFrameSize / 2
        rect.right = mScreenWidth / 2 + scanFrameSize / 2
        rect.top = mScreenHeight / 2 - scanFrameSize / 2
        rect.bottom = mScreenHeight / 2 + scanFrameSize / 2

        // 配置RemoteView的参数
        remoteView = RemoteView.Builder().setContext(this).setBoundingBox(rect).setFormat(0).build()

        // 设置扫描结果的回调
        remoteView.setOnResultCallback { result ->
            if (result != null && result.isNotEmpty() && result[0] != null && !TextUtils.isEmpty(result[0].originalValue)) {
                // Captures the view at its current width and height.
                val snapshot = ImageUtil.createViewBitmap(remoteView, remoteView.width, remoteView.height)
                val imageView = ImageView(this)
                imageView.setImageBitmap(snapshot)
                AlertDialog.Builder(this).setView(imageView).show()

                // 获取系统振动器
                val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator

                // 设置振动持续时间为300毫秒
                vibrator.vibrate(300)

                // 返回结果
                val intent = Intent()
                Log.e("111111111111111","${result[0].originalValue}")
                intent.putExtra("SCAN_DATA", result[0].originalValue) // 返回二维码数据
                // Callers get SCAN_RESULT, not RESULT_OK, with the text under SCAN_DATA.
                setResult(Global.SCAN_RESULT, intent)
                // Closes the screen right after the result is set.
                finish()
            }
        }

        // 绑定RemoteView的生命周期
        remoteView.onCreate(savedInstanceState)

        // 添加RemoteView到布局中
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        // The scanner fills rim.
        rim.addView(remoteView, params)
    }

    // Each lifecycle method forwards to the RemoteView after the activity's own call, keeping the
    // camera view in step with the activity.
    override fun onStart() {
        super.onStart()
        // 在活动开始时绑定RemoteView的生命周期
        remoteView.onStart()
    }

    override fun onResume() {
        super.onResume()
        // 在活动恢复时恢复RemoteView的生命周期
        remoteView.onResume()
    }

    override fun onPause() {
        super.onPause()
        // 在活动暂停时暂停RemoteView的生命周期
        remoteView.onPause()
    }

    override fun onStop() {
        super.onStop()
        // 在活动停止时停止RemoteView的生命周期
        remoteView.onStop()
    }

    // Releases the RemoteView when the activity is destroyed.
    override fun onDestroy() {
        super.onDestroy()
        // 在活动销毁时销毁RemoteView的生命周期
        remoteView.onDestroy()
    }

    // Only the y value changes, from 0 to 0.9 of the parent; x stays at 0.
    private fun initView() {
        // 创建动画效果
        val animation = TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
            TranslateAnimation.RELATIVE_TO_PARENT, 0.9f
        )
        animation.duration = 4500
        // The line sweeps from the top to 90% of the parent height every 4.5 s.
        animation.repeatCount = Animation.INFINITE
        // Each cycle jumps back to the top instead of sweeping upward.
        animation.repeatMode = Animation.RESTART

        // 设置扫描线的动画效果
        capture_scan_line.animation = animation
    }
}
