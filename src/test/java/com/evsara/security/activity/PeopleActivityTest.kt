/*
 * Runs the talent-pool form with a scripted backend and a camera on the device. Each photo is
 * taken by writing the picture into image.jpg and returning RESULT_OK to the screen's camera
 * request. The front card is read by OCR, which a test supplies through OCR.card, and it fills the
 * name and id fields. The face is matched against the card through the face match endpoint, using
 * a token from get_baidu_token. Submitting checks the phone, then the name, then uploads the three
 * photos and, only when every upload succeeds, posts the person to add_talent_pool and finishes.
 */
package com.evsara.security.activity

import android.app.Activity
import android.graphics.Bitmap
import android.os.Environment
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import com.baidu.ocr.sdk.OCR
import com.baidu.ocr.sdk.model.IDCardResult
import com.evsara.security.R
import com.evsara.security.StandInTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Random

@RunWith(RobolectricTestRunner::class)
class PeopleActivityTest : StandInTest() {

    @Before
    fun aPhoneWithACamera() = addCamera()

    @After
    fun noCard() {
        // OCR.card is static and outlives a test, so a card result set by one test would otherwise
        // reach the next, including the one that expects no OCR.
        OCR.card = null
    }

    /**
     * The pairs are put after the defaults, so a pair for the same path replaces the default
     * reply. For example, the failing-upload test replaces the upload reply.
     */
    private fun open(vararg answers: Pair<String, JSONObject>): PeopleActivity {
        startBackend(dataSet().apply { getJSONObject("answers")
            .put("appapi/get_company", JSONObject().put("status", 1).put("company_list", JSONArray()
                .put(JSONObject().put("company_id", "10").put("company_name", "平安保安公司"))
                .put(JSONObject().put("company_id", "11").put("company_name", "东方物业"))))
            .put("appapi/get_childsecurity_type", JSONObject().put("status", 1).put("child_security_list", JSONArray()
                .put(JSONObject().put("id", 3).put("child_type_name", "门卫"))))
            .put("appapi/get_baidu_token", JSONObject().put("status", 1).put("access_token", "face-token"))
            .put("appapi/add_talent_pool", JSONObject().put("status", 1).put("msg", "添加成功"))
            .apply { answers.forEach { put(it.first, it.second) } } })
        val intent = openFromMain("company", "人才库")
        assertEquals(PeopleActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(PeopleActivity::class.java, intent).setup().get()
        // The company spinner is filled by a request, so the screen is only returned once both
        // companies are in.
        waitUntil("the companies") { screen.findViewById<Spinner>(R.id.group_spinner).adapter?.count == 2 }
        return screen
    }

    /**
     * The card picture is the app's own card_front.png resource, read from the source tree.
     */
    private val card = File("src/main/res/mipmap-xxhdpi/card_front.png").readBytes()

    /** A picture of seeded noise, unlike the card. */
    private fun otherFace(): ByteArray {
        val random = Random(7)
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        // Random(7) is seeded, so the noise is the same on every run. OR-ing with 0xFF000000 makes
        // every pixel opaque.
        for (x in 0 until 200) for (y in 0 until 200) bitmap.setPixel(x, y, random.nextInt() or 0xFF000000.toInt())
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** Taps [view], and the camera "takes" [picture]. */
    private fun photograph(screen: PeopleActivity, view: Int, picture: ByteArray) {
        screen.findViewById<ImageView>(view).performClick()
        val camera = shadowOf(screen).nextStartedActivity
        // The screen reads the photo from image.jpg in its external pictures directory, so the
        // picture is written there before the result arrives. The result intent can be null
        // because of that.
        File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "image.jpg").writeBytes(picture)
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null)
    }

    @Test
    fun readsTheCardMatchesTheFaceAndAddsThePerson() {
        OCR.card = IDCardResult("320102199001011234", "孙三", "男", "汉", "19900101", "南京市玄武区")
        val screen = open()
        assertEquals(1, screen.findViewById<Spinner>(R.id.sp_security_type).adapter.count)
        photograph(screen, R.id.front_card, card)
        // The OCR result is filled in asynchronously, so the test waits until the id number
        // appears.
        waitUntil("the card") { screen.findViewById<EditText>(R.id.id_num).text.toString() == "320102199001011234" }
        assertEquals("孙三", screen.findViewById<EditText>(R.id.name).text.toString())
        // The face is the same picture as the card, so the match reports 认证成功！.
        photograph(screen, R.id.face, card)
        waitUntil("认证成功！") { ShadowToast.getTextOfLatestToast() == "认证成功！" }
        assertEquals("face-token", backend.lastPost("rest/2.0/face/v3/match")!!.fields["access_token"])
        photograph(screen, R.id.back_card, otherFace())

        screen.findViewById<EditText>(R.id.telephone).setText("13900000009")
        // The three photos are front card, face and back card, so three uploads are released
        // together.
        submitAsUploadsFinishTogether(screen.findViewById(R.id.submit), "applogin/upload_security_photo", 3)
        waitUntil("the person") { screen.isFinishing }
        assertEquals(1, backend.posts.count { it.path == "appapi/add_talent_pool" })
        assertEquals(3, backend.posts.count { it.path == "applogin/upload_security_photo" })
        val post = backend.lastPost("appapi/add_talent_pool")!!.fields
        assertEquals("孙三", post["username"])
        // The card's 男 is sent as sex "1".
        assertEquals("1", post["sex"])
        assertEquals("13900000009", post["mobile"])
        // Card photos are named after the side and the id number read from the card.
        assertTrue(post["positive_photo"]!!.startsWith("positive320102199001011234"))
        assertTrue(post["negative_photo"]!!.startsWith("negative320102199001011234"))
        assertTrue(post["face_photo"]!!.startsWith("face"))
        // No salary is entered, and "0" is sent.
        assertEquals("0", post["salary"])
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anotherFaceFailsAndTheCompanySearchFilters() {
        OCR.card = IDCardResult("320102199001011234", "孙三", "男", "汉", "19900101", "南京市玄武区")
        val screen = open()
        // The face is taken first, and the match only runs once the card follows. Noise against
        // the card picture makes it report 认证失败！.
        photograph(screen, R.id.face, otherFace())
        photograph(screen, R.id.front_card, card)
        waitUntil("认证失败！") { ShadowToast.getTextOfLatestToast() == "认证失败！" }

        screen.findViewById<EditText>(R.id.search_edit).setText("物业")
        // The search filters the company spinner locally by name: only 东方物业 contains 物业.
        screen.findViewById<ImageView>(R.id.search_image).performClick()
        val companies = screen.findViewById<Spinner>(R.id.group_spinner).adapter
        assertEquals(1, companies.count)
        assertEquals("东方物业", companies.getItem(0))
    }

    @Test
    fun withoutOcrTheCardIsRefusedAndAFailedUploadStopsTheForm() {
        val screen = open("applogin/upload_security_photo" to JSONObject().put("status", 0).put("msg", "上传失败"))
        // With an empty form, the phone is checked first.
        screen.findViewById<Button>(R.id.submit).performClick()
        assertEquals("请输入联系电话！", ShadowToast.getTextOfLatestToast())
        screen.findViewById<ImageView>(R.id.front_card).performClick()
        // Without an OCR card result, tapping the front card is refused with this toast.
        assertEquals("百度OCR出错，请联系管理员！", ShadowToast.getTextOfLatestToast())
        // The back card needs no OCR and is accepted; the missing phone is still reported first.
        photograph(screen, R.id.back_card, card)
        screen.findViewById<Button>(R.id.submit).performClick()
        assertEquals("请输入联系电话！", ShadowToast.getTextOfLatestToast())
        screen.findViewById<EditText>(R.id.telephone).setText("13900000009")
        screen.findViewById<Button>(R.id.submit).performClick()
        assertEquals("请输入姓名！", ShadowToast.getTextOfLatestToast())
        screen.findViewById<EditText>(R.id.name).setText("孙三")
        screen.findViewById<EditText>(R.id.id_num).setText("320102199001011234")
        screen.findViewById<Button>(R.id.submit).performClick()
        // The upload reply has status 0, so the form stops: nothing is posted to add_talent_pool
        // and the screen stays open.
        waitUntil("照片上传失败！") { ShadowToast.getTextOfLatestToast() == "照片上传失败！" }
        assertNull(backend.lastPost("appapi/add_talent_pool"))
        assertFalse(screen.isFinishing)
    }
}
