/*
 * Checks UserCodeActivity as reached from the profile screen. For a company account, the
 * registration code image follows a get_company_qrcode reply and shows the company name and code
 * type. A guard's own code is drawn without that request. A failed or refused request leaves the
 * image empty and shows a toast.
 */
package com.evsara.security.activity

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.StandInTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UserCodeActivityTest : StandInTest() {

    /**
     * Loads the profile with the given role, then keeps clicking the chosen entry until a started
     * activity is recorded, because a click may start nothing before the profile has loaded.
     * peekNextStartedActivity leaves the intent queued, so nextStartedActivity can take it to
     * build the code screen.
     */
    private fun openFromUserInfo(user: String, id: Int, code: JSONObject): UserCodeActivity {
        startBackend(dataSet().apply {
            getJSONObject("answers").put("appapi/get_company_qrcode", code)
                .put("appapi/get_security_info", JSONObject().put("status", 1).put("user_detail", JSONObject().put("id", "1").put("name", "张保安")))
        })
        val info = Robolectric.buildActivity(UserInfoActivity::class.java, openFromMain(user, "我的")).setup().get()
        waitUntil("the profile") { backend.lastPost("appapi/get_security_info") != null }
        waitUntil("the code") {
            info.findViewById<View>(id).performClick()
            shadowOf(info).peekNextStartedActivity() != null
        }
        return Robolectric.buildActivity(UserCodeActivity::class.java, shadowOf(info).nextStartedActivity).setup().get()
    }

    /**
     * A null drawable means no code was drawn.
     */
    private fun code(activity: UserCodeActivity) = activity.findViewById<ImageView>(R.id.userCode).drawable

    @Test
    fun theCompanysRegistrationCodeComesFromTheServer() {
        val screen = openFromUserInfo("company", R.id.company_register, JSONObject().put("status", 1)
            .put("company_name", "平安保安公司").put("qrcode_url", "http://a/q").put("group_url", "http://a/g"))
        // The image appears only after the qrcode reply, so the test waits for it.
        waitUntil("the code") { code(screen) != null }
        assertEquals("负责人注册码", screen.findViewById<TextView>(R.id.tv_type).text.toString())
        assertEquals("平安保安公司", screen.findViewById<TextView>(R.id.tv_company_name).text.toString())
    }

    @Test
    fun theGuardsOwnCodeIsDrawnHere() {
        val own = openFromUserInfo("guard", R.id.show_code, JSONObject())
        // The guard's code is present straight after setup, with no wait, and no qrcode request is
        // sent.
        assertNotNull(code(own))
        assertNull(backend.lastPost("appapi/get_company_qrcode"))
    }

    @Test
    fun aFailedRequestSaysSo() {
        startBackend()
        saveLogin("company")
        cutNetwork()
        // Opened directly with a company login and no network, so the qrcode request must fail.
        val screen = Robolectric.buildActivity(UserCodeActivity::class.java, Intent(app, UserCodeActivity::class.java)).setup().get()
        waitUntil("the network error") { ShadowToast.getTextOfLatestToast() == "网络出错，请稍后重试！" }
        assertNull(code(screen))
    }

    @Test
    fun aRefusedCodeShowsTheServersMessage() {
        // A status 0 reply shows its msg as a toast and draws no code.
        val refused = openFromUserInfo("company", R.id.security_register, JSONObject().put("status", 0).put("msg", "暂无注册码"))
        waitUntil("暂无注册码") { ShadowToast.getTextOfLatestToast() == "暂无注册码" }
        assertNull(code(refused))
    }
}
