/*
 * Tests UserInfoActivity, the profile screen. The get_security_info reply fills its fields and
 * unlocks links to other screens. Each photo flow uploads the file first, then sends the name that
 * the upload returned in a second request. Choices made in bottom sheets and confirmed in an alert
 * send the health colour and the population type, each tagged with its own operate_type.
 * openUserInfo lays each test's replies over the default profile and version-check replies. A
 * camera is added before every test.
 */
package com.evsara.security.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.activity.security.MyInfoActivity
import com.evsara.security.activity.setting.SettingActivity
import kotlinx.android.synthetic.main.activity_user_info.*
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UserInfoActivityTest : StandInTest() {

    @Before
    fun aPhoneWithACamera() = addCamera()

    /**
     * The default profile reply, used unless a test replaces get_security_info.
     */
    private val profile = JSONObject().put("status", 1).put("user_detail", JSONObject().put("id", "1").put("name", "张保安")
        .put("telephone", "13800000001").put("security_color", "1").put("company_name", "平安保安公司"))

    /**
     * The per-test answers are copied in last, so any key in them overrides a default, as the
     * failed-profile test does with get_security_info.
     */
    private fun openUserInfo(answers: JSONObject = JSONObject()): UserInfoActivity {
        startBackend(dataSet().apply {
            val all = getJSONObject("answers").put("appapi/get_security_info", profile)
                .put("applogin/app_version_check", JSONObject().put("status", 2))
            answers.keys().forEach { all.put(it, answers.get(it)) }
        })
        return Robolectric.buildActivity(UserInfoActivity::class.java, openFromMain("guard", "我的")).setup().get()
    }

    /**
     * Clicks a view inside the most recent dialog, which is the sheet the previous click opened.
     */
    private fun tapInSheet(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    @Test
    fun theProfileShowsAndItsLinksOpen() {
        val info = openUserInfo()
        waitUntil("the profile") { info.security_name.text.toString() == "张保安" }
        assertEquals("13800000001", info.security_tel.text.toString())
        assertEquals("平安保安公司", info.security_company_name.text.toString())

        val links = mapOf(R.id.security_setting to SettingActivity::class.java, R.id.work_time to WorkTimeActivity::class.java,
            R.id.ll_security_info to MyInfoActivity::class.java, R.id.show_code to UserCodeActivity::class.java)
        // nextStartedActivity takes one intent from the queue for each click, so each assertion
        // sees only the intent from its own link.
        for ((id, screen) in links) {
            info.findViewById<View>(id).performClick()
            assertEquals(screen.name, shadowOf(info).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun aNewHeadImageIsUploadedThenNamed() {
        val info = openUserInfo()
        info.userIco.performClick()
        // Tapping the head image starts an activity for a result. The test answers it with
        // RESULT_OK and a 20x20 bitmap under the "data" extra.
        val camera = shadowOf(info).nextStartedActivityForResult
        shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)))

        waitUntil("头像修改成功！") { ShadowToast.getTextOfLatestToast() == "头像修改成功！" }
        val name = backend.lastPost("applogin/upload_headimg")!!.fields["uploaded_headimg"]
        // The name that upload_headimg returned must be sent as headimg in the following
        // revise_user_info request.
        assertEquals(name, backend.lastPost("appapi/revise_user_info")!!.fields["headimg"])
    }

    @Test
    fun aCardPhotoAndTheHealthCodeAreUploadedThenRecorded() {
        val info = openUserInfo(JSONObject().put("appapi/revise_photo", JSONObject().put("status", 1).put("msg", "修改成功"))
            .put("appapi/health_code_info", JSONObject().put("status", 1).put("msg", "上传成功")))
        info.ll_card.performClick()
        // The card entry opens a sheet, the security-card choice leads to a second sheet, and the
        // camera choice leads to takePhoto.
        tapInSheet(R.id.ll_security_card)
        tapInSheet(R.id.ll_camera)
        takePhoto(info)
        waitUntil("修改成功") { ShadowToast.getTextOfLatestToast() == "修改成功" }
        val photo = backend.lastPost("applogin/upload_security_photo")!!.fields["uploaded_photo"]
        val revise = backend.lastPost("appapi/revise_photo")!!.fields
        // A security-card photo is recorded with photo_type "2" and the uploaded name.
        assertEquals("2", revise["photo_type"])
        assertEquals(photo, revise["photo_name"])

        info.ll_security_health_code.performClick()
        tapInSheet(R.id.ll_camera)
        takePhoto(info)
        waitUntil("上传成功") { ShadowToast.getTextOfLatestToast() == "上传成功" }
        val code = backend.lastPost("appapi/upload_health_code")!!.fields
        // The upload carries the logged-in guard's token.
        assertEquals("token-guard", code["token"])
        val sent = backend.lastPost("appapi/health_code_info")!!.fields
        // The health-code name returned by upload_health_code is forwarded as health_code_photo,
        // with operate_type "2".
        assertEquals(code["health_code"], sent["health_code_photo"])
        assertEquals("2", sent["operate_type"])
    }

    @Test
    fun theHealthColourAndPopulationTypeAreSent() {
        val info = openUserInfo(JSONObject().put("appapi/health_code_info", JSONObject().put("status", 1).put("msg", "修改成功")))
        info.ll_security_health_color.performClick()
        tapInSheet(R.id.ll_color_yellow)
        val confirm: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        // Choosing yellow asks for confirmation first, and the negative button is the one that
        // leads to the request.
        assertEquals("确定健康码颜色为黄色？", shadowOf(confirm).title)
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil("the colour") { backend.lastPost("appapi/health_code_info") != null }
        // In this request yellow is sent as "2" and the colour change uses operate_type "1".
        assertEquals("2", backend.lastPost("appapi/health_code_info")!!.fields["health_code_color"])
        assertEquals("1", backend.lastPost("appapi/health_code_info")!!.fields["operate_type"])

        info.ll_security_people_type.performClick()
        tapInSheet(R.id.ll_population_foreign)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Both choices post to the same path, so waiting for operate_type "3" tells the population
        // request apart from the earlier colour request.
        waitUntil("the type") { backend.lastPost("appapi/health_code_info")!!.fields["operate_type"] == "3" }
        assertEquals("2", backend.lastPost("appapi/health_code_info")!!.fields["population_type"])
        waitUntil("修改成功") { ShadowToast.getTextOfLatestToast() == "修改成功" }
    }

    @Test
    fun aFailedProfileLeavesSettingsClosed() {
        val info = openUserInfo(JSONObject().put("appapi/get_security_info", JSONObject().put("status", 0).put("msg", "")))
        // The reply's msg is empty, and the screen shows its own failure text.
        waitUntil("获取个人信息失败！") { ShadowToast.getTextOfLatestToast() == "获取个人信息失败！" }
        info.security_setting.performClick()
        // Without a loaded profile, settings only shows a loading toast, starts nothing, and the
        // name field stays empty.
        assertEquals("数据加载中！", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(info).nextStartedActivity)
        assertTrue(info.security_name.text.isEmpty())
    }
}
