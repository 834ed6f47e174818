/*
 * Covers the two ways VideoViewActivity plays a camera. With the "http" extra set to true, it logs
 * in to the device server, stores a session cookie for Global.DEVICE_SERVER, and loads a local
 * page in a JavaScript-enabled WebView. Once that page has finished loading, it calls openVideo
 * with the URL. Without that extra, the URL plays in the VideoView player, the WebView is hidden
 * and a default title is shown.
 */
package com.evsara.security.activity

import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import com.dueeeke.videoplayer.player.VideoView
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.global.Global
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoViewActivityTest : StandInTest() {

    @Test
    fun anHttpCameraLogsInToTheDeviceServerAndPlaysInThePage() {
        startBackend()
        val screen = Robolectric.buildActivity(VideoViewActivity::class.java, Intent(app, VideoViewActivity::class.java)
            .putExtra("url", "http://cam.test/live/1.flv").putExtra("http", true).putExtra("title", "东门摄像头")).setup().get()
        val web = screen.findViewById<WebView>(R.id.webView)
        // The WebView becomes visible only after the login has gone through.
        waitUntil("the page") { web.visibility == View.VISIBLE }
        assertEquals("东门摄像头", screen.findViewById<TextView>(R.id.title_text).text.toString())
        val login = backend.lastPost("user/login")!!
        assertEquals("demo_user", login.fields["username"])
        // The login sends the username as a field and the password inside a JSON string field.
        assertTrue(JSONObject(login.fields["json"]!!).has("password"))
        assertTrue(CookieManager.getInstance().getCookie(Global.DEVICE_SERVER).contains("session=demo_user-"))
        assertEquals("file:///android_asset/video_test.html", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)

        // Robolectric does not load the page, so the test calls onPageFinished by hand. The screen
        // then passes the URL through JSONObject.quote, which keeps it a valid JavaScript string
        // literal.
        shadowOf(web).webViewClient.onPageFinished(web, "file:///android_asset/video_test.html")
        assertEquals("javascript:openVideo(" + JSONObject.quote("http://cam.test/live/1.flv") + ")", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun aStreamPlaysInThePlayer() {
        val screen = Robolectric.buildActivity(VideoViewActivity::class.java, Intent(app, VideoViewActivity::class.java)
            .putExtra("url", "rtsp://cam.test/live/2")).setup().get()
        // With no title extra, the screen uses its default title.
        assertEquals("任务视频", screen.findViewById<TextView>(R.id.title_text).text.toString())
        val player = screen.findViewById<VideoView>(R.id.video_view)
        assertEquals(View.VISIBLE, player.visibility)
        assertEquals(View.GONE, screen.findViewById<WebView>(R.id.webView).visibility)
        // The player's first child is a platform VideoView, and its shadow records the stream URI
        // it was given.
        assertEquals("rtsp://cam.test/live/2", shadowOf(player.getChildAt(0) as android.widget.VideoView).videoURIString)
    }
}
