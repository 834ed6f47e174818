/*
 * Drives the add-employee screen with its ID-card, face and health-code photos against scripted
 * replies. Each test adds a camera first and clears OCR.card afterwards. The answers() helper
 * scripts two companies, one guard sub-type and a collect reply that a test can swap for a
 * refusal. The tests cover a form-only submit to a company found by search, and the full path
 * where the ID card is read, the face is matched, and three photos are uploaded before the form is
 * posted once. They also cover a failed match and the input checks with a server refusal.
 */
package com.evsara.security.activity

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.evsara.security.R
import com.baidu.ocr.sdk.OCR
import com.baidu.ocr.sdk.model.IDCardResult
import com.evsara.security.StandInTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Before
import com.evsara.security.global.Global
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FaceCollectActivityTest : StandInTest() {

    @Before
    fun aPhoneWithACamera() = addCamera()

    @After
    fun noCard() {
        // OCR.card is static and would otherwise carry over. With no card set, reading a card
        // photo ends in the OCR error toast seen in checksAndRefusals.
        OCR.card = null
    }

    /**
     * The single sub-type, id 5, is the one posted as security_childtype.
     */
    private fun answers(collect: JSONObject = JSONObject().put("status", 1).put("msg", "添加成功")) = dataSet().apply {
        getJSONObject("answers")
            .put("appapi/get_company", JSONObject().put("status", 1).put("company_list", JSONArray()
                .put(JSONObject().put("company_id", "10").put("company_name", "一号公司"))
                .put(JSONObject().put("company_id", "11").put("company_name", "二号公司"))))
            .put("appapi/get_childsecurity_type", JSONObject().put("status", 1).put("child_security_list", JSONArray()
                .put(JSONObject().put("id", 5).put("child_type_name", "门卫"))))
            .put("appapi/user_face_collect", collect)
    }

    private fun open(): FaceCollectActivity {
        val activity = Robolectric.buildActivity(FaceCollectActivity::class.java, openFromMain("police", "添加员工", "7")).setup().get()
        // The group spinner holding two entries means the company list has arrived, so later
        // typing and searching act on loaded data.
        waitUntil("the companies") { activity.findViewById<android.widget.Spinner>(R.id.group_spinner).adapter?.count == 2 }
        return activity
    }

    private fun fill(activity: FaceCollectActivity) {
        activity.findViewById<EditText>(R.id.telephone).setText("13900000000")
        activity.findViewById<EditText>(R.id.name).setText("赵六")
        activity.findViewById<EditText>(R.id.id_num).setText("420100199001010011")
        // Sex is typed as 女, and the form posts it as "2".
        activity.findViewById<EditText>(R.id.sex).setText("女")
    }

    private fun photograph(activity: FaceCollectActivity, view: Int) {
        activity.findViewById<View>(view).performClick()
        takePhoto(activity)
    }

    @Test
    fun aNewGuardWithoutPhotosIsAddedToTheSearchedCompany() {
        startBackend(answers())
        val activity = open()
        // Searching 二号 picks company 11, 二号公司.
        activity.findViewById<EditText>(R.id.search_edit).setText("二号")
        activity.findViewById<View>(R.id.search_image).performClick()
        fill(activity)
        activity.findViewById<View>(R.id.submit).performClick()

        waitUntil("the guard added") { activity.isFinishing }
        // Besides the searched company and typed fields, health_code_color goes out as "3" even
        // though no health-code photo was taken.
        val sent = backend.lastPost("appapi/user_face_collect")!!.fields
        assertEquals("11", sent["company_id"])
        assertEquals("赵六", sent["username"])
        assertEquals("2", sent["sex"])
        assertEquals("5", sent["security_childtype"])
        assertEquals("3", sent["health_code_color"])
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theCardIsReadTheFaceMatchedAndThePhotosUploadedBeforeTheForm() {
        // Set so that the front-card photo reads as this card and fills in the name and number.
        OCR.card = IDCardResult("420100199001010011", "赵六", "女", "汉", "19900101", "一路1号")
        // The token from get_baidu_token is the one posted with the face match, as checked below.
        startBackend(answers().apply { getJSONObject("answers").put("appapi/get_baidu_token", JSONObject().put("status", 1).put("access_token", "bd-token")) })
        val activity = open()
        photograph(activity, R.id.front_card)
        waitUntil("the card read") { activity.findViewById<EditText>(R.id.name).text.toString() == "赵六" }
        photograph(activity, R.id.back_card)
        photograph(activity, R.id.face)
        waitUntil("the face match") { ShadowToast.getTextOfLatestToast() == "认证成功！" }
        assertEquals("bd-token", backend.lastPost("rest/2.0/face/v3/match")!!.fields["access_token"])
        activity.findViewById<EditText>(R.id.telephone).setText("13900000000")
        activity.findViewById<View>(R.id.iv_health_code).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_camera).performClick()
        takePhoto(activity)
        // Submit is clicked while the three uploads to upload_security_photo finish together. The
        // form must still be posted exactly once, naming the photos those uploads sent.
        submitAsUploadsFinishTogether(activity.findViewById(R.id.submit), "applogin/upload_security_photo", 3)

        waitUntil("the guard added") { activity.isFinishing }
        assertEquals(1, backend.posts.count { it.path == "appapi/user_face_collect" })
        val sent = backend.lastPost("appapi/user_face_collect")!!.fields
        val uploads = backend.posts.filter { it.path == "applogin/upload_security_photo" }.map { it.fields["uploaded_photo"] }
        assertTrue(uploads.containsAll(listOf(sent["positive_photo"], sent["negative_photo"], sent["face_photo"])))
        // The front photo's name begins with "positive" followed by the card number. A successful
        // match posts identity_combine as "1".
        assertTrue(sent["positive_photo"]!!.startsWith("positive420100199001010011"))
        assertEquals("1", sent["identity_combine"])
        assertEquals("2", sent["sex"])
        // The health-code photo goes to its own endpoint, with a non-empty file under the same
        // name the form posts.
        assertEquals(sent["health_code_photo"], backend.lastPost("appapi/upload_health_code")!!.fields["health_code"])
        assertTrue(backend.lastPost("appapi/upload_health_code")!!.files["health_code"]!!.isNotEmpty())
    }

    @Test
    fun aFailedFaceMatchClosesItsDialogAndSaysSo() {
        OCR.card = IDCardResult("420100199001010011", "赵六", "女", "汉", "19900101", "一路1号")
        startBackend(answers().apply { getJSONObject("answers").put("appapi/get_baidu_token", JSONObject().put("status", 1).put("access_token", "bd-token")) })
        val activity = open()
        Global.BAIDU_CLOUD = "http://127.0.0.1:1/" // the match finds no server
        photograph(activity, R.id.front_card)
        waitUntil("the card read") { activity.findViewById<EditText>(R.id.name).text.toString() == "赵六" }
        photograph(activity, R.id.face)
        waitUntil("the failed match") { ShadowToast.getTextOfLatestToast() == "认证失败！" }
        // The dialog shown during the match is closed once the match fails.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun checksAndRefusals() {
        startBackend(answers(JSONObject().put("status", 0).put("msg", "身份证号已存在")))
        val activity = open()
        // With nothing filled in, the phone check comes first.
        activity.findViewById<View>(R.id.submit).performClick()
        assertEquals("请输入联系电话！", ShadowToast.getTextOfLatestToast())
        activity.findViewById<ImageView>(R.id.front_card).performClick()
        // Idling the main looper runs the queued work, so the OCR failure with no card set is
        // toasted.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("百度OCR出错，请联系管理员！", ShadowToast.getTextOfLatestToast())
        // Taking a face photo does not skip the phone check, and no upload starts before the form
        // passes its checks.
        photograph(activity, R.id.face)
        activity.findViewById<View>(R.id.submit).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("请输入联系电话！", ShadowToast.getTextOfLatestToast())
        assertEquals(null, backend.lastPost("applogin/upload_security_photo"))

        fill(activity)
        activity.findViewById<View>(R.id.submit).performClick()
        // The refusal's msg is toasted after a single collect post, and the screen stays open.
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "身份证号已存在" }
        assertEquals(1, backend.posts.count { it.path == "appapi/user_face_collect" })
        assertTrue(!activity.isFinishing)
    }
}
