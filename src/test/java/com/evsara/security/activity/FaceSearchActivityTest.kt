/*
 * Drives the face-search screen. Open can grant location permissions, enable the network provider
 * and send a location at 30.5, 114.3 before the screen starts. Photograph takes a picture through
 * take_picture. The tests check that the photo is uploaded and then searched with its name, the
 * address and the latitude, and how the match score is shown. They also check that location
 * updates stop when the screen is destroyed, and the order of checks when there is no location.
 */
package com.evsara.security.activity

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.StandInTest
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
import org.robolectric.shadows.ShadowGeocoder
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FaceSearchActivityTest : StandInTest() {

    private fun open(located: Boolean): FaceSearchActivity {
        val intent = openFromMain("police", "人脸稽查", "6")
        if (located) {
            ShadowGeocoder.setIsPresent(false) // the fix goes out at once, without an address look-up
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            val manager = app.getSystemService(LocationManager::class.java)
            shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            shadowOf(manager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
                latitude = 30.5; longitude = 114.3; time = System.currentTimeMillis()
            })
        }
        return Robolectric.buildActivity(FaceSearchActivity::class.java, intent).setup().get()
    }

    private fun photograph(activity: FaceSearchActivity) {
        activity.findViewById<View>(R.id.take_picture).performClick()
        takePhoto(activity)
    }

    @Test
    fun aPhotoIsSearchedAndTheMatchShown() {
        startBackend(dataSet().apply {
            getJSONObject("answers").put("appapi/search_bdface", JSONObject().put("status", 1).put("msg", "查询成功")
                .put("score", "100.0").put("execute_reason", "盗窃")
                .put("execute_target_attribute", JSONArray().put(JSONObject().put("name", "姓名").put("value", "王五"))))
        })
        val activity = open(located = true)
        // Idling delivers the location before the photo is taken.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        photograph(activity)
        activity.findViewById<EditText>(R.id.address).setText("一路1号")
        activity.findViewById<View>(R.id.submit).performClick()

        waitUntil("the match") { ShadowToast.getTextOfLatestToast() == "查询成功" }
        val upload = backend.lastPost("applogin/upload_execute")!!
        val search = backend.lastPost("appapi/search_bdface")!!.fields
        // The search names the photo by the value the upload posted as uploaded_execute, so the
        // upload has to come first.
        assertEquals(upload.fields["uploaded_execute"], search["search_photo"])
        assertEquals("一路1号", search["address"])
        assertEquals(30.5, search["lat"]!!.toDouble(), 1e-6)
        val match = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view
        // A score of "100.0" is shown as "100." and "80" is shown as it is, so only trailing zeros
        // after the point are dropped. In both cases the abnormal block is visible.
        assertEquals("100.", match.findViewById<TextView>(R.id.score).text.toString())
        assertEquals(View.VISIBLE, match.findViewById<View>(R.id.abnormal).visibility)
        assertEquals("盗窃", match.findViewById<TextView>(R.id.reason).text.toString())
    }

    @Test
    fun aWholeNumberScoreIsShown() {
        startBackend(dataSet().apply {
            getJSONObject("answers").put("appapi/search_bdface", JSONObject().put("status", 1).put("msg", "查询成功").put("score", "80"))
        })
        val activity = open(located = true)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        photograph(activity)
        activity.findViewById<EditText>(R.id.address).setText("一路1号")
        activity.findViewById<View>(R.id.submit).performClick()
        waitUntil("the match") { ShadowToast.getTextOfLatestToast() == "查询成功" }
        val match = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view
        assertEquals("80", match.findViewById<TextView>(R.id.score).text.toString())
        assertEquals(View.VISIBLE, match.findViewById<View>(R.id.abnormal).visibility)
    }

    @Test
    fun theLocationClientStopsWithTheScreen() {
        startBackend()
        val intent = openFromMain("police", "人脸稽查", "6")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val controller = Robolectric.buildActivity(FaceSearchActivity::class.java, intent).setup()
        // Setup registers a location listener, and destroy has to remove it.
        assertTrue(shadowOf(manager).locationUpdateListeners.isNotEmpty())
        controller.destroy()
        assertTrue(shadowOf(manager).locationUpdateListeners.isEmpty())
    }

    @Test
    fun checksBeforeSearchingAndNoLocation() {
        startBackend()
        val activity = open(located = false)
        // The checks run in order: photo, then address, then location.
        activity.findViewById<View>(R.id.submit).performClick()
        assertEquals("请拍摄要查询的照片！", ShadowToast.getTextOfLatestToast())
        photograph(activity)
        activity.findViewById<EditText>(R.id.address).setText("")
        activity.findViewById<View>(R.id.submit).performClick()
        assertEquals("请输入地址！", ShadowToast.getTextOfLatestToast())
        activity.findViewById<EditText>(R.id.address).setText("一路1号")
        activity.findViewById<View>(R.id.submit).performClick()
        // Without a location nothing is searched, and the loading dialog is closed.
        waitUntil("no location") { ShadowToast.getTextOfLatestToast() == "未获取到位置信息，请稍后重试！" }
        assertEquals(null, backend.lastPost("appapi/search_bdface"))
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // After that failure the photo is cleared, so the next submit asks for a photo again.
        activity.findViewById<View>(R.id.submit).performClick()
        assertEquals("请拍摄要查询的照片！", ShadowToast.getTextOfLatestToast())
    }
}
