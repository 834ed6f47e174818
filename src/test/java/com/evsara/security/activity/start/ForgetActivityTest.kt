/*
 * Tests the 忘记密码 flow reached from LoginActivity before any login. Global.WEBSITE is pointed at
 * the backend first, so the default server used here is the test's. One test sets a new password
 * with the recorded SMS code. The other walks through the local checks that answer without a
 * request, then the server's answers for an unregistered phone and a wrong code.
 */
package com.evsara.security.activity.start

import android.view.View
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.global.Global
import kotlinx.android.synthetic.main.activity_change_pwd.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ForgetActivityTest : StandInTest() {

    /** LoginActivity's 忘记密码, before any login: the app's default server (here the stand-in). */
    private fun openForget(): ForgetActivity {
        // Set before LoginActivity is built, so the forget screen sends its requests to the test
        // backend with the "xfire/home/" suffix.
        Global.WEBSITE = backend.url + "xfire/home/"
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.forget_pwd).performClick()
        return Robolectric.buildActivity(ForgetActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
    }

    @Test
    fun theSmsCodeSetsANewPassword() {
        startBackend()
        val forget = openForget()
        forget.telephone.setText("13800000001")
        forget.get_code.performClick()
        waitUntil("验证码已发送") { ShadowToast.getTextOfLatestToast() == "验证码已发送" }
        // The forgotten-password screen requests code_type "2".
        assertEquals("2", backend.lastPost("applogin/get_sms")!!.fields["code_type"])

        forget.code.setText(backend.smsCode("13800000001"))
        forget.new_pwd.setText("654321")
        forget.re_new_pwd.setText("654321")
        forget.submit.performClick()
        waitUntil("密码修改成功") { ShadowToast.getTextOfLatestToast() == "密码修改成功" }
        waitUntil("the screen closes") { forget.isFinishing }
        // The new password is posted as typed to applogin/forget_pwd.
        assertEquals("654321", backend.lastPost("applogin/forget_pwd")!!.fields["password"])
    }

    @Test
    fun emptyOrWrongFieldsAreAnsweredAsTheCodeChecks() {
        startBackend()
        val forget = openForget()
        forget.get_code.performClick()
        // The empty-phone toast is checked without waiting, so this check sends no request.
        assertEquals("请先输入手机号码！", ShadowToast.getTextOfLatestToast())
        forget.telephone.setText("13899999999")
        forget.get_code.performClick()
        // The unregistered phone is only known from the server's answer.
        waitUntil("手机号未注册") { ShadowToast.getTextOfLatestToast() == "手机号未注册" }
        forget.get_code.performClick()
        // An immediate second tap gives the countdown toast, so the resend wait starts even after
        // the unregistered answer.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("秒后可以重新发送验证码!"))

        forget.submit.performClick()
        // An empty password is refused on the spot, before any other field is checked.
        assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast())
        forget.new_pwd.setText("654321")
        forget.re_new_pwd.setText("654320")
        forget.submit.performClick()
        // "654321" against "654320" is refused on the spot as not matching.
        assertEquals("两个密码不一致！", ShadowToast.getTextOfLatestToast())
        forget.new_pwd.setText("888888")
        forget.re_new_pwd.setText("888888")
        forget.submit.performClick()
        // "888888" in both fields is refused on the spot as equal to the initial password.
        assertEquals("密码不能与初始密码相同！", ShadowToast.getTextOfLatestToast())

        forget.telephone.setText("13800000001")
        forget.code.setText("000000")
        forget.new_pwd.setText("654321")
        forget.re_new_pwd.setText("654321")
        forget.submit.performClick()
        // Only once the local checks pass does the server see the code; "000000" is refused and
        // the screen stays open.
        waitUntil("验证码错误") { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertFalse(forget.isFinishing)
    }
}
