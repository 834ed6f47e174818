/*
 * Robolectric tests for the guard's order screens: the order list, one order's detail, and the
 * handling screen where the guard reports arrival and the outcome. An order moves through
 * order_handle posts with status -1 when opened, 1 when accepted, 2 on arrival and 3 on the
 * report. Before the report is posted, its photo and compressed video go through
 * applogin/upload_order. The answers helper scripts the list, the guard's own info and, when one
 * is given, the order_handle answer. FieldDevice.gpsFix sets a location fix before the handling
 * screen starts.
 */
package com.evsara.security.activity.security

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.location.LocationManager
import android.media.MediaMetadataRetriever
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.bean.OrderBean
import com.evsara.security.video.VideoCompress
import com.evsara.security.voice.VoiceButton
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class MissionActivityTest : StandInTest() {

    /**
     * Each order carries two comma-separated image URLs, a video with its cover image and a voice
     * URL. Only id and status differ between calls.
     */
    private fun order(id: String, status: String) = JSONObject().put("order_id", id).put("event_type", "2")
        .put("event_time", "2026-12-17 08:00:00").put("event_content", "门口闹事").put("event_address", "一路")
        .put("event_lon", "118.8").put("event_lat", "32.05").put("status", status).put("security_name", "李四")
        .put("create_time", "2026-12-17 08:01:00").put("event_img", "http://x/a.jpg,http://x/b.jpg")
        .put("event_vedio", "http://x/v.mp4").put("event_voice", "http://x/v.mp3").put("event_vedio_img", "http://x/v.jpg")

    private fun answers(orderHandle: Any? = null) = dataSet().apply {
        getJSONObject("answers")
            .put("appapi/get_order_list", JSONObject().put("status", 1).put("order_list", JSONArray().put(order("11", "0")).put(order("12", "2"))))
            .put("appapi/get_security_info", JSONObject().put("status", 1)
                .put("user_detail", JSONObject().put("name", "张保安").put("telephone", "13800000001")))
        // The order_handle answer is added only when a test passes one.
        if (orderHandle != null) getJSONObject("answers").put("appapi/order_handle", orderHandle)
    }

    private fun openList(): MissionActivity {
        val activity = Robolectric.buildActivity(MissionActivity::class.java, openFromMain("guard", "任务")).setup().get()
        // Order 11 has status 0 and order 12 has status 2, and both must be listed before a test
        // goes on.
        waitUntil("the orders") { activity.findViewById<ListView>(R.id.mission_list).adapter.count == 2 }
        return activity
    }

    /** The handling screen of an arrived order (status "2"), as the detail screen opens it. */
    private fun dealIntent() = Intent(app, MissionDealActivity::class.java).putExtra("data", android.os.Bundle().apply {
        putSerializable("data", OrderBean("11", "一般事件", "李四", "", "", "", "", "118.8", "32.05", "2", "", "", "", ""))
    }).putExtra("name", "张保安").putExtra("tel", "13800000001")

    /** Waits until [from] starts [screen] and gives its intent (other starts are passed over). */
    @Test
    fun guardAcceptsArrivesAndReportsAnOrder() {
        startBackend(answers())
        val list = openList()
        val rows = list.findViewById<ListView>(R.id.mission_list)
        val refresh = list.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout)
        // A pull down by 1000 reloads the list, so the wait needs both the toast and a second
        // get_order_list post. A pull up by the same amount only toasts that there is nothing
        // more.
        pullLayout(refresh, 1000f)
        waitUntil("the refresh") { ShadowToast.getTextOfLatestToast() == "已刷新！" && backend.posts.count { it.path == "appapi/get_order_list" } == 2 }
        assertEquals(2, rows.adapter.count)
        pullLayout(refresh, -1000f)
        assertEquals("没有更多了！", ShadowToast.getTextOfLatestToast())
        // show_none leaves one row. The click below shows it is order 11, the one still at status
        // 0.
        list.findViewById<View>(R.id.show_none).performClick()
        assertEquals(1, rows.adapter.count)
        shadowOf(rows).performItemClick(0)
        waitUntil("the read mark") { backend.lastPost("appapi/order_handle") != null }
        // Opening an order marks it read with status -1, with the handler name taken from
        // get_security_info.
        assertEquals(listOf("11", "-1", "张保安"), backend.lastPost("appapi/order_handle")!!.fields.let { listOf(it["order_id"], it["status"], it["handle_username"]) })

        val detail = Robolectric.buildActivity(MissionDetailActivity::class.java, shadowOf(list).nextStartedActivityForResult.intent).setup().get()
        // event_type 2 is shown as 报警事件.
        assertEquals("报警事件", detail.findViewById<TextView>(R.id.mission_type).text.toString())
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.extra_video).visibility)
        assertEquals("http://x/v.mp3", detail.findViewById<VoiceButton>(R.id.mission_voice).playPath)
        detail.findViewById<ImageView>(R.id.extra_video1).performClick()
        assertEquals("http://x/v.mp4", shadowOf(detail).nextStartedActivity.getStringExtra("url"))
        // extra_image2 opens the second URL in event_img.
        detail.findViewById<ImageView>(R.id.extra_image2).performClick()
        assertEquals("http://x/b.jpg", shadowOf(detail).nextStartedActivity.getStringExtra("image"))
        detail.findViewById<Button>(R.id.accept_mission).performClick()
        // Accepting posts status 1 and starts the handling screen. Its intent is kept so the
        // screen can be built after the location fix is set.
        val dealIntent = startedWhere("MissionDealActivity") { it.component!!.className == MissionDealActivity::class.java.name }
        assertEquals("1", backend.lastPost("appapi/order_handle")!!.fields["status"])

        // The fix sits at the order's event_lat and event_lon, and it is set before the handling
        // screen is built.
        FieldDevice.gpsFix(32.05, 118.8)
        val deal = Robolectric.buildActivity(MissionDealActivity::class.java, dealIntent).setup().get()
        deal.findViewById<Button>(R.id.arrive_position).performClick()
        waitUntil("the handling form") { deal.findViewById<View>(R.id.mission_deal).visibility == View.VISIBLE }
        assertEquals("2", backend.lastPost("appapi/order_handle")!!.fields["status"])

        // A capture starts only when a camera is present, as the no-camera test shows.
        addCamera()
        deal.findViewById<ImageView>(R.id.add_image1).performClick()
        takePhoto(deal)
        deal.findViewById<ImageView>(R.id.add_video).performClick()
        // The second capture returns 1024 bytes as the recording. The report waits until
        // compression has set upVideoFileName.
        takePhoto(deal, ByteArray(1024) { 3 })
        waitUntil("the compressed video") { deal.upVideoFileName != "" }
        deal.findViewById<EditText>(R.id.info_text).setText("已劝离")
        deal.findViewById<Button>(R.id.already_del).performClick()
        waitUntil("the report") { deal.isFinishing }
        val report = backend.lastPost("appapi/order_handle")!!.fields
        // The report posts status 3 with the text and the compressed video's name.
        assertEquals(listOf("3", "已劝离", deal.upVideoFileName), listOf(report["status"], report["handle_text"], report["vedio"]))
        val uploads = backend.posts.filter { it.path == "applogin/upload_order" }
        // Two uploads go to applogin/upload_order. The server name from the type 1 upload becomes
        // finish_img.
        assertEquals(2, uploads.size)
        assertEquals(uploads.first { it.fields["type"] == "1" }.fields["uploaded_order"], report["finish_img"])
        // The handling screen returns RESULT_OK with value 3.
        assertEquals("3", shadowOf(deal).resultIntent.getStringExtra("value"))
        assertEquals(Activity.RESULT_OK, shadowOf(deal).resultCode)
    }

    @Test
    fun refusedCallsShowTheServersMessage() {
        startBackend(answers(JSONObject().put("status", 0).put("msg", "任务已被他人接取")).apply {
            // Both refusals here are status 0 answers, and each one's msg must become the toast.
            getJSONObject("answers").put("appapi/get_order_list", JSONObject().put("status", 0).put("msg", "暂无权限"))
        })
        val list = Robolectric.buildActivity(MissionActivity::class.java, openFromMain("guard", "任务")).setup().get()
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "暂无权限" }
        assertEquals(0, list.findViewById<ListView>(R.id.mission_list).adapter.count)

        val detailIntent = android.content.Intent(list, MissionDetailActivity::class.java).putExtra("data", android.os.Bundle().apply {
            putSerializable("data", com.evsara.security.bean.OrderBean("11", "一般事件", "李四", "", "", "", "", "118.8", "32.05", "0", "", "", "", ""))
        })
        val detail = Robolectric.buildActivity(MissionDetailActivity::class.java, detailIntent).setup().get()
        detail.findViewById<Button>(R.id.accept_mission).performClick()
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "任务已被他人接取" }
        // No handling screen may start after a refused accept.
        assertTrue(generateSequence { shadowOf(detail).nextStartedActivity }.none { it.component!!.className == MissionDealActivity::class.java.name })
        // This bean's media fields are empty, so extra_image stays GONE.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.extra_image).visibility)

        val deal = Robolectric.buildActivity(MissionDealActivity::class.java, android.content.Intent(detailIntent)
            .setClass(list, MissionDealActivity::class.java).putExtra("name", "张保安").putExtra("tel", "13800000001")).setup().get()
        // Counting toasts lets the wait see a new toast even when its text matches the earlier
        // refusal.
        val toasts = ShadowToast.shownToastCount()
        deal.findViewById<Button>(R.id.already_del).performClick()
        waitUntil("the second refusal") { ShadowToast.shownToastCount() > toasts }
        assertEquals("3", backend.lastPost("appapi/order_handle")!!.fields["status"])
        assertEquals("任务已被他人接取", ShadowToast.getTextOfLatestToast())
        // The report is still posted with status 3, and the refusal keeps the screen open.
        assertEquals(false, deal.isFinishing)
    }

    @Test
    fun aFailedRefreshSaysSo() {
        startBackend(answers())
        val list = openList()
        cutNetwork()
        pullLayout(list.findViewById(R.id.refreshLayout), 1000f)
        // A pull down with the network cut shows the network toast.
        waitUntil("the network error") { ShadowToast.getTextOfLatestToast() == "网络出错，请稍后重试！" }
    }

    @Test
    fun theHandlingScreenStopsLocatingWhenClosed() {
        startBackend(answers())
        saveLogin("guard")
        FieldDevice.gpsFix(32.05, 118.8)
        val controller = Robolectric.buildActivity(MissionDealActivity::class.java, dealIntent()).setup()
        controller.destroy()
        // Closing the handling screen must remove its location listeners.
        assertTrue(shadowOf(app.getSystemService(LocationManager::class.java)).locationUpdateListeners.isEmpty())
    }

    @Test
    fun withoutACameraTheHandlingScreenStartsNoCapture() {
        startBackend(answers())
        saveLogin("guard")
        val deal = Robolectric.buildActivity(MissionDealActivity::class.java, dealIntent()).setup().get()
        deal.findViewById<ImageView>(R.id.add_image1).performClick()
        // Without addCamera, tapping a photo slot starts no capture activity.
        assertNull(shadowOf(deal).nextStartedActivityForResult)
    }

    @Test
    fun theCompressionListenersCloseTheirDialogOnAFailure() {
        startBackend(answers())
        saveLogin("guard")
        val deal = Robolectric.buildActivity(MissionDealActivity::class.java, dealIntent()).setup().get()
        val format = SimpleDateFormat("yyMMddHHmmss")
        // Each listener gets its own shown dialog, so a closed dialog shows which listener handled
        // its failure.
        val high = AlertDialog.Builder(deal).setView(R.layout.alert_progress).show()
        val low = AlertDialog.Builder(deal).setView(R.layout.alert_progress).show()
        // no such recording: the compression fails
        VideoCompress.compressVideoHigh(deal.filePath + "none.mp4", deal.filePath + "video0.mp4", HighCompressListener(high, deal, format, MediaMetadataRetriever()))
        VideoCompress.compressVideoLow(deal.filePath + "none.mp4", deal.filePath + "video0.mp4", LowCompressListener(low, deal, format, MediaMetadataRetriever()))
        waitUntil("the failures") { !high.isShowing && !low.isShowing }
    }

    @Test
    fun aVideoThatFailsToCompressLeavesNothingToWaitFor() {
        startBackend(answers())
        openFromMain("guard", "任务")
        val deal = Robolectric.buildActivity(MissionDealActivity::class.java, dealIntent()).setup().get()
        deal.findViewById<ImageView>(R.id.add_video).performClick()
        val video = shadowOf(deal).nextStartedActivityForResult
        // the recording is gone: its compression fails
        File(deal.videoName).delete()
        shadowOf(deal).receiveResult(video.intent, Activity.RESULT_OK, Intent())
        // The failed compression closes its dialog. The report can then go out with only the
        // photo, and its vedio field is empty.
        waitUntil("the failed compression") { !ShadowDialog.getLatestDialog().isShowing }
        addCamera()
        deal.findViewById<ImageView>(R.id.add_image1).performClick()
        takePhoto(deal)
        deal.findViewById<Button>(R.id.already_del).performClick()
        waitUntil("the report") { deal.isFinishing }
        assertEquals("", backend.lastPost("appapi/order_handle")!!.fields["vedio"])
    }
}
