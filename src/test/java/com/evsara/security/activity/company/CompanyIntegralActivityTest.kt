/*
 * Tests the company rectification screens under Robolectric, checking records, signing, feedback,
 * paging and cleanup. Each test sets answers for backend paths, opens CompanyIntegralActivity with
 * record id 42 and a sign flag, then checks toasts, list rows and the fields posted back. Tapping
 * a record starts CompanyFeedBackActivity with an IntegralBean in the intent, and the tests build
 * that screen from the same intent. The camera and recorder never run, so a test writes the file
 * the screen expects and only then delivers RESULT_OK. The tests expect a successful signature or
 * feedback to set result code 666, and feeding that code back to the list recolours the record.
 */
package com.evsara.security.activity.company

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.LocationManager
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.activity.ShowPICActivity
import com.evsara.security.activity.VideoViewActivity
import com.evsara.security.bean.IntegralBean
import com.evsara.security.views.SignatureView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CompanyIntegralActivityTest : StandInTest() {

    /**
     * The single record that every records answer in this class returns: id 71, mark 3, and empty
     * photo and video fields, so the feedback screen starts with no media. openFeedBack checks
     * that id 71 survives the trip through the intent.
     */
    private val record = JSONObject().put("cpintegral_id", "71").put("company_examine_content", "消防通道堵塞")
        .put("company_examine_mark", "3").put("examine_text", "通道堆放杂物").put("examine_photo", "")
        .put("examine_vedio", "").put("examine_vedio_img", "").put("reply_result", "0")

    /**
     * Adds each answer to the data set under its path before the backend starts, so the answers
     * must be known up front. It then goes through the main screen's 整改反馈 entry before building
     * the activity with id 42. In these tests, sign 0 is a record still to be signed and 1 is one
     * already signed, as the reminder and 已经签过名了 toasts show.
     */
    private fun open(sign: Int, vararg answers: Pair<String, Any>): CompanyIntegralActivity {
        startBackend(dataSet().apply { answers.forEach { getJSONObject("answers").put(it.first, it.second) } })
        openFromMain("company", "整改反馈")
        val intent = Intent().putExtra("companyIntegralId", "42").putExtra("sign", sign)
        return Robolectric.buildActivity(CompanyIntegralActivity::class.java, intent).setup().get()
    }

    /**
     * Lays the pad out at 300 by 200 first, because a view that was never laid out has zero width
     * and height. Once laid out, the touches at (20,20), (150,120) and (280,60) fall inside it.
     * One down-move-up stroke is drawn and then the dialog is confirmed.
     */
    private fun signAndConfirm() {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val pad = dialog.findViewById<SignatureView>(R.id.signature_view)
        pad.layout(0, 0, 300, 200)
        val time = SystemClock.uptimeMillis()
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 150f, 120f, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 280f, 60f, 0))
        dialog.findViewById<Button>(R.id.confirm).performClick()
    }

    @Test
    fun listsTheRecordsAndUploadsTheSignature() {
        // Sign 0 with one record: the screen must toast the signing reminder, list the record, and
        // ask for it with the intent's id.
        val screen = open(0,
            "appapi/get_company_integral" to JSONObject().put("status", 1).put("arr_company_integral", JSONArray().put(record)),
            "appapi/upload_sign_img" to JSONObject().put("status", 1).put("image", "sign_42.jpg"))
        waitUntil("the reminder") { ShadowToast.showedToast("此检查记录还没签收，请点击右上角签名按钮进行签收！") }
        val list = screen.findViewById<ListView>(R.id.list_view)
        waitUntil("the records") { list.adapter.count == 1 }
        assertEquals("42", backend.lastPost("appapi/get_company_integral")!!.fields["company_integral_id"])

        // Signing takes two requests in order. The upload must carry a non-empty uploaded_sign
        // file. Then company_integral_sign must send the name the upload answered (sign_42.jpg)
        // together with id 42.
        screen.findViewById<TextView>(R.id.sign).performClick()
        signAndConfirm()
        waitUntil("签名上传成功！") { ShadowToast.getTextOfLatestToast() == "签名上传成功！" }
        assertTrue(backend.lastPost("appapi/upload_sign_img")!!.files["uploaded_sign"]!!.isNotEmpty())
        val sign = backend.lastPost("appapi/company_integral_sign")!!.fields
        assertEquals("sign_42.jpg", sign["integral_sign_img"])
        assertEquals("42", sign["company_integral_id"])
        assertEquals(666, shadowOf(screen).resultCode)
    }

    @Test
    fun aSignedRecordOrAFailedUploadDoesNotSign() {
        // This answer has no arr_company_integral array, so the screen reports that there are no
        // records. With sign 1, tapping sign only toasts 已经签过名了.
        val signed = open(1, "appapi/get_company_integral" to JSONObject().put("status", 1).put("msg", "获取成功"))
        waitUntil("暂无违规记录！") { ShadowToast.getTextOfLatestToast() == "暂无违规记录！" }
        signed.findViewById<TextView>(R.id.sign).performClick()
        waitUntil("已经签过名了") { ShadowToast.getTextOfLatestToast() == "已经签过名了" }

        // Stops the first backend so the second open starts a fresh one whose upload answer is a
        // refusal.
        backend.stop()
        val screen = open(0, "appapi/upload_sign_img" to JSONObject().put("status", 0).put("msg", "文件过大"))
        screen.findViewById<TextView>(R.id.sign).performClick()
        signAndConfirm()
        waitUntil("签名上传失败！") { ShadowToast.getTextOfLatestToast() == "签名上传失败！" }
        // A refused upload must stop the flow before company_integral_sign is ever posted.
        assertNull(backend.lastPost("appapi/company_integral_sign"))
    }

    /**
     * Opens the list with sign 1 and the one record, taps row 0, and checks the started intent
     * carries the bean for record 71. It builds the feedback screen from that exact intent and
     * returns both screens, so a test can hand the feedback result back to the list.
     */
    private fun openFeedBack(vararg answers: Pair<String, Any>): Pair<CompanyIntegralActivity, CompanyFeedBackActivity> {
        val integral = open(1, "appapi/get_company_integral" to JSONObject().put("status", 1).put("arr_company_integral", JSONArray().put(record)),
            *answers)
        val list = integral.findViewById<ListView>(R.id.list_view)
        waitUntil("the records") { list.adapter.count == 1 }
        shadowOf(list).performItemClick(0)
        val intent = shadowOf(integral).nextStartedActivity
        assertEquals("71", (intent.getSerializableExtra("data") as IntegralBean).id)
        return integral to Robolectric.buildActivity(CompanyFeedBackActivity::class.java, intent).setup().get()
    }

    @Test
    fun theFeedbackSendsAPhotoAndAVideoAndMarksTheRecord() {
        val (integral, screen) = openFeedBack()
        // The reason line joins examine_text, a newline, "分值:" and company_examine_mark: "通道堆放杂物"
        // + "\n分值:" + "3".
        assertEquals("通道堆放杂物\n分值:3", screen.findViewById<TextView>(R.id.reason).text.toString())
        // No camera runs, so the photo must already exist as image.jpg in the app's pictures
        // directory when RESULT_OK arrives. The test copies a real PNG from the resources so the
        // file holds decodable image data.
        val dir = screen.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)!!
        screen.findViewById<ImageView>(R.id.get_picture).performClick()
        val camera = shadowOf(screen).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        File(dir, "image.jpg").writeBytes(File("src/main/res/drawable/report_img_pic.png").readBytes())
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null)

        screen.findViewById<ImageView>(R.id.get_video).performClick()
        val recorder = shadowOf(screen).nextStartedActivity
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.action)
        // Writes 4096 bytes (0 to 255, repeating) to the path the screen gave the recorder. It
        // then waits for upVideoFileName to become non-empty, which is the sign that processing
        // has finished.
        File(screen.videoName).writeBytes(ByteArray(4096) { it.toByte() })
        shadowOf(screen).receiveResult(recorder, Activity.RESULT_OK, null)
        waitUntil("the compressed video") { screen.upVideoFileName != "" }

        screen.findViewById<EditText>(R.id.reply_content).setText("已清理")
        screen.findViewById<Button>(R.id.submit).performClick()
        waitUntil("the feedback") { screen.isFinishing }
        // Three uploads go to upload_examine. The test matches each upload to a reply field by its
        // uploaded_examine name: the one named as reply_vedio must carry exactly the 4096 bytes
        // written, and the one named as reply_photo must send type 1.
        val uploads = backend.posts.filter { it.path == "applogin/upload_examine" }
        assertEquals(3, uploads.size)
        val reply = backend.lastPost("appapi/back_company_integral")!!.fields
        assertEquals(4096, uploads.first { it.fields["uploaded_examine"] == reply["reply_vedio"] }.files["uploaded_examine"]!!.size)
        assertEquals("1", uploads.first { it.fields["uploaded_examine"] == reply["reply_photo"] }.fields["type"])
        assertEquals("71", reply["cpintegral_id"])
        assertEquals("已清理", reply["reply_text"])
        assertTrue(reply["reply_photo"]!!.endsWith(".jpg"))
        assertTrue(reply["reply_vedio"]!!.endsWith(".mp4"))
        assertTrue(reply["reply_vedio_img"]!!.endsWith(".jpg"))
        assertEquals(666, shadowOf(screen).resultCode)

        // Delivers code 666 to the list against the intent that started the feedback screen. Row 0
        // is then rebuilt, and its content text must be blue.
        shadowOf(integral).receiveResult(screen.intent, 666, null)
        val list = integral.findViewById<ListView>(R.id.list_view)
        assertEquals(android.graphics.Color.BLUE, list.adapter.getView(0, null, list).findViewById<TextView>(R.id.content).currentTextColor)
    }

    @Test
    fun theRecordsPhotoAndVideoOpenTheirViewers() {
        // This local open shadows the class's open and builds the feedback screen straight from a
        // bean, with a chosen photo URL and fixed video URLs.
        fun open(photo: String) = Robolectric.buildActivity(CompanyFeedBackActivity::class.java, Intent().putExtra("data",
            IntegralBean("71", "", "3", "通道堆放杂物", photo, "http://v/71.mp4", "http://v/71.jpg", false))).setup().get()
        // With no photo, image1 opens VideoViewActivity with the video URL. With a photo, image1
        // opens ShowPICActivity with the photo URL and image2 opens the video instead.
        val videoOnly = open("")
        videoOnly.findViewById<ImageView>(R.id.image1).performClick()
        assertEquals("http://v/71.mp4", shadowOf(videoOnly).nextStartedActivity.also {
            assertEquals(VideoViewActivity::class.java.name, it.component!!.className) }.getStringExtra("url"))

        val both = open("http://p/71.jpg")
        both.findViewById<ImageView>(R.id.image1).performClick()
        assertEquals("http://p/71.jpg", shadowOf(both).nextStartedActivity.also {
            assertEquals(ShowPICActivity::class.java.name, it.component!!.className) }.getStringExtra("image"))
        both.findViewById<ImageView>(R.id.image2).performClick()
        assertEquals("http://v/71.mp4", shadowOf(both).nextStartedActivity.getStringExtra("url"))
    }

    @Test
    fun aFailedUploadOrARefusedFeedbackKeepsTheScreen() {
        // Both the upload and the reply are refused here, so the test can follow each failure on
        // its own.
        val (_, screen) = openFeedBack(
            "applogin/upload_examine" to JSONObject().put("status", 0).put("msg", "上传失败"),
            "appapi/back_company_integral" to JSONObject().put("status", 0).put("msg", "请填写整改内容"))
        screen.findViewById<ImageView>(R.id.get_picture).performClick()
        val camera = shadowOf(screen).nextStartedActivity
        // Writes the photo under screen.filePath, the directory the screen reads it from.
        File(screen.filePath, "image.jpg").writeBytes(File("src/main/res/drawable/report_img_pic.png").readBytes())
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null)
        // The first submit must stop at the refused photo upload: it toasts 上传失败！ and posts no
        // reply.
        screen.findViewById<Button>(R.id.submit).performClick()
        waitUntil("上传失败！") { ShadowToast.getTextOfLatestToast() == "上传失败！" }
        assertNull(backend.lastPost("appapi/back_company_integral"))

        // The second submit must post the reply with an empty reply_photo. The server's refusal
        // message is toasted and the screen stays open.
        screen.findViewById<Button>(R.id.submit).performClick()
        waitUntil("请填写整改内容") { ShadowToast.getTextOfLatestToast() == "请填写整改内容" }
        assertEquals("", backend.lastPost("appapi/back_company_integral")!!.fields["reply_photo"])
        assertFalse(screen.isFinishing)
    }

    /** The records' pages: page 2 answers [second], any other page the one record. */
    private fun pages(second: JSONObject) = "appapi/get_company_integral" to JSONArray()
        .put(case(JSONObject().put("page", "2"), second))
        .put(case(JSONObject(), JSONObject().put("status", 1).put("arr_company_integral", JSONArray().put(record))))

    /**
     * Page 2 answers two records and page 1 answers one. The pull-up (-350) asks for page 2 inside
     * answeredBeforeLooper. After layOut the list must still show one row, and the test then waits
     * for it to reach 1 + 2 = 3, which is what the test name means by the page reaching the list
     * on the main thread.
     */
    @Test
    fun aPageReachesTheListOnTheMainThread() {
        val screen = open(1, pages(JSONObject().put("status", 1).put("arr_company_integral", JSONArray().put(record).put(record))))
        val list = screen.findViewById<ListView>(R.id.list_view)
        waitUntil("the records") { list.adapter.count == 1 }
        answeredBeforeLooper("appapi/get_company_integral") { pullLayout(screen.findViewById<View>(R.id.refreshLayout), -350f) }
        layOut(list)
        assertEquals(1, list.adapter.count)
        waitUntil("the next page") { list.adapter.count == 3 }
    }

    /**
     * Each pull-up counts as a new request (the 2nd, then the 3rd) and must toast the refusal. The
     * last request still asks for page 2, so a failed load does not move the page on.
     */
    @Test
    fun aFailedLoadMoreIsToldAndAsksForTheSamePageAgain() {
        val screen = open(1, pages(JSONObject().put("status", 0).put("msg", "无权查看")))
        val list = screen.findViewById<ListView>(R.id.list_view)
        waitUntil("the records") { list.adapter.count == 1 }
        val layout = screen.findViewById<View>(R.id.refreshLayout)
        for (posts in 2..3) {
            pullLayout(layout, -350f)
            waitUntil("无权查看") { backend.posts.count { it.path == "appapi/get_company_integral" } == posts && ShadowToast.getTextOfLatestToast() == "无权查看" }
        }
        assertEquals("2", backend.lastPost("appapi/get_company_integral")!!.fields["page"])

        // With the network cut, a further pull-up must show the generic network error toast rather
        // than a server message.
        cutNetwork()
        pullLayout(layout, -350f)
        waitUntil("网络出错，请稍后重试！") { ShadowToast.getTextOfLatestToast() == "网络出错，请稍后重试！" }
    }

    @Test
    fun theRecordsAndTheFeedbackStopTheLocationClientWhenClosed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        startBackend()
        openFromMain("company", "整改反馈")
        // Records how many listeners are registered before either screen opens, so the test only
        // counts what these two screens add.
        val main = manager.locationUpdateListeners.size // MainActivity's own
        val integral = Robolectric.buildActivity(CompanyIntegralActivity::class.java, Intent().putExtra("companyIntegralId", "42")).setup()
        val feedBack = Robolectric.buildActivity(CompanyFeedBackActivity::class.java, Intent().putExtra("data",
            IntegralBean("71", "", "3", "通道堆放杂物", "", "", "", false))).setup()
        // Opening both screens must add listeners, and destroying both must return the count to
        // exactly that baseline.
        assertTrue(manager.locationUpdateListeners.size > main)
        integral.destroy()
        feedBack.destroy()
        assertEquals(main, manager.locationUpdateListeners.size)
    }

    @Test
    fun aFailedVideoCompressionClosesItsDialogAndIsTold() {
        val (_, screen) = openFeedBack()
        screen.findViewById<ImageView>(R.id.get_video).performClick()
        val recorder = shadowOf(screen).nextStartedActivity
        // Deleting the file before RESULT_OK makes the video step fail. The test expects a retake
        // toast and no dialog still showing.
        File(screen.videoName).delete() // the recorder left no file
        shadowOf(screen).receiveResult(recorder, Activity.RESULT_OK, null)
        waitUntil("视频压缩失败，请重新拍摄！") { ShadowToast.getTextOfLatestToast() == "视频压缩失败，请重新拍摄！" }
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }
}
