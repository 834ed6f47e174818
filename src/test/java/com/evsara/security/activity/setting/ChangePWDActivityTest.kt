/*
 * Walks the guard's own profile to the change-password screen and checks the SMS-code flow against
 * a scripted backend. openChangePwd builds each screen from the intent that the previous one
 * started: profile, then settings, then change password. The telephone shown comes from the
 * get_security_info answer set in the test. A wrong code keeps the screen open, and the code the
 * backend records for that phone finishes the change.
 */
package com.evsara.security.activity.setting

import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.activity.UserInfoActivity
import kotlinx.android.synthetic.main.activity_change_pwd.*
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChangePWDActivityTest : StandInTest() {

    /** 我的 -> 设置 -> 修改密码, for the guard whose get_security_info names telephone 13800000001. */
    private fun openChangePwd(): ChangePWDActivity {
        val info = Robolectric.buildActivity(UserInfoActivity::class.java, openFromMain("guard", "我的")).setup().get()
        // The profile request is waited for and the main looper is then idled, so its answer
        // reaches the screen before security_setting is tapped.
        waitUntil("the profile") { backend.lastPost("appapi/get_security_info") != null }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        info.findViewById<android.view.View>(R.id.security_setting).performClick()
        // nextStartedActivity consumes the queued intent, and the next screen is built from
        // exactly that intent.
        val setting = Robolectric.buildActivity(SettingActivity::class.java, shadowOf(info).nextStartedActivity).setup().get()
        setting.findViewById<android.view.View>(R.id.change_pwd).performClick()
        return Robolectric.buildActivity(ChangePWDActivity::class.java, shadowOf(setting).nextStartedActivity).setup().get()
    }

    @Test
    fun theOwnTelephoneGetsTheCodeAndTheNewPassword() {
        startBackend(dataSet().apply {
            getJSONObject("answers").put("appapi/get_security_info", JSONObject().put("status", 1)
                .put("user_detail", JSONObject().put("name", "张保安").put("telephone", "13800000001")))
        })
        val change = openChangePwd()
        // The phone field is filled from the profile's telephone rather than typed, and the code
        // request below uses it.
        assertEquals("13800000001", change.telephone.text.toString())
        change.get_code.performClick()
        waitUntil("验证码已发送") { ShadowToast.getTextOfLatestToast() == "验证码已发送" }
        // The change-password screen asks for code_type "3"; the forgotten-password screen asks
        // for "2".
        assertEquals("3", backend.lastPost("applogin/get_sms")!!.fields["code_type"])

        change.new_pwd.setText("654321")
        change.re_new_pwd.setText("654321")
        // A made-up code is refused by the server and the screen must stay open.
        change.code.setText("000000")
        change.submit.performClick()
        waitUntil("验证码错误") { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertFalse(change.isFinishing)

        // backend.smsCode returns the code recorded for this phone, so this submit is expected to
        // succeed and close the screen.
        change.code.setText(backend.smsCode("13800000001"))
        change.submit.performClick()
        waitUntil("密码修改成功") { ShadowToast.getTextOfLatestToast() == "密码修改成功" }
        waitUntil("the screen closes") { change.isFinishing }
    }
}
