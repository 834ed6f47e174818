/*
 * Drives the health-code check-in flow under Robolectric against a scripted backend whose answers
 * are keyed by API path. Each test starts the backend, reaches HealthCodeActivity through
 * MainActivity's scan hand-off in scanFromMain, acts on views, then waits with waitUntil for
 * asynchronous work before reading the posts that backend recorded. The screen uploads the code
 * images to appapi/upload_healthtravel_code before it posts the form to
 * appapi/scan_healthcode_info, so the upload answers decide whether the form is sent at all. The
 * last test covers HealthScanActivity alone: it checks the camera preview, QR decoding from a raw
 * frame and the camera release.
 */
package com.evsara.security.activity

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Camera
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.views.CameraOperation
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HealthCodeActivityTest : StandInTest() {

    /**
     * Registers a provider that answers any data source with a default MediaInfo, so the shadowed
     * player has info for the greeting sound.
     */
    @Before
    fun sounds() {
        // the screen greets with R.raw.health
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
    }

    /**
     * Adds two answers to the shared data set: scan answers the form post, and upload is a list of
     * when/answer cases for the image uploads.
     */
    private fun start(scan: JSONObject, upload: JSONArray) = startBackend(dataSet().apply {
        getJSONObject("answers").put("appapi/scan_healthcode_info", scan).put("appapi/upload_healthtravel_code", upload)
    })

    /**
     * An upload whose healthtravel_code field is healthCode.jpg gets up-health.jpg, and any other
     * upload (empty when) gets up-travel.jpg; the health_code_photo and travel_code_photo
     * assertions depend on this split, and status 1 accepts each upload.
     */
    private fun uploads() = JSONArray()
        .put(JSONObject().put("when", JSONObject().put("healthtravel_code", "healthCode.jpg")).put("answer", JSONObject().put("status", 1).put("image", "up-health.jpg")))
        .put(JSONObject().put("when", JSONObject()).put("answer", JSONObject().put("status", 1).put("image", "up-travel.jpg")))

    /** MainActivity's 健康码: the scan screen, and what Main opens with the code that it hands back. */
    private fun scanFromMain(code: String): Intent {
        val main = tapInMain("guard", "健康码", "17,99")
        val scan = shadowOf(main).nextStartedActivityForResult
        assertEquals(HealthScanActivity::class.java.name, scan.intent.component!!.className)
        // Stores a 60x60 bitmap in app.bitmap before the result arrives, as HealthScanActivity
        // does with the upright frame in the last test, so a health-code image exists for the
        // later upload.
        app.bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)
        // Returns RESULT_OK with the code under SCAN_DATA, the key HealthScanActivity uses; Main
        // then starts the next screen, whose intent is returned.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_DATA", code))
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun sendsTheScannedCodeWithTheTravelPhoto() {
        start(JSONObject().put("status", 1).put("msg", "登记成功"), uploads())
        // Prepares two gallery output streams; the last assertion expects both to have been
        // written, one for each saved code image.
        val gallery = galleryStreams(2)
        val intent = scanFromMain("HC-绿码-001")
        assertEquals(HealthCodeActivity::class.java.name, intent.component!!.className)
        // Grants fine location and sets a current GPS location of 30.5, 114.25; these numbers come
        // back as lat and lon in the form.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.5; longitude = 114.25; time = System.currentTimeMillis() })
        val health = Robolectric.buildActivity(HealthCodeActivity::class.java, intent).setup().get()
        // bdLocation is private and no view shows it, so reflection is used to wait until the
        // first location is stored, and the lat/lon assertion does not race it.
        val fix = HealthCodeActivity::class.java.getDeclaredField("bdLocation").apply { isAccessible = true }
        waitUntil("the location") { fix.get(health) != null }
        // Spinner index 1 is sent as temperature 异常, per the assertion below.
        health.findViewById<Spinner>(R.id.sp_temperature).setSelection(1)
        health.findViewById<TextView>(R.id.take_travel).performClick()
        takePhoto(health)
        // A non-null drawable shows that the photo taken through take_travel reached
        // iv_travel_code.
        assertTrue(health.findViewById<ImageView>(R.id.iv_travel_code).drawable != null)

        health.findViewById<Button>(R.id.submit).performClick()
        waitUntil("登记成功") { health.isFinishing }
        assertEquals("登记成功", ShadowToast.getTextOfLatestToast())
        val post = backend.lastPost("appapi/scan_healthcode_info")!!.fields
        assertEquals("HC-绿码-001", post["qrCode"])
        assertEquals("up-health.jpg", post["health_code_photo"])
        assertEquals("up-travel.jpg", post["travel_code_photo"])
        // travel_code 正常 is sent although nothing was chosen for it; mobile carries the guard
        // account opened by tapInMain.
        assertEquals(listOf("异常", "正常", "guard", "10"), listOf(post["temperature"], post["travel_code"], post["mobile"], post["company_id"]))
        assertEquals(listOf("30.5", "114.25"), listOf(post["lat"], post["lon"]))
        val sent = backend.posts.filter { it.path == "appapi/upload_healthtravel_code" }
        assertEquals(2, sent.size)
        // Both uploads carry a non-empty healthtravel_code file part: the health-code bitmap and
        // the travel photo.
        assertTrue(sent.all { it.files["healthtravel_code"]!!.isNotEmpty() })
        assertTrue(gallery.all { it.size() > 0 })
    }

    @Test
    fun aRescanARefusedCodeAFailedUploadAndNoCode() {
        // A refused form: status 0, whose msg becomes the message of the refusal dialog.
        start(JSONObject().put("status", 0).put("msg", "健康码异常，禁止通行"), uploads())
        galleryStreams(1)
        val health = Robolectric.buildActivity(HealthCodeActivity::class.java, scanFromMain("HC-1")).setup().get()
        // Tapping the health-code image starts HealthScanActivity again; its result replaces HC-1,
        // as the HC-2 assertion checks.
        health.findViewById<ImageView>(R.id.iv_health_code).performClick()
        val rescan = shadowOf(health).nextStartedActivityForResult
        assertEquals(HealthScanActivity::class.java.name, rescan.intent.component!!.className)
        shadowOf(health).receiveResult(rescan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_DATA", "HC-2"))
        health.findViewById<Button>(R.id.submit).performClick()
        // The refusal arrives asynchronously, so the wait is on the dialog titled 扫码异常 rather than
        // on a toast.
        waitUntil("the refusal") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == "扫码异常" } == true }
        val refusal = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("健康码异常，禁止通行", shadowOf(refusal).message.toString())
        assertEquals("HC-2", backend.lastPost("appapi/scan_healthcode_info")!!.fields["qrCode"])
        // No travel photo was taken, so travel_code_photo is sent as an empty string rather than
        // left out.
        assertEquals("", backend.lastPost("appapi/scan_healthcode_info")!!.fields["travel_code_photo"])
        refusal.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The negative button's effect is checked only after the main looper has run its pending
        // work.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(health.isFinishing)

        backend.stop()
        // A fresh backend whose only upload case answers status 0 to every upload; the screen then
        // shows 上传失败 and never posts the form.
        start(JSONObject().put("status", 1).put("msg", "登记成功"), JSONArray().put(JSONObject().put("when", JSONObject()).put("answer", JSONObject().put("status", 0))))
        val failed = Robolectric.buildActivity(HealthCodeActivity::class.java, scanFromMain("HC-3")).setup().get()
        failed.findViewById<Button>(R.id.submit).performClick()
        waitUntil("上传失败") { ShadowToast.getTextOfLatestToast() == "上传失败" }
        assertNull(backend.lastPost("appapi/scan_healthcode_info"))

        // An empty data extra means no code was scanned, so submit is refused with 请先拍摄健康码.
        val empty = Robolectric.buildActivity(HealthCodeActivity::class.java, Intent(app, HealthCodeActivity::class.java).putExtra("data", "")).setup().get()
        empty.findViewById<Button>(R.id.submit).performClick()
        waitUntil("请先拍摄健康码") { ShadowToast.getTextOfLatestToast() == "请先拍摄健康码" }
    }

    @Test
    fun aLostConnectionOnTheFormClosesTheDialog() {
        // the stand-in drops the connection where its answer is no JSON object
        startBackend(dataSet().apply {
            getJSONObject("answers").put("appapi/scan_healthcode_info", "dropped").put("appapi/upload_healthtravel_code", uploads())
        })
        val health = Robolectric.buildActivity(HealthCodeActivity::class.java, scanFromMain("HC-4")).setup().get()
        health.findViewById<Button>(R.id.submit).performClick()
        waitUntil("网络出错") { ShadowToast.getTextOfLatestToast() == "网络出错，请稍后重试！" }
        // The upload was posted, so only the form request failed; the network toast appears and
        // the latest dialog must no longer be showing.
        assertTrue(backend.lastPost("appapi/upload_healthtravel_code") != null)
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun theLocationClientStopsWithTheScreen() {
        // An empty form answer is enough here because this test never submits.
        start(JSONObject(), uploads())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        // With GPS enabled the screen registers a location listener, and the empty listener list
        // after destroy shows that the request ends with the screen.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val controller = Robolectric.buildActivity(HealthCodeActivity::class.java, scanFromMain("HC-5")).setup()
        assertTrue(shadowOf(manager).locationUpdateListeners.isNotEmpty())
        controller.destroy()
        assertTrue(shadowOf(manager).locationUpdateListeners.isEmpty())
    }

    @Test
    fun theScanScreenPreviewsTheBackCameraAndHandsBackACode() {
        // Registers camera 0 as back-facing; getLastOpenedCameraId later confirms the screen
        // opened it.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        val controller = Robolectric.buildActivity(HealthScanActivity::class.java).setup()
        val holder = shadowOf(controller.get().findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder
        // Robolectric creates no real surface, so every registered callback is told that the
        // surface exists, and this is what starts the preview.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // cameraOperation and its camera are private; reflection reads the opened Camera to check
        // the preview and, at the end, that the field was cleared.
        val operation = HealthScanActivity::class.java.getDeclaredField("cameraOperation").apply { isAccessible = true }.get(controller.get())
        val field = CameraOperation::class.java.getDeclaredField("camera").apply { isAccessible = true }
        val camera = field.get(operation) as Camera
        assertTrue(shadowOf(camera).isPreviewing)
        assertEquals(holder as SurfaceHolder, shadowOf(camera).previewDisplay)
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())

        // a sideways 320x240 NV21 frame with a code in it: the screen hands the code and the upright frame back
        camera.parameters = camera.parameters.apply { setPreviewSize(320, 240) }
        // A 200x200 QR matrix is placed at x 60..259 and y 20..219, which leaves margins of 60
        // pixels left and right and 20 pixels top and bottom in the 320x240 frame.
        val code = QRCodeWriter().encode("HC-SCAN-9", BarcodeFormat.QR_CODE, 200, 200)
        // NV21 holds width*height luma bytes plus half as many chroma bytes: 320*240*3/2 = 115200,
        // and 128 is neutral chroma.
        val frame = ByteArray(320 * 240 * 3 / 2) { 128.toByte() }
        // Only the luma plane (the first 76800 bytes) is drawn: dark modules are 0 and everything
        // else is 255.
        for (y in 0 until 240) for (x in 0 until 320) {
            frame[y * 320 + x] = if (x in 60 until 260 && y in 20 until 220 && code[x - 60, y - 20]) 0 else 255.toByte()
        }
        shadowOf(camera).invokePreviewCallback(frame)
        waitUntil("the code") { controller.get().isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)
        assertEquals("HC-SCAN-9", shadowOf(controller.get()).resultIntent.getStringExtra("SCAN_DATA"))
        // The bitmap is 240 wide and 320 tall, so the sideways 320x240 frame was turned upright.
        assertEquals(listOf(240, 320), listOf(app.bitmap!!.width, app.bitmap!!.height))
        // Pausing the screen releases the camera and nulls the cameraOperation field.
        controller.pause()
        assertTrue(shadowOf(camera).isReleased)
        assertNull(field.get(operation))
    }
}
