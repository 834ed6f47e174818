/*
 * Feeds one made-up camera preview frame holding a QR code to the scanner's view, and checks that
 * the activity finishes with result code 2 and the decoded text under SCAN_DATA.
 */
package com.evsara.security.activity

import android.hardware.Camera
import android.widget.FrameLayout
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.huawei.hms.hmsscankit.RemoteView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest : StandInTest() {

    /** A camera preview frame (640x480, luminance first) that shows [text] as a QR code. */
    private fun frame(text: String): ByteArray {
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        // The size is 640x480 luminance bytes plus half as many again for colour. -1 (0xFF) makes
        // every pixel white.
        val data = ByteArray(640 * 480 * 3 / 2) { -1 }
        // Dark modules are set to 0 and offset by 120 and 40, which centres the 400x400 code:
        // (640-400)/2 = 120 and (480-400)/2 = 40.
        for (y in 0 until 400) for (x in 0 until 400) if (code[x, y]) data[(y + 40) * 640 + x + 120] = 0
        return data
    }

    @Test
    fun theScannedTextGoesBackUnderScanDataWithResultCode2() {
        val scan = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        val remoteView = scan.findViewById<FrameLayout>(R.id.rim).getChildAt(0) as RemoteView
        // The surface callback is called by hand so that the view opens its camera.
        remoteView.surfaceCreated(remoteView.holder)
        // The view's private camera field is read so that the Robolectric shadow can feed it a
        // preview frame.
        val camera = RemoteView::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(remoteView) as Camera

        shadowOf(camera).invokePreviewCallback(frame("scan-token-42"))
        waitUntil("the result") { scan.isFinishing }
        assertEquals(2, shadowOf(scan).resultCode)
        assertEquals("scan-token-42", shadowOf(scan).resultIntent.getStringExtra("SCAN_DATA"))
    }
}
