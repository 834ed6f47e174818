/*
 * Robolectric tests for the police face-watch screen, which needs a photo, a watch name, target
 * attributes and an end date before it submits. A full submission makes three posts. The photo
 * goes to applogin/upload_execute first. The watch then goes to appapi/face_execute, with the
 * uploaded name as execute_target_photo. Last, appapi/baidu_face_communication is sent with the
 * returned execute_id, and the screen then finishes. The photograph and pickDate helpers drive the
 * camera result and the date dialog.
 */
package com.evsara.security.activity.police

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.widget.DatePicker
import com.evsara.security.StandInTest
import kotlinx.android.synthetic.main.activity_face.*
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FaceActivityTest : StandInTest() {

    private fun open() = Robolectric.buildActivity(FaceActivity::class.java, openFromMain("police", "人脸布控", "5")).setup().get()

    private fun photograph(activity: FaceActivity) {
        activity.take_picture.performClick()
        takePhoto(activity)
    }

    /**
     * DatePicker months count from zero, so 2027, 2, 9 shows as 2027-3-9. Unlike the file screen,
     * this screen pads neither month nor day.
     */
    private fun pickDate(activity: FaceActivity) {
        activity.select_time.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as DatePicker).updateDate(2027, 2, 9)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs whatever the dialog's button posted to the main looper, so the chosen date is in
        // the view before the caller reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun aPhotographedFaceIsUploadedWatchedAndRegistered() {
        startBackend(dataSet().apply {
            getJSONObject("answers")
                .put("appapi/face_execute", JSONObject().put("status", 1).put("msg", "布控成功").put("execute_id", "31").put("group_id", "g1"))
                .put("appapi/baidu_face_communication", JSONObject().put("status", 1).put("msg", "人脸库添加成功"))
        })
        val activity = open()
        photograph(activity)
        activity.face_name.setText("嫌疑人甲")
        activity.name.setText("王五")
        activity.age.setText("30")
        activity.reason.setText("盗窃")
        pickDate(activity)
        assertEquals("2027-3-9", activity.select_time.text.toString())
        activity.submit.performClick()

        waitUntil("the face registered") { activity.isFinishing }
        val upload = backend.lastPost("applogin/upload_execute")!!
        val execute = backend.lastPost("appapi/face_execute")!!.fields
        assertTrue(upload.files["uploaded_execute"]!!.isNotEmpty())
        // The upload's file part must not be empty, and the name the server gave the photo must
        // reach the watch unchanged.
        assertEquals(upload.fields["uploaded_execute"], execute["execute_target_photo"])
        assertEquals("嫌疑人甲", execute["execute_name"])
        assertEquals("2027-3-9", execute["execute_end_datetime"])
        // The attributes go as one JSON string, and the person's name appears in it as a value
        // entry.
        assertTrue(execute["execute_target_attribute"]!!.contains("\"value\":\"王五\""))
        assertEquals("31", backend.lastPost("appapi/baidu_face_communication")!!.fields["execute_id"])
        assertEquals("人脸库添加成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun checksBeforeSendingAndAFailedWatch() {
        startBackend(dataSet().apply {
            getJSONObject("answers").put("appapi/face_execute", JSONObject().put("status", 0).put("msg", "布控失败"))
        })
        val activity = open()
        // The checks answer at once, without waiting on any post, and come in a fixed order: photo
        // first, then name, then date.
        activity.submit.performClick()
        assertEquals("请上传布控照片！", ShadowToast.getTextOfLatestToast())
        photograph(activity)
        activity.submit.performClick()
        assertEquals("请填写布控名称！", ShadowToast.getTextOfLatestToast())
        activity.face_name.setText("嫌疑人甲")
        activity.submit.performClick()
        assertEquals("请选择日期！", ShadowToast.getTextOfLatestToast())

        pickDate(activity)
        activity.submit.performClick()
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "布控失败" }
        // A refused watch stops before the face library call and keeps the screen open.
        assertEquals(null, backend.lastPost("appapi/baidu_face_communication"))
        assertTrue(!activity.isFinishing)
        // the refused watch's photo was deleted after its upload: a new one is needed
        activity.submit.performClick()
        assertEquals("请上传布控照片！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aCancelledPhotoIsNoPhoto() {
        startBackend()
        val activity = open()
        activity.take_picture.performClick()
        // A cancelled capture must leave the screen with no photo, so the otherwise complete form
        // fails on the photo check.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, Intent())
        activity.face_name.setText("嫌疑人甲")
        pickDate(activity)
        activity.submit.performClick()
        assertEquals("请上传布控照片！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theLocationStopsWithTheScreen() {
        startBackend()
        val controller = Robolectric.buildActivity(FaceActivity::class.java, openFromMain("police", "人脸布控", "5")).setup()
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // Setup registers a location listener and destroy must remove it, so a closed screen gets
        // no more fixes.
        assertTrue(locations.locationUpdateListeners.isNotEmpty())
        controller.destroy()
        assertTrue(locations.locationUpdateListeners.isEmpty())
    }
}
