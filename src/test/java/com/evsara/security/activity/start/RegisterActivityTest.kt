/*
 * Drives registration end to end under Robolectric. A code scanned at the login screen yields the
 * intent that opens RegisterActivity. Its form is then filled in and submitted to the backend that
 * startBackend brings up. Each test starts with scanAtLogin, then checks the toasts, whether the
 * screen finishes and the fields of the latest posts that the backend recorded. waitUntil covers
 * the uploads and server answers, which do not arrive within the click itself.
 */
package com.evsara.security.activity.start

import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.activity.ScanActivity
import com.evsara.security.global.Global
import kotlinx.android.synthetic.main.activity_register.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest : StandInTest() {

    /**
     * Runs before every test. The photo steps below go through takePhoto and need a camera to be
     * present.
     */
    @Before
    fun aPhoneWithACamera() = addCamera()

    /** LoginActivity's 注册: the scan of [code], handed back by ScanActivity; the intent Login starts, or null. */
    private fun scanAtLogin(code: String): Intent? {
        shadowOf(app).grantPermissions(*Global.permissions)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Agrees to the dialog that Login shows on start and ticks the checkbox before pressing
        // 注册. That press must start ScanActivity for a result.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<Button>(R.id.bt_agree).performClick()
        login.findViewById<CheckBox>(R.id.checkbox).isChecked = true
        login.findViewById<Button>(R.id.register).performClick()
        val scan = shadowOf(login).nextStartedActivityForResult
        assertEquals(ScanActivity::class.java.name, scan.intent.component!!.className)
        // Clears the queue of started activities so that nextStartedActivity below returns only
        // what Login starts in answer to the scan, and not the ScanActivity launch.
        shadowOf(login).clearNextStartedActivities()
        // Hands the scan back with result code 2 and the code under SCAN_DATA. When Login refuses
        // the code it starts nothing, and null comes back.
        shadowOf(login).receiveResult(scan.intent, 2, Intent().putExtra("SCAN_DATA", code))
        return shadowOf(login).nextStartedActivity
    }

    /**
     * For role "2" this gives backend.url +
     * "xfire/home/download/download?role_type=2&group_id=77". The register post must then carry
     * role_type 2 and group_id 77 taken from that code.
     */
    private fun code(role: String) = backend.url + "xfire/home/download/download?role_type=$role&group_id=77"

    @Test
    fun companyRegistersFromTheScannedCodeWithItsLicencePhoto() {
        startBackend()
        val register = Robolectric.buildActivity(RegisterActivity::class.java, scanAtLogin(code("2"))).setup().get()
        register.company_layout.performClick()
        takePhoto(register)
        register.mobile.setText("13900000009")
        register.name.setText("赵经理")
        register.register.performClick()

        // Waits, with a limit of 30, for the licence upload and then the register post to be
        // answered with 注册成功.
        waitUntil("注册成功", 30) { ShadowToast.getTextOfLatestToast() == "注册成功" }
        assertTrue(register.isFinishing)
        val upload = backend.lastPost("applogin/upload_license")!!
        assertTrue(upload.files["uploaded_license"]!!.isNotEmpty())
        val photo = upload.fields["uploaded_license"]
        val sent = backend.lastPost("applogin/register")!!.fields
        // The register post must reuse, as business_license, the value that the licence upload was
        // recorded with under uploaded_license.
        assertEquals(photo, sent["business_license"])
        assertEquals("2", sent["role_type"])
        assertEquals("77", sent["group_id"])
        assertEquals("13900000009", sent["mobile"])
    }

    @Test
    fun anUnreadIdCardPhotoDoesNotHoldBackTheOtherUploads() {
        startBackend()
        val register = Robolectric.buildActivity(RegisterActivity::class.java, scanAtLogin(code("0"))).setup().get()
        register.front_img.performClick()
        takePhoto(register)
        // A front photo whose ID card can't be read only shows this toast. The face photo and the
        // registration still go ahead, and the face upload's recorded photo value becomes
        // face_photo.
        waitUntil("the failed reading") { ShadowToast.getTextOfLatestToast() == "身份证识别失败，请重新拍摄！" }
        register.face_layout.performClick()
        takePhoto(register)
        register.mobile.setText("13900000011")
        register.name.setText("李保安")
        register.register.performClick()

        waitUntil("注册成功", 30) { ShadowToast.getTextOfLatestToast() == "注册成功" }
        assertEquals(backend.lastPost("applogin/upload_security_photo")!!.fields["uploaded_photo"], backend.lastPost("applogin/register")!!.fields["face_photo"])
    }

    @Test
    fun theFieldsTheCodeChecksAndTheServersAnswers() {
        startBackend()
        // A code that is not under the backend's address is refused at Login with this toast and
        // starts nothing.
        assertNull(scanAtLogin("http://other/code"))
        assertEquals("请扫描正确的二维码！", ShadowToast.getTextOfLatestToast())

        val register = Robolectric.buildActivity(RegisterActivity::class.java, scanAtLogin(code("0"))).setup().get()
        // The empty fields are answered one at a time: mobile first, then name, each with its own
        // toast.
        register.register.performClick()
        assertEquals("手机号码不能为空！", ShadowToast.getTextOfLatestToast())
        register.mobile.setText("13800000001")
        register.register.performClick()
        assertEquals("姓名不能为空！", ShadowToast.getTextOfLatestToast())
        // The back ID photo is refused while the ID number is still empty.
        register.back_img.performClick()
        assertEquals("请先填写身份证号！", ShadowToast.getTextOfLatestToast())

        register.name.setText("张保安")
        register.register.performClick()
        // The server refuses this mobile as already registered, and the screen stays open for
        // another try.
        waitUntil("the answer") { ShadowToast.getTextOfLatestToast() == "该手机号已注册" }
        assertFalse(register.isFinishing)

        // With is_register ticked, the post carries is_register=1. The answer 该手机号未注册 then closes
        // the screen.
        register.is_register.isChecked = true
        register.mobile.setText("13900000010")
        register.register.performClick()
        waitUntil("the check") { ShadowToast.getTextOfLatestToast() == "该手机号未注册" }
        assertEquals("1", backend.lastPost("applogin/register")!!.fields["is_register"])
        assertTrue(register.isFinishing)
    }
}
