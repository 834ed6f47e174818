/*
 * Exercises the event report screen, InfoUploadActivity, opened from the guard's main menu against
 * a scripted backend. open waits for the region list to be stored (the first preference turns
 * false) and for the event-type spinner to fill, then feeds a fixed address through
 * FieldDevice.addressFix. Each attachment (photo, video, video cover frame, voice) goes up to
 * applogin/upload_event before the report is posted to appapi/add_event, which names the
 * attachments by the uploaded_event values their uploads sent. The tests cover a full report, the
 * order of the checks, a failed upload, the video size and length limits, a lost network and
 * reading a photo's text for suspicious events.
 */
package com.evsara.security.activity

import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import com.baidu.ocr.sdk.OCR
import com.baidu.ocr.sdk.model.IDCardResult
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.activity.security.FieldDevice
import com.evsara.security.audio.AudioBusiness
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.RandomAccessFile
import android.app.Activity
import android.content.Intent

@RunWith(RobolectricTestRunner::class)
class InfoUploadActivityTest : StandInTest() {

    /**
     * The photo and video buttons need a camera.
     */
    @Before
    fun aPhoneWithACamera() = addCamera()

    /**
     * Three event types with ids 1 to 3 and one province/city/district chain; the spinner holds
     * one extra entry, hence the count of 4, and index n is sent as id n.
     */
    private fun answers(uploadEvent: JSONObject? = null) = dataSet().apply {
        getJSONObject("answers")
            .put("appapi/get_event_type", JSONObject().put("status", 1).put("event_type_list", JSONArray()
                .put(JSONObject().put("id", "1").put("event_type_name", "一般事件"))
                .put(JSONObject().put("id", "2").put("event_type_name", "报警事件"))
                .put(JSONObject().put("id", "3").put("event_type_name", "可疑事件"))))
            .put("appapi/get_area_list", JSONObject().put("status", 1).put("all_area_list", JSONArray().put(JSONObject()
                .put("pro_id", "32").put("pro_name", "江苏省").put("city_list", JSONArray().put(JSONObject()
                    .put("city_id", "3201").put("city_name", "南京市").put("district_list", JSONArray()
                        .put(JSONObject().put("district_id", "320102").put("district_name", "玄武区"))))))))
        // uploadEvent answers the upload path only when given; otherwise that path keeps whatever
        // dataSet provides.
        if (uploadEvent != null) getJSONObject("answers").put("applogin/upload_event", uploadEvent)
    }

    private fun open(): InfoUploadActivity {
        val intent = openFromMain("guard", "信息上报")
        // The main screen fetches the regions; the report needs them to turn the address names
        // into the pro, city and district ids asserted later.
        waitUntil("the regions") { !prefs.getBoolean("first", true) }
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(InfoUploadActivity::class.java, intent).setup().get()
        waitUntil("the event types") { activity.findViewById<Spinner>(R.id.sp_event_type).adapter.count == 4 }
        // The address fills info_address, and the province, city and district names are matched
        // against the region list.
        FieldDevice.addressFix(activity, 32.05, 118.8, "南京市玄武区一路", "江苏省", "南京市", "玄武区")
        return activity
    }

    private fun record(activity: InfoUploadActivity) {
        activity.findViewById<ImageView>(R.id.record).performClick()
        // The shadowed recorder writes nothing, so 32 bytes go into the file AudioBusiness is
        // recording to, between the tap that starts and the tap that stops.
        File(AudioBusiness.getInstance(activity.filePath).currentFilePath!!).writeBytes(ByteArray(32) { 1 })
        activity.findViewById<ImageView>(R.id.record).performClick()
    }

    @Test
    fun guardReportsAnEventWithPhotoVideoAndVoice() {
        startBackend(answers())
        val activity = open()
        assertEquals("南京市玄武区一路", activity.findViewById<EditText>(R.id.info_address).text.toString())
        // The report strips the spaces and the newline, as the event_content 门口有人闹事 shows.
        activity.findViewById<EditText>(R.id.info_text).setText("门口 有人\n闹事")
        activity.findViewById<Spinner>(R.id.sp_event_type).setSelection(2)

        activity.findViewById<ImageView>(R.id.add_image1).performClick()
        takePhoto(activity)
        activity.findViewById<ImageView>(R.id.add_video).performClick()
        // The video result is 2048 bytes, and the upload assertion on that size shows these bytes
        // are what is sent.
        takePhoto(activity, ByteArray(2048) { 7 })
        // Video handling is asynchronous, and upVideoFileName stays empty until it finishes.
        waitUntil("the compressed video") { activity.upVideoFileName != "" }
        record(activity)

        activity.findViewById<Button>(R.id.info_upload).performClick()
        waitUntil("the report") { activity.isFinishing }
        assertEquals("事件上报成功！", ShadowToast.getTextOfLatestToast())
        val uploads = backend.posts.filter { it.path == "applogin/upload_event" }
        // Four uploads: the photo, the video, its cover frame and the voice file.
        assertEquals(4, uploads.size)
        val report = backend.lastPost("appapi/add_event")!!.fields
        assertEquals("2", report["event_type"])
        assertEquals("门口有人闹事", report["event_content"])
        assertEquals(listOf("32", "3201", "320102"), listOf(report["pro_id"], report["city_id"], report["district_id"]))
        // type 1 marks the photo and type 0 marks the video cover, a .jpg; each report field
        // equals the uploaded_event value of its upload.
        assertTrue(uploads.any { it.fields["uploaded_event"] == report["event_img"] && it.fields["type"] == "1" })
        assertTrue(uploads.any { it.fields["uploaded_event"] == report["event_vedio"] && it.files["uploaded_event"]!!.size == 2048 })
        assertTrue(uploads.any { it.fields["uploaded_event"] == report["event_voice"] && report["event_voice"]!!.endsWith(".mp3") })
        assertEquals(report["event_vedio_img"], uploads.first { it.fields["uploaded_event"]!!.endsWith(".jpg") && it.fields["type"] == "0" }.fields["uploaded_event"])
    }

    @Test
    fun reportNeedsAnAddressATypeAndSuccessfulUploads() {
        // Every upload answers status 0, so the first attachment to go up fails.
        startBackend(answers(JSONObject().put("status", 0).put("msg", "失败")))
        val activity = open()
        activity.findViewById<EditText>(R.id.info_address).setText("")
        activity.findViewById<Button>(R.id.info_upload).performClick()
        // The empty-address check is synchronous: the toast is there right after the click.
        assertEquals("请输入详细地址", ShadowToast.getTextOfLatestToast())

        activity.findViewById<EditText>(R.id.info_address).setText("一路")
        activity.findViewById<Button>(R.id.info_upload).performClick()
        // With an address present but the spinner still at index 0, the type check comes next.
        waitUntil("请选择事件类型") { ShadowToast.getTextOfLatestToast() == "请选择事件类型" }

        activity.findViewById<Spinner>(R.id.sp_event_type).setSelection(1)
        // With the voice file as the only attachment, its failed upload names the voice, and
        // add_event is never posted.
        record(activity)
        activity.findViewById<Button>(R.id.info_upload).performClick()
        waitUntil("the failed upload") { ShadowToast.getTextOfLatestToast() == "语音上传失败！" }
        assertEquals(null, backend.lastPost("appapi/add_event"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun theTypeIsAskedBeforeThePhotosGoUp() {
        startBackend(answers())
        val activity = open()
        activity.findViewById<ImageView>(R.id.add_image1).performClick()
        takePhoto(activity)
        activity.findViewById<Button>(R.id.info_upload).performClick()
        waitUntil("请选择事件类型") { ShadowToast.getTextOfLatestToast() == "请选择事件类型" }
        // The type is checked before any upload, so the photo is still local when the type toast
        // shows.
        assertEquals(null, backend.lastPost("applogin/upload_event"))
        activity.findViewById<Spinner>(R.id.sp_event_type).setSelection(1)
        activity.findViewById<Button>(R.id.info_upload).performClick()
        waitUntil("the report") { activity.isFinishing }
    }

    @Test
    fun aRefusedOrTooShortVideoLeavesTheReportFree() {
        startBackend(answers())
        val activity = open()
        activity.findViewById<Spinner>(R.id.sp_event_type).setSelection(1)
        activity.findViewById<ImageView>(R.id.add_video).performClick()
        // Grows the video file to 101 MB (105906176 bytes), past the 100 MB limit, and returns
        // RESULT_OK directly so the file stays that size.
        RandomAccessFile(activity.videoName, "rw").use { it.setLength(101L * 1024 * 1024) }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        assertEquals("视频太大，请重新选择，小于100MB！", ShadowToast.getTextOfLatestToast())
        // a recording too short to give its first frame
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(activity.filePath + "video0.mp4"), RuntimeException())
        activity.findViewById<ImageView>(R.id.add_video).performClick()
        takePhoto(activity, ByteArray(2048) { 7 })
        waitUntil("the short video's notice") { ShadowToast.getTextOfLatestToast() == "拍摄时间太短，请重新拍摄！" }
        // After both videos were refused, no video is pending, so a report with only the photo
        // goes through and closes the screen.
        activity.findViewById<ImageView>(R.id.add_image1).performClick()
        takePhoto(activity)
        activity.findViewById<Button>(R.id.info_upload).performClick()
        waitUntil("the report") { activity.isFinishing }
    }

    @Test
    fun aReportWithoutNetworkSaysSo() {
        startBackend(answers())
        val activity = open()
        activity.findViewById<Spinner>(R.id.sp_event_type).setSelection(1)
        // With the network cut, the report shows the network error toast and the screen stays
        // open.
        cutNetwork()
        activity.findViewById<Button>(R.id.info_upload).performClick()
        waitUntil("网络出错") { ShadowToast.getTextOfLatestToast() == "网络出错，请稍后重试！" }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun suspiciousEventReadsItsPhotoAndARefusalShowsTheServersMessage() {
        startBackend(answers().apply {
            getJSONObject("answers").put("appapi/add_event", JSONObject().put("status", 0).put("msg", "事件类型已停用"))
                .put("rest/2.0/ocr/v1/accurate_basic", JSONObject().put("words_result", JSONArray()
                    .put(JSONObject().put("words", "苏A")).put(JSONObject().put("words", "12345"))))
        })
        OCR.card = IDCardResult("", "", "", "", "", "") // any card: the OCR service is there
        val activity = open()
        activity.findViewById<ImageView>(R.id.add_image1).performClick()
        takePhoto(activity)
        // Type 3 with a photo taken makes the screen read the photo's text into info_text.
        activity.findViewById<Spinner>(R.id.sp_event_type).setSelection(3)
        waitUntil("the photo's text") { activity.findViewById<EditText>(R.id.info_text).text.toString() == "苏A12345" }
        OCR.card = null

        activity.findViewById<Button>(R.id.info_upload).performClick()
        // A status 0 answer from add_event shows the server's msg as the toast and leaves the
        // screen open with type 3 and the read text sent.
        waitUntil("the answer") { ShadowToast.getTextOfLatestToast() == "事件类型已停用" }
        assertEquals("3", backend.lastPost("appapi/add_event")!!.fields["event_type"])
        assertEquals("苏A12345", backend.lastPost("appapi/add_event")!!.fields["event_content"])
        assertFalse(activity.isFinishing)
    }
}
