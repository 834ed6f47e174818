/*
 * Robolectric tests for MyInfoActivity, opened from UserInfoActivity's security-info row. The
 * screen lists fields from appapi/get_security_json, lets a photo field be filled from the camera,
 * and sends the edited list to appapi/set_security_json. Every test goes through openMyInfo, which
 * loads a two-row list, applies the test's own answers over it and opens the screen as a guard
 * would. The tests then wait on the list, the toasts and the backend's recorded posts to check
 * four cases: a full edit and submit, a refused photo upload, network failure on both fetch and
 * submit, and a phone without a camera.
 */
package com.evsara.security.activity.security

import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.activity.UserInfoActivity
import com.evsara.security.bean.UserInfoBean
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyInfoActivityTest : StandInTest() {

    /** Opens the screen on a phone with a camera (unless [camera] is false); [before] runs just before it opens. */
    private fun openMyInfo(answers: JSONObject, camera: Boolean = true, before: () -> Unit = {}): MyInfoActivity {
        // The camera is added before any screen opens; passing false leaves the phone without one.
        if (camera) addCamera()
        startBackend(dataSet().apply {
            // The tests treat row 0 (type 1) as a text field and row 1 (type 2) as the photo
            // field, whose value and photo both start empty.
            val all = getJSONObject("answers").put("appapi/get_security_json", JSONObject().put("status", 1).put("list", JSONArray()
                .put(JSONObject().put("name", "姓名").put("value", "张保安").put("type", 1))
                .put(JSONObject().put("name", "保安证").put("value", "").put("type", 2).put("photo", ""))))
            // The test's keys are copied last, so a test's answer for a path replaces the default
            // one for that path.
            answers.keys().forEach { all.put(it, answers.get(it)) }
        })
        val info = Robolectric.buildActivity(UserInfoActivity::class.java, openFromMain("guard", "我的")).setup().get()
        info.findViewById<View>(R.id.ll_security_info).performClick()
        // This runs after the click but before MyInfoActivity is set up, so a network cut here
        // already hits the screen's first fetch.
        before()
        // The screen is built from the intent that the security-info click started, so it gets the
        // extras UserInfoActivity put on it.
        return Robolectric.buildActivity(MyInfoActivity::class.java, shadowOf(info).nextStartedActivity).setup().get()
    }

    /** The list's row [position], laid out. */
    private fun row(list: ListView, position: Int): View = list.adapter.getView(position, null, list)

    @Test
    fun ownDataIsEditedWithAPhotoAndSent() {
        val my = openMyInfo(JSONObject().put("appapi/set_security_json", JSONObject().put("status", 1).put("msg", "提交成功")))
        val list = my.findViewById<ListView>(R.id.list_view)
        // The list fills asynchronously, so each test waits for both rows before touching them.
        waitUntil("the list") { list.adapter.count == 2 }
        row(list, 0).findViewById<EditText>(R.id.tv_value).setText("张三")
        row(list, 1).findViewById<View>(R.id.iv_value).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_camera).performClick()
        takePhoto(my)
        // The test waits for the bean's local flag before it reads the upload post.
        waitUntil("the photo") { (list.adapter.getItem(1) as UserInfoBean).local }
        val photo = backend.lastPost("applogin/upload_security_photo")!!.fields["uploaded_photo"]

        my.findViewById<View>(R.id.submit).performClick()
        waitUntil("提交成功") { ShadowToast.getTextOfLatestToast() == "提交成功" }
        // The text typed into row 0 and the uploaded_photo field of the upload must both come back
        // in json_list, in row order.
        val sent = JSONArray(backend.lastPost("appapi/set_security_json")!!.fields["json_list"])
        assertEquals("张三", sent.getJSONObject(0).getString("value"))
        assertEquals(photo, sent.getJSONObject(1).getString("value"))
    }

    @Test
    fun aRefusedPhotoShowsTheServersMessage() {
        val my = openMyInfo(JSONObject().put("applogin/upload_security_photo", JSONObject().put("status", 0).put("msg", "照片格式错误")))
        val list = my.findViewById<ListView>(R.id.list_view)
        waitUntil("the list") { list.adapter.count == 2 }
        row(list, 1).findViewById<View>(R.id.iv_value).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_camera).performClick()
        takePhoto(my)
        waitUntil("照片格式错误") { ShadowToast.getTextOfLatestToast() == "照片格式错误" }
        // The refused upload leaves row 1's value as the empty string it was loaded with.
        assertEquals("", (list.adapter.getItem(1) as UserInfoBean).value)
    }

    @Test
    fun networkFailuresCloseTheDialogAndSaySo() {
        val my = openMyInfo(JSONObject(), before = { cutNetwork() })
        // With the network cut before setup, the first fetch ends in this toast, and the latest
        // dialog must no longer be showing.
        waitUntil("the fetch's error") { ShadowToast.getTextOfLatestToast() == "网络出错，请稍后重试！" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // The submit error has the same text as the fetch error, so the toast count, not the text,
        // shows that a new toast appeared.
        val toasts = ShadowToast.shownToastCount()
        my.findViewById<View>(R.id.submit).performClick()
        waitUntil("the submit's error") { ShadowToast.shownToastCount() > toasts }
        assertEquals("网络出错，请稍后重试！", ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun withoutACameraNoCaptureIsStarted() {
        val my = openMyInfo(JSONObject(), camera = false)
        val list = my.findViewById<ListView>(R.id.list_view)
        waitUntil("the list") { list.adapter.count == 2 }
        row(list, 1).findViewById<View>(R.id.iv_value).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_camera).performClick()
        // Each nextStartedActivityForResult call takes one request off the queue and returns null
        // once the queue is empty, which ends the sequence; none of the drained requests may be an
        // image capture.
        assertTrue(generateSequence { shadowOf(my).nextStartedActivityForResult }.none { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE })
    }
}
