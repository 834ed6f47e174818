/*
 * Runs the guard-information screen: search for a guard, pick one, load that guard's info rows,
 * edit them and submit them back as JSON. Each row's type decides how it is edited: type 1 rows
 * are text, and type 2 rows are photos that upload before the submit uses the returned image name.
 * The choice rows are sent back as shown: sex "1" as 男, and the sub-type by its id. The person
 * type's value is what the sub-type list request posts as parent_security_type. Other tests cover
 * submitting with no guard, a refused search, rows that change only on the main thread, and the
 * loading dialog plus toast for each request when the network is down.
 */
package com.evsara.security.activity

import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.StandInTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SecurityInfoActivityTest : StandInTest() {

    /**
     * Every row gets edit 1, so all of them can be changed once editing starts.
     */
    private fun item(name: String, value: String, type: Int) = JSONObject().put("name", name).put("value", value).put("type", type).put("edit", 1)

    private fun answers() = dataSet().apply {
        getJSONObject("answers")
            .put("appapi/get_search_security", JSONObject().put("status", 1).put("all_security_list", JSONArray()
                .put(JSONObject().put("id", "1").put("name", "张保安").put("company_name", "一号公司"))))
            .put("appapi/get_securityinfo", JSONObject().put("status", 1).put("json_info", JSONArray()
                .put(item("姓名", "张保安", 1))
                .put(item("性别", "1", 3))
                .put(item("人员类型", "2", 3))
                .put(item("人员子类型", "5", 3))
                .put(item("照片", "http://127.0.0.1/a.jpg", 2).put("photoName", "a.jpg").put("upload_type", 4))))
            .put("appapi/get_childsecurity_type", JSONObject().put("status", 1).put("child_security_list", JSONArray()
                .put(JSONObject().put("id", 5).put("child_type_name", "门卫"))))
            .put("appapi/upload_securityinfo_img", JSONObject().put("status", 1).put("image", "b.jpg").put("url", "http://127.0.0.1/b.jpg"))
            .put("appapi/set_security_json", JSONObject().put("status", 1).put("msg", "修改成功"))
    }

    /** The list of the pick dialog that a search shows, once it shows. */
    @Test
    fun searchShowEditWithAPhotoAndSubmit() {
        startBackend(answers())
        val activity = Robolectric.buildActivity(SecurityInfoActivity::class.java, openFromMain("police", "从业人员信息", "15")).setup().get()
        activity.findViewById<TextView>(R.id.search_text).text = "张"
        activity.findViewById<View>(R.id.search_image).performClick()
        pickFirst("the guard pick")
        val info = activity.findViewById<ListView>(R.id.list_view)
        // The sub-type list is requested after the info arrives, so the wait covers both the five
        // rows and that request.
        waitUntil("the guard's info") { info.adapter.count == 5 && backend.lastPost("appapi/get_childsecurity_type") != null }
        // The request asks for the sub-types of person type "2", the value of row 2.
        assertEquals("2", backend.lastPost("appapi/get_childsecurity_type")!!.fields["parent_security_type"])

        activity.findViewById<View>(R.id.startEdit).performClick()
        info.adapter.getView(0, null, info).findViewById<EditText>(R.id.et_value).setText("张三")
        // Row 4 is the photo row; clicking it opens the source dialog with a camera entry.
        info.adapter.getView(4, null, info).findViewById<ImageView>(R.id.iv_value).performClick()
        val camera = ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_camera)
        // no camera and no camera app: nothing to start
        camera.performClick()
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).peekNextStartedActivityForResult()?.intent?.action)
        addCamera()
        camera.performClick()
        takePhoto(activity)
        // The photo upload starts when the photo arrives, before the submit.
        waitUntil("the photo upload") { backend.lastPost("appapi/upload_securityinfo_img") != null }
        assertEquals("4", backend.lastPost("appapi/upload_securityinfo_img")!!.fields["type"])
        assertTrue(backend.lastPost("appapi/upload_securityinfo_img")!!.files["uploaded_securityinfo_img"]!!.isNotEmpty())

        waitUntil("the new photo") { !ShadowDialog.getLatestDialog().isShowing }
        activity.findViewById<View>(R.id.submit).performClick()
        waitUntil("the answer") { ShadowToast.getTextOfLatestToast() == "修改成功" }
        val sent = JSONArray(backend.lastPost("appapi/set_security_json")!!.fields["json_list"])
        assertEquals("1", backend.lastPost("appapi/set_security_json")!!.fields["user_id"])
        assertEquals("张三", sent.getJSONObject(0).getString("value"))
        // Sex is stored as "1" but sent back as its label 男.
        assertEquals("男", sent.getJSONObject(1).getString("value"))
        // The sub-type row keeps the id 5, not the name 门卫.
        assertEquals("5", sent.getJSONObject(3).getString("value"))
        // The photo row now holds the image name from the upload reply, not its url.
        assertEquals("b.jpg", sent.getJSONObject(4).getString("value"))
    }

    @Test
    fun submitNeedsAGuardAndAFailedSearchShowsTheMessage() {
        startBackend(dataSet().apply { getJSONObject("answers").put("appapi/get_search_security", JSONObject().put("status", 0).put("msg", "无权查询")) })
        val activity = Robolectric.buildActivity(SecurityInfoActivity::class.java, openFromMain("police", "从业人员信息", "15")).setup().get()
        activity.findViewById<View>(R.id.submit).performClick()
        // The refusal toast is posted to the main looper, so the looper is idled before it is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("请选择人员", ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.search_image).performClick()
        waitUntil("the server's message") { ShadowToast.getTextOfLatestToast() == "无权查询" }
    }

    @Test
    fun theInfoRowsChangeOnTheMainThread() {
        startBackend(answers())
        val activity = Robolectric.buildActivity(SecurityInfoActivity::class.java, openFromMain("police", "从业人员信息", "15")).setup().get()
        activity.findViewById<View>(R.id.search_image).performClick()
        // The info reply arrives while the main looper has not yet run. The list, laid out right
        // after, must still be empty, because the rows only change when the main thread handles
        // the reply.
        answeredBeforeLooper("appapi/get_securityinfo") { pickFirst("the guard pick") }
        val info = activity.findViewById<ListView>(R.id.list_view)
        layOut(info)
        assertEquals(0, info.adapter.count)
        waitUntil("the guard's info") { info.adapter.count == 5 }
    }

    @Test
    fun withoutNetworkEachRequestClosesItsDialogAndSaysSo() {
        startBackend(answers())
        // The id extra makes onCreate request that guard's info at once, and with the network cut
        // before the build, that request fails too.
        val intent = openFromMain("police", "从业人员信息", "15").putExtra("id", "1")
        cutNetwork()
        var toasts = ShadowToast.shownToastCount()
        val activity = Robolectric.buildActivity(SecurityInfoActivity::class.java, intent).setup().get()
        // the info that onCreate asks for, a submit, a search
        for (step in listOf<() -> Unit>({}, { activity.findViewById<View>(R.id.submit).performClick() },
                { activity.findViewById<View>(R.id.search_image).performClick() })) {
            step()
            // Each request shows a loading dialog, and the latest dialog is taken right after its
            // step.
            val loading = ShadowDialog.getLatestDialog()
            // Both conditions are needed: the dialog must close, and a toast newer than the last
            // counted one must have appeared.
            waitUntil("the dialog closes") { !loading.isShowing && ShadowToast.shownToastCount() > toasts }
            assertEquals("网络出错，请稍后重试！", ShadowToast.getTextOfLatestToast())
            // The count is updated so the next step needs its own new toast.
            toasts = ShadowToast.shownToastCount()
        }
    }
}
