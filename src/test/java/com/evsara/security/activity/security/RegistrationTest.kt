/*
 * Drives the guard's person and vehicle registration screens under Robolectric against a scripted
 * backend whose answers are keyed by request path, with the card result that OCR returns set by
 * each test. Each test opens a screen from the main grid, gives the device a GPS fix, takes photos
 * and then checks toasts, posted form fields and whether the activity finishes. Person
 * registration uploads each photo to appapi/upload_visitor_car before it posts
 * appapi/visitor_register. Vehicle registration reads the plate from the
 * rest/2.0/ocr/v1/license_plate answer. OCR.card is assigned on the OCR class itself, so
 * forgetCard clears it after every test and one test's card is not seen by the next.
 */
package com.evsara.security.activity.security

import android.location.LocationManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import com.baidu.ocr.sdk.OCR
import com.baidu.ocr.sdk.model.IDCardResult
import com.evsara.security.R
import com.evsara.security.StandInTest
import org.json.JSONObject
import org.junit.After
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
class RegistrationTest : StandInTest() {

    /**
     * Starts from dataSet and puts each pair under its request path in "answers". JSONObject.put
     * replaces an entry with the same path, so a pair overrides the default answer for that path.
     */
    private fun answers(vararg pairs: Pair<String, JSONObject>) = dataSet().apply {
        pairs.forEach { (path, answer) -> getJSONObject("answers").put(path, answer) }
    }

    /** Opens 人员登记; the OCR stand-in reads [card] from the front photo (null: OCR unavailable). */
    private fun person(card: IDCardResult?): PersonRegistrationActivity {
        // Set before the activity is built, so the card is in place before the screen's setup
        // runs.
        OCR.card = card
        val intent = openFromMain("guard", "人员登记")
        // The fix comes after the main grid is opened and before the activity is built, so the
        // location updates the screen registers at setup have a position.
        FieldDevice.gpsFix(32.05, 118.8)
        return Robolectric.buildActivity(PersonRegistrationActivity::class.java, intent).setup().get()
    }

    private fun vehicle(): VehicleRegistrationActivity {
        val intent = openFromMain("guard", "车辆登记")
        FieldDevice.gpsFix(32.05, 118.8)
        OCR.card = IDCardResult("", "", "", "", "", "") // any card: the OCR service is there
        return Robolectric.buildActivity(VehicleRegistrationActivity::class.java, intent).setup().get()
    }

    @After
    fun forgetCard() {
        OCR.card = null
    }

    @Test
    fun guardRegistersAVisitorWithPhotos() {
        startBackend(answers("appapi/visitor_register" to JSONObject().put("status", 1).put("msg", "登记成功")))
        // The OCR result carries the id number, name, sex and address that the form is expected to
        // fill in from the front photo.
        val activity = person(IDCardResult("320102199001011234", "王访客", "女", "汉", "19900101", "南京市玄武区一路"))
        activity.findViewById<ImageView>(R.id.iv_front_card).performClick()
        takePhoto(activity)
        waitUntil("the card's reading") { activity.findViewById<EditText>(R.id.et_name).text.toString() == "王访客" }
        // The card's sex "女" selects spinner position 2, and the same value reaches the form as
        // sex "2" in the assertion below.
        assertEquals(2, activity.findViewById<Spinner>(R.id.sp_sex).selectedItemPosition)
        activity.findViewById<EditText>(R.id.et_telephone).setText("13900000000")
        activity.findViewById<ImageView>(R.id.iv_back_card).performClick()
        takePhoto(activity)
        activity.findViewById<ImageView>(R.id.iv_face).performClick()
        takePhoto(activity)
        // There are three photos (front, back and face), so three uploads are expected. Letting
        // them finish together checks that the registration is still posted only once, as the
        // count below asserts.
        submitAsUploadsFinishTogether(activity.findViewById(R.id.submit), "appapi/upload_visitor_car", 3)
        waitUntil("the registration") { activity.isFinishing }
        assertEquals("登记成功", ShadowToast.getTextOfLatestToast())
        assertEquals(1, backend.posts.count { it.path == "appapi/visitor_register" })
        val uploads = backend.posts.filter { it.path == "appapi/upload_visitor_car" }.map { it.fields["visitor_car"] }
        val form = backend.lastPost("appapi/visitor_register")!!.fields
        // The set of names sent to the uploads must equal the form's three photo fields. Together
        // with the size check below, this means each photo was uploaded exactly once and its name
        // went into its own field.
        assertEquals(setOf(form["positive_photo"], form["negative_photo"], form["face_photo"]), uploads.toSet())
        assertEquals(3, uploads.size)
        assertEquals(listOf("王访客", "13900000000", "320102199001011234", "2", "10"),
            listOf(form["username"], form["mobile"], form["id_card"], form["sex"], form["company_id"]))
    }

    @Test
    fun visitorRegistrationChecksItsFieldsAndAnswers() {
        // Both the upload and the registration answer with status 0, so each step's failure path
        // can be reached in turn.
        startBackend(answers("appapi/upload_visitor_car" to JSONObject().put("status", 0).put("msg", "失败"),
            "appapi/visitor_register" to JSONObject().put("status", 0).put("msg", "身份证号有误")))
        val activity = person(null)
        // With no photos and an empty phone field, the missing-phone toast is still the first
        // check to fire.
        activity.findViewById<Button>(R.id.submit).performClick()
        waitUntil("the phone check without photos") { ShadowToast.getTextOfLatestToast() == "请输入联系电话！" }
        activity.findViewById<ImageView>(R.id.iv_front_card).performClick()
        // With a null card the front photo is refused before the camera opens, so no front photo
        // exists for the rest of this test.
        waitUntil("the OCR refusal") { ShadowToast.getTextOfLatestToast() == "百度OCR出错，请联系管理员！" }
        activity.findViewById<ImageView>(R.id.iv_face).performClick()
        takePhoto(activity)
        activity.findViewById<Button>(R.id.submit).performClick()
        waitUntil("the phone check") { ShadowToast.getTextOfLatestToast() == "请输入联系电话！" }
        activity.findViewById<EditText>(R.id.et_telephone).setText("13900000000")
        activity.findViewById<EditText>(R.id.et_name).setText("王访客")
        activity.findViewById<Button>(R.id.submit).performClick()
        // The failed upload stops the flow before appapi/visitor_register is posted.
        waitUntil("the failed upload") { ShadowToast.getTextOfLatestToast() == "上传失败！" }
        assertEquals(null, backend.lastPost("appapi/visitor_register"))

        // A second submit reaches appapi/visitor_register even though the upload answer is
        // unchanged. The form carries face_photo as an empty string, the server's message is shown
        // and the screen stays open.
        activity.findViewById<Button>(R.id.submit).performClick()
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "身份证号有误" }
        assertEquals("", backend.lastPost("appapi/visitor_register")!!.fields["face_photo"])
        assertFalse(activity.isFinishing)
    }

    @Test
    fun guardRegistersAVehicleByItsReadPlate() {
        // The plate reading is taken from words_result.number, so "苏A12345" is what must appear in
        // et_number.
        startBackend(answers("rest/2.0/ocr/v1/license_plate" to JSONObject().put("words_result", JSONObject().put("number", "苏A12345")),
            "appapi/car_register" to JSONObject().put("status", 1).put("msg", "登记成功")))
        val activity = vehicle()
        activity.findViewById<ImageView>(R.id.take_picture).performClick()
        takePhoto(activity)
        val plate = activity.findViewById<EditText>(R.id.et_number)
        waitUntil("the plate") { plate.text.toString() == "苏A12345" }
        // The photo itself has to be sent to the plate-reading request as a non-empty image field.
        assertTrue(backend.lastPost("rest/2.0/ocr/v1/license_plate")!!.fields["image"]!!.isNotEmpty())
        // Spinner position 1 is posted as type "2", which the form assertion below checks.
        activity.findViewById<Spinner>(R.id.sp_car_type).setSelection(1)
        activity.findViewById<Button>(R.id.submit).performClick()
        waitUntil("the registration") { activity.isFinishing }
        assertEquals("登记成功", ShadowToast.getTextOfLatestToast())
        val form = backend.lastPost("appapi/car_register")!!.fields
        assertEquals(listOf("苏A12345", "2", "10"), listOf(form["plate"], form["type"], form["company_id"]))
        // The name returned by the photo upload is what the registration posts as car_photo.
        assertEquals(form["car_photo"], backend.lastPost("appapi/upload_visitor_car")!!.fields["visitor_car"])
    }

    @Test
    fun vehicleRegistrationNeedsAPhotoAndAReadablePlate() {
        // The plate answer is an error object with no words_result, and the registration refuses
        // with status 0.
        startBackend(answers("rest/2.0/ocr/v1/license_plate" to JSONObject().put("error_code", 216201).put("error_msg", "image format error"),
            "appapi/car_register" to JSONObject().put("status", 0).put("msg", "车牌号不能为空")))
        val activity = vehicle()
        activity.findViewById<Button>(R.id.submit).performClick()
        // Submitting before any photo gives the photo-missing toast and sends no request.
        waitUntil("the photo check") { ShadowToast.getTextOfLatestToast() == "请拍摄车牌照" }
        activity.findViewById<ImageView>(R.id.take_picture).performClick()
        takePhoto(activity)
        waitUntil("the failed reading") { ShadowToast.getTextOfLatestToast() == "车牌号识别失败" }
        activity.findViewById<Button>(R.id.submit).performClick()
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "车牌号不能为空" }
        assertFalse(activity.isFinishing)
        // After the refusal, the progress dialog opened for the submit must already be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun plateReadingCutOffByTheNetworkFails() {
        startBackend()
        val activity = vehicle()
        // The network is cut after the screen is set up but before the photo, so only the plate
        // reading is affected; it fails with the same toast as an error answer.
        cutNetwork()
        activity.findViewById<ImageView>(R.id.take_picture).performClick()
        takePhoto(activity)
        waitUntil("the failed reading") { ShadowToast.getTextOfLatestToast() == "车牌号识别失败" }
    }

    @Test
    fun closedVisitorRegistrationStopsTheLocation() {
        startBackend()
        val intent = openFromMain("guard", "人员登记")
        FieldDevice.gpsFix(32.05, 118.8)
        // The controller is kept, rather than the activity, so the screen can be destroyed later
        // in the test.
        val controller = Robolectric.buildActivity(PersonRegistrationActivity::class.java, intent).setup()
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        // Setting up the screen registers at least one location listener, and destroying it must
        // remove them all.
        assertFalse(manager.locationUpdateListeners.isEmpty())
        controller.destroy()
        assertTrue(manager.locationUpdateListeners.isEmpty())
    }
}
