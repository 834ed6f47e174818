/*
 * Covers the personnel assessment log screen opened from the police menu. A guard is found by name
 * search or by scanning a code, that guard's assessment records are loaded, and a record opens its
 * detail. Empty searches, unreadable codes and network loss are reported by toast. answers()
 * scripts a search that finds nobody for one name and a single guard otherwise, and a record list
 * with one record holding one detail line. Scans come back as activity results with code 2 and a
 * SCAN_DATA extra.
 */
package com.evsara.security.activity

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.StandInTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AssessLogActivityTest : StandInTest() {

    /**
     * A search for the name with no match answers status 1 but no all_security_list, which the
     * screen must treat as nobody found. Any other name gets the single guard with id 1.
     */
    private fun answers() = dataSet().apply {
        getJSONObject("answers")
            .put("appapi/get_search_security", JSONArray()
                .put(JSONObject().put("when", JSONObject().put("searchse_security_name", "无人")).put("answer", JSONObject().put("status", 1)))
                .put(JSONObject().put("answer", JSONObject().put("status", 1).put("all_security_list", JSONArray()
                    .put(JSONObject().put("id", "1").put("name", "张保安").put("company_name", "一号公司"))))))
            .put("appapi/get_security_examine", JSONObject().put("status", 1).put("name", "张保安").put("company_name", "一号公司")
                .put("integral_list", JSONArray().put(JSONObject().put("id", "3").put("security_mark", "95")
                    .put("detail_list", JSONArray().put(JSONObject().put("id", "8").put("security_examine_content", "着装").put("security_examine_mark", "-5"))))))
    }

    private fun open() = Robolectric.buildActivity(AssessLogActivity::class.java, openFromMain("police", "人员考核记录", "14")).setup().get()

    /** The list of the pick dialog that a search shows, once it shows. */
    @Test
    fun searchAGuardAndOpenAnAssessment() {
        startBackend(answers())
        val activity = open()
        // A name search shows a pick dialog, and picking its first entry selects guard 1, whose id
        // is then posted as security_id for the records.
        activity.findViewById<TextView>(R.id.search_text).text = "张"
        activity.findViewById<View>(R.id.search_image).performClick()
        pickFirst("the guard pick")
        val logs = activity.findViewById<ListView>(R.id.log_list)
        waitUntil("the assessments") { logs.adapter.count == 1 }
        assertEquals("1", backend.lastPost("appapi/get_security_examine")!!.fields["security_id"])
        assertEquals("张保安", activity.findViewById<TextView>(R.id.security_name).text.toString())

        shadowOf(logs).performItemClick(0)
        // The detail screen is built from the intent that the row click started and must list the
        // record's one detail line.
        val detail = Robolectric.buildActivity(AssessLogDetailActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals(1, detail.findViewById<ListView>(R.id.log_list).adapter.count)
    }

    @Test
    fun scanAndSearchRules() {
        startBackend(answers())
        val activity = open()
        // Searching records before any guard is chosen only toasts. Idling the main looper runs
        // whatever the click queued before the toast is read.
        activity.findViewById<View>(R.id.tv_search).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("请先选择人员", ShadowToast.getTextOfLatestToast())
        activity.findViewById<TextView>(R.id.search_text).text = "无人"
        activity.findViewById<View>(R.id.search_image).performClick()
        waitUntil("nobody found") { ShadowToast.getTextOfLatestToast() == "未查询到有关的人员！" }

        activity.findViewById<View>(R.id.qr_scan).performClick()
        val scan = shadowOf(activity).nextStartedActivity
        // The scan JSON holds security_id 1 and id 7, and the records are asked for with 7. So the
        // id field, not security_id, picks the guard.
        shadowOf(activity).receiveResult(scan, 2, Intent().putExtra("SCAN_DATA", "{\"security_id\":1,\"id\":\"7\"}"))
        waitUntil("the scanned guard") { backend.lastPost("appapi/get_security_examine")?.fields?.get("security_id") == "7" }
        activity.findViewById<View>(R.id.qr_scan).performClick()
        // A payload that is not a JSON object with those fields is rejected with a toast and no
        // request.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, 2, Intent().putExtra("SCAN_DATA", "1"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("请扫描正确的二维码", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Fakes a scan: the click starts the scanner, and the result code 2 delivers a JSON payload
     * whose id picks the guard.
     */
    private fun scan(activity: AssessLogActivity, id: String) {
        activity.findViewById<View>(R.id.qr_scan).performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, 2, Intent().putExtra("SCAN_DATA", "{\"security_id\":1,\"id\":\"$id\"}"))
    }

    @Test
    fun anotherGuardsRecordsWaitForTheMainThread() {
        // Guard 7 gets an answer with a name but no integral_list. Every other guard falls back to
        // the original one-record answer, reused as the last case.
        startBackend(answers().apply {
            val records = getJSONObject("answers").get("appapi/get_security_examine")
            getJSONObject("answers").put("appapi/get_security_examine", JSONArray()
                .put(case(JSONObject().put("security_id", "7"), JSONObject().put("status", 1).put("name", "李保安").put("company_name", "二号公司")))
                .put(case(JSONObject(), records as JSONObject)))
        })
        val activity = open()
        scan(activity, "1")
        val logs = activity.findViewById<ListView>(R.id.log_list)
        waitUntil("the assessments") { logs.adapter.count == 1 }
        // Guard 7's reply arrives before the main looper runs. After the layout pass the list must
        // be empty, so the new guard's records replace the old one.
        answeredBeforeLooper("appapi/get_security_examine") { scan(activity, "7") }
        layOut(logs)
        waitUntil("no assessments") { logs.adapter.count == 0 }
    }

    @Test
    fun aSearchOrRecordsLostToTheNetworkAreTold() {
        startBackend(answers())
        val activity = open()
        cutNetwork()
        activity.findViewById<View>(R.id.search_image).performClick()
        // The loading dialog the search opened is captured so the test can check it is closed once
        // the network error is toasted.
        val loading = ShadowAlertDialog.getLatestAlertDialog()
        waitUntil("网络出错") { ShadowToast.getTextOfLatestToast() == "网络出错，请稍后重试！" }
        assertFalse(loading.isShowing)
        // Clears the earlier toast so the next wait cannot pass on the search's message.
        ShadowToast.reset()
        scan(activity, "1")
        waitUntil("网络出错 on the records") { ShadowToast.getTextOfLatestToast() == "网络出错，请稍后重试！" }
        assertFalse(loading.isShowing)
    }
}
