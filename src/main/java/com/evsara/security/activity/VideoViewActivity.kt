/*
 * Plays a video whose address comes from the launching intent, in one of two ways. By default the
 * URL goes straight into a VideoView with a standard controller. When the boolean "http" extra is
 * set, the activity first posts a login request and then shows a WebView with a local asset page,
 * storing the response cookies for the server and handing the URL to the page's script once
 * loading finishes. Lifecycle callbacks forward pause, resume and release to the VideoView in both
 * cases.
 */
package com.evsara.security.activity

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View.VISIBLE
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.dueeeke.videocontroller.StandardVideoController
import com.dueeeke.videoplayer.player.VideoView
import com.evsara.security.R
import com.evsara.security.global.Global
import com.evsara.security.utils.OkHttpUtils
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class VideoViewActivity : AutoLayoutActivity() {

    /**
     * Shown in the header bar and passed to the video controller; it stays at the default title
     * when the intent has no "title" extra.
     */
    private var titleText: String = ""
    var url: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_view)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener { finish() }

        // A missing "url" extra throws here, so every caller must supply it.
        url = intent.getStringExtra("url")!!
        titleText = intent.getStringExtra("title") ?: "任务视频"
        findViewById<TextView>(R.id.title_text).text = titleText





        Log.e("VideoViewActivity", url)
        // Exactly one of the two views is made visible: the WebView after login, or the VideoView
        // right here.
        if (intent.getBooleanExtra("http",false)) {
            sendForLogin()
        } else {

            findViewById<VideoView>(R.id.video_view).visibility = VISIBLE

            val controller = StandardVideoController(this)
            // The flag is true only for a caller-supplied title with "stream" true or absent; for
            // example, with no "title" extra it is false whatever "stream" says.
            controller.addDefaultControlComponent(
                titleText,
                titleText != "任务视频" && intent.getBooleanExtra("stream", true)
            )
            findViewById<VideoView>(R.id.video_view).setUrl(url)
            findViewById<VideoView>(R.id.video_view).setVideoController(controller)
            findViewById<VideoView>(R.id.video_view).start()

        }


    }

    /**
     * Sends a JSON body with username and password to the login path of Global.DEVICE_SERVER and
     * builds the WebView only after a response arrives.
     */
    private fun sendForLogin() {
        val jsonType = "application/json; charset=utf-8".toMediaType()
        var jsonObject = JSONObject()
        jsonObject.put("username", "demo_user")
        jsonObject.put("password", "PASSWORD_PLACEHOLDER")
        val requestBody: RequestBody = jsonObject.toString().toRequestBody(jsonType)
        val request: Request =
            Request.Builder()
                .url(Global.DEVICE_SERVER + "/user/login")
                .post(requestBody)
                .build()
        OkHttpUtils.getInstance().newCall(request).enqueue(
            object : okhttp3.Callback {
                override fun onFailure(call: Call, e: IOException) {}

                override fun onResponse(call: Call, response: Response) {
                    //获取请求返回的数据
                    val body: String = response.body!!.string()
                    val headers = response.headers
                    Log.e("sendForLogin", body)

                    // The OkHttp callback runs off the main thread, so all WebView and cookie work
                    // is posted to the UI thread.
                    runOnUiThread {
                        findViewById<WebView>(R.id.webView).visibility = VISIBLE
                        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
                        findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
                        findViewById<WebView>(R.id.webView).settings.layoutAlgorithm =
                            WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
                        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
                        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {

                            override fun onPageFinished(view: WebView, url: String) {

                                // Runs when the page finishes loading, so openVideo exists by
                                // then; JSONObject.quote turns the URL into a quoted, escaped
                                // JavaScript string literal.
                                findViewById<WebView>(R.id.webView).loadUrl("javascript:openVideo(" + JSONObject.quote(this@VideoViewActivity.url) + ")")

                            }


                        }
                        findViewById<WebView>(R.id.webView).webChromeClient = WebChromeClient()
                        val cookieManager = CookieManager.getInstance()

                        cookieManager.setAcceptCookie(true)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            cookieManager.setAcceptThirdPartyCookies(
                            findViewById<WebView>(R.id.webView), true
                        )

                        }
                        // The header value is split on ";", so "sid=1; Path=/" stores "sid=1" and
                        // " Path=/" separately for the server address.
                        headers.get("set-cookie")?.split(";")?.forEach() {
                            cookieManager.setCookie(Global.DEVICE_SERVER, it)
                        }

                        //低版本需要同步Cookie
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            CookieManager.getInstance().flush();
                        } else {
                            CookieSyncManager.getInstance().sync();
                        }
                        findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/video_test.html")
                        // Exposes this activity to the page's scripts under the name "Android".
                        findViewById<WebView>(R.id.webView).addJavascriptInterface(this, "Android")
                    }

                }
            }
        )
    }

    /**
     * While the player is full screen, Back only leaves full screen and forces portrait; otherwise
     * it closes the activity.
     */
    override fun onBackPressed() {
        if (findViewById<VideoView>(R.id.video_view).isFullScreen) {
            findViewById<VideoView>(R.id.video_view).stopFullScreen()
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // The VideoView is resumed, paused and released here even when the WebView path is used.
        findViewById<VideoView>(R.id.video_view).resume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<VideoView>(R.id.video_view).pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<VideoView>(R.id.video_view).release()
    }
}
