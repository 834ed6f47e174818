/*
 * Robolectric tests for the police screen that scores a guard against a list of rules.
 * MainActivity starts a scan from its 积分考核 tile. scanFromMain feeds the scan result back and
 * returns the intent MainActivity then starts, and the tests build SecurityAssessActivity from
 * that intent. The screen posts security_examine_list for the scanned guard and lists the returned
 * rules, each with a switch. It then posts security_integral with the ids of the rules switched
 * on.
 */
package com.evsara.security.activity.police

import android.content.Intent
import android.widget.Button
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.activity.MainActivity
import com.evsara.security.activity.ScanActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SecurityAssessActivityTest : StandInTest() {

    /**
     * The scanned code is the guard as JSON. The screen shows its name and sends its id, 1, rather
     * than its security_id.
     */
    private val guard = "{\"id\":\"1\",\"name\":\"张保安\",\"tel\":\"13800000001\",\"id_card\":\"350100\",\"security_id\":\"BA001\"}"

    /** Taps 积分考核 on the police grid and hands MainActivity the scanned [text]: the intent it then starts, or null. */
    private fun scanFromMain(text: String): Intent? {
        val main = tapInMain("police", "积分考核")
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(ScanActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Result code 2 carries the scanned text. Whatever MainActivity starts next is returned,
        // or null when it starts nothing.
        shadowOf(main).receiveResult(request.intent, 2, Intent().putExtra("SCAN_DATA", text))
        return shadowOf(main).nextStartedActivity
    }

    /**
     * Each rule has an id, a text built from that id, and examine_mark -1.
     */
    private fun rule(id: String) = JSONObject().put("id", id).put("examine_content", "条例$id").put("examine_mark", "-1")

    @Test
    fun aScannedGuardIsAssessed() {
        startBackend(dataSet().apply {
            getJSONObject("answers")
                .put("appapi/security_examine_list", JSONObject().put("status", 1).put("last_examine_time", "2026-12-01")
                    .put("security_examine_list", JSONArray().put(rule("5")).put(rule("6")).put(rule("7"))))
                .put("appapi/security_integral", JSONObject().put("status", 1).put("msg", "考核成功"))
        })
        val activity = Robolectric.buildActivity(SecurityAssessActivity::class.java, scanFromMain(guard)).setup().get()
        val list = activity.findViewById<ListView>(R.id.assess_list)
        waitUntil("the rules") { list.adapter.count == 3 }
        assertEquals("张保安", activity.findViewById<TextView>(R.id.security_name).text.toString())
        assertEquals("2026-12-01", activity.findViewById<TextView>(R.id.tv_last_time).text.toString())
        // The list request's security_id is the scanned "id" field, not BA001.
        assertEquals("1", backend.lastPost("appapi/security_examine_list")!!.fields["security_id"])

        activity.findViewById<Button>(R.id.submit).performClick()
        // Submitting with no switch turned on only toasts.
        assertEquals("还未考核！", ShadowToast.getTextOfLatestToast())
        list.adapter.getView(0, null, list).findViewById<Switch>(R.id.sw_check).performClick()
        list.adapter.getView(2, null, list).findViewById<Switch>(R.id.sw_check).performClick()
        activity.findViewById<Button>(R.id.submit).performClick()
        waitUntil("考核成功") { ShadowToast.getTextOfLatestToast() == "考核成功" }
        // Rows 0 and 2 hold rules 5 and 7, and their ids are joined with a comma in list order.
        assertEquals("5,7", backend.lastPost("appapi/security_integral")!!.fields["examine_id"])
    }

    @Test
    fun wrongCodesAndARefusedList() {
        startBackend(dataSet().apply {
            getJSONObject("answers").put("appapi/security_examine_list", JSONObject().put("status", 0).put("msg", "保安不存在"))
        })
        // A plain number is not a guard's JSON, so MainActivity toasts and starts no screen.
        assertEquals(null, scanFromMain("41"))
        waitUntil("请扫描正确的二维码") { ShadowToast.getTextOfLatestToast() == "请扫描正确的二维码" }
        val activity = Robolectric.buildActivity(SecurityAssessActivity::class.java, scanFromMain(guard)).setup().get()
        waitUntil("保安不存在") { ShadowToast.getTextOfLatestToast() == "保安不存在" }
        // A status 0 list answer shows the server's msg and leaves the list empty.
        assertEquals(0, activity.findViewById<ListView>(R.id.assess_list).adapter.count)
    }

    @Test
    fun anAssessmentWithoutNetworkSaysSo() {
        startBackend(dataSet().apply {
            getJSONObject("answers").put("appapi/security_examine_list", JSONObject().put("status", 1)
                .put("security_examine_list", JSONArray().put(rule("5"))))
        })
        val activity = Robolectric.buildActivity(SecurityAssessActivity::class.java, scanFromMain(guard)).setup().get()
        val list = activity.findViewById<ListView>(R.id.assess_list)
        waitUntil("the rules") { list.adapter.count == 1 }
        list.adapter.getView(0, null, list).findViewById<Switch>(R.id.sw_check).performClick()
        cutNetwork()
        activity.findViewById<Button>(R.id.submit).performClick()
        // With the network cut, the scoring post fails with the network toast.
        waitUntil("网络出错") { ShadowToast.getTextOfLatestToast() == "网络出错，请稍后重试！" }
    }
}
