/*
 * Covers LoginActivity and the MainActivity it leads to, using stored preferences in prefs and a
 * scripted backend. openLogin grants every permission in Global.permissions before the screen is
 * built. agreeAndLogin accepts the agreement dialog and then logs in. The tests check what a
 * successful login stores, what a wrong password or unknown user shows, and the server pick list
 * when two servers exist. They also cover skipping straight to main with a saved login, logout
 * back to login, and the exact grid each role sees.
 */
package com.evsara.security.activity.start

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.GridView
import android.widget.ListView
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.activity.MainActivity
import com.evsara.security.activity.setting.SettingActivity
import com.evsara.security.global.Global
import kotlinx.android.synthetic.main.activity_login.*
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : StandInTest() {

    private fun openLogin(): LoginActivity {
        shadowOf(app).grantPermissions(*Global.permissions)
        return Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    private fun agreeAndLogin(login: LoginActivity, username: String, password: String) {
        // On first use the agreement dialog is the latest dialog, and it has to be accepted before
        // the login fields are used.
        val agreement = ShadowAlertDialog.getLatestAlertDialog()
        agreement.findViewById<Button>(R.id.bt_agree).performClick()
        login.userName.setText(username)
        login.pwd.setText(password)
        login.login.performClick()
    }

    @Test
    fun firstUseAsksForTheAgreementAndLoginOpensMain() {
        startBackend()
        val login = openLogin()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        agreeAndLogin(login, "guard", "123456")

        waitUntil("MainActivity") { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertEquals("123456", backend.lastPost("applogin/login")!!.fields["password"])
        // A successful login stores the token "token-guard", the backend address as website, and
        // clears firstUse.
        assertEquals("token-guard", prefs.getString("TOKEN", ""))
        assertEquals(backend.url, prefs.getString("website", ""))
        assertFalse(prefs.getBoolean("firstUse", true))
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        startBackend()
        val login = openLogin()
        agreeAndLogin(login, "guard", "wrong")

        waitUntil("the answer") { ShadowToast.getTextOfLatestToast() == "用户名或密码错误" }
        assertEquals(null, shadowOf(login).nextStartedActivity)
        // A failed login starts nothing and leaves NAME empty.
        assertEquals("", prefs.getString("NAME", ""))
    }

    @Test
    fun unknownUserAndSeveralServers() {
        // Two servers make the police login ask which one to use.
        startBackend(dataSet().put("servers", JSONArray().put("一号服").put("二号服")))
        val login = openLogin()
        agreeAndLogin(login, "nobody", "123456")
        waitUntil("账号未注册") { ShadowToast.getTextOfLatestToast() == "账号未注册" }

        login.userName.setText("police")
        // The agreement was accepted before the first attempt, so this second login only changes
        // the user name.
        login.login.performClick()
        waitUntil("the pick list") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true && (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "选择所属服") }
        val pick = ShadowAlertDialog.getLatestAlertDialog()
        val list = shadowOf(pick).view as ListView
        assertEquals(2, list.adapter.count)
        assertEquals("二号服", list.adapter.getItem(1))
        // Picking index 1, "二号服", completes the login, and ROLE_TYPE is stored as "1".
        shadowOf(list).performItemClick(1)
        waitUntil("MainActivity") { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals("1", prefs.getString("ROLE_TYPE", ""))
    }

    @Test
    fun savedLoginGoesStraightToMainAndLogoutComesBack() {
        // The outer data set's answers are replaced by a fresh data set's answers plus a logout
        // answer with status 0, which still leads back to login.
        startBackend(dataSet().put("answers", dataSet().getJSONObject("answers")
            .put("appapi/app_logout", JSONObject().put("status", 0).put("msg", "退出成功"))))
        // A stored login makes LoginActivity start MainActivity at once and finish itself.
        saveLogin("company")
        val login = openLogin()
        val started = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(login.isFinishing)

        Robolectric.buildActivity(MainActivity::class.java, started).setup()
        // The settings screen is built without an intent; logout sends the stored company token
        // and clears NAME.
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        setting.findViewById<Button>(R.id.logout).performClick()
        waitUntil("LoginActivity") { shadowOf(setting).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(setting).nextStartedActivity.component!!.className)
        assertEquals("token-company", backend.lastPost("appapi/app_logout")!!.fields["token"])
        assertEquals("", prefs.getString("NAME", ""))
    }

    @Test
    fun mainGridFollowsEachRolesRules() {
        startBackend()
        val expected = mapOf(
            "guard" to listOf("信息上报", "任务", "消息", "班组", "巡更签到", "宣讲学习", "打卡上班", "打卡下班", "人员登记", "车辆登记", "台账上报", "培训学习", "我的"),
            "police" to listOf("扫码登录", "消息", "积分考核", "企业整改检查", "班组", "单位人员", "整改超期", "智企云", "单位档案", "单位事件", "我的"),
            "company" to listOf("扫码登录", "信息上报", "消息", "用工申报", "巡更记录", "巡更点", "整改反馈", "企业信息申报", "人才库", "用工需求", "我的"))
        // Each pass stores that role's login and builds a new MainActivity. The grid's TEXT
        // entries must match the expected list in exactly this order, and the role name is the
        // assertion message.
        for ((user, names) in expected) {
            saveLogin(user)
            val main = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()
            val grid = main.findViewById<GridView>(R.id.gird_view)
            val shown = (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as Map<*, *>)["TEXT"] }
            assertEquals(user, names, shown)
        }
    }
}
