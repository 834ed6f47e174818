/*
 * Robolectric tests for the police screen that lists one company's guards, chosen either by a
 * scanned code or by a company search. The private open helper scripts the backend answers before
 * each test builds the screen. get_company_security answers by company_id, and its last entry has
 * an empty condition that takes ids none of the others name. search_remark_company returns company
 * 52. The scan helper taps the scan icon and answers the request that tap started, so each test
 * drives the screen only through its views and checks the toasts and the posts the backend
 * records.
 */
package com.evsara.security.activity.police

import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.activity.SecurityInfoActivity
import com.evsara.security.bean.EmployeeBean
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CompanyEmployeeActivityTest : StandInTest() {

    /**
     * Builds one guard row. id_card is the fixed digits followed by the id, so guard "1" gets the
     * number the log test searches for. is_auth "0" marks the guard whose shown name the first
     * test checks.
     */
    private fun guard(id: String, name: String, auth: String) = JSONObject().put("security_id", id).put("name", name).put("is_auth", auth).put("sex", "1")
        .put("id_card", "35010019900101$id")

    private fun open(): CompanyEmployeeActivity {
        // Company 51 has two guards, 52 has one and 53 has an empty list. A company_id none of
        // these name, such as 54, reaches the last entry and gets status 0.
        startBackend(dataSet().apply {
            getJSONObject("answers")
                .put("appapi/get_company_security", JSONArray()
                    .put(JSONObject().put("when", JSONObject().put("company_id", "51")).put("answer", JSONObject().put("status", 1)
                        .put("company_security_list", JSONArray().put(guard("1", "张保安", "1")).put(guard("4", "周保安", "0")))))
                    .put(JSONObject().put("when", JSONObject().put("company_id", "52")).put("answer", JSONObject().put("status", 1)
                        .put("company_security_list", JSONArray().put(guard("6", "吴保安", "1")))))
                    .put(JSONObject().put("when", JSONObject().put("company_id", "53")).put("answer", JSONObject().put("status", 1)
                        .put("company_security_list", JSONArray())))
                    .put(JSONObject().put("when", JSONObject()).put("answer", JSONObject().put("status", 0))))
                .put("appapi/search_remark_company", JSONObject().put("status", 1).put("msg", "")
                    .put("company_list", JSONArray().put(JSONObject().put("company_id", "52").put("company_name", "庚公司"))))
        })
        return Robolectric.buildActivity(CompanyEmployeeActivity::class.java, openFromMain("police", "单位人员")).setup().get()
    }

    private fun scan(activity: CompanyEmployeeActivity, text: String) {
        activity.findViewById<ImageView>(R.id.iv_qr_scan).performClick()
        // Takes the request the click started and answers it with result code 2 and the text under
        // SCAN_DATA. The tests below show the screen then loading the company that text names.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, 2, Intent().putExtra("SCAN_DATA", text))
    }

    @Test
    fun aScannedOrSearchedCompanysGuards() {
        val activity = open()
        val list = activity.findViewById<ListView>(R.id.lv_employee)
        scan(activity, "51")
        // Guard 4 has is_auth "0", so the adapter's second item carries the (未审核) suffix after the
        // name.
        waitUntil("the guards") { list.adapter.count == 2 }
        assertEquals("周保安(未审核)", (list.adapter.getItem(1) as EmployeeBean).name)

        activity.findViewById<EditText>(R.id.search_text).setText("庚")
        activity.findViewById<ImageView>(R.id.search_image).performClick()
        // pickFirst selects the only search hit, company 52, whose single guard replaces the two
        // from company 51. The typed keyword is what the search post must carry.
        pickFirst()
        waitUntil("the other company's guards") { list.adapter.count == 1 }
        assertEquals("庚", backend.lastPost("appapi/search_remark_company")!!.fields["keyword"])

        // Builds row 0 directly, with no layout pass, and taps its info button. The started intent
        // must name SecurityInfoActivity and carry the guard's security_id, 6, under "id".
        list.adapter.getView(0, null, list).findViewById<android.view.View>(R.id.btn_info).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SecurityInfoActivity::class.java.name, started.component!!.className)
        assertEquals("6", started.getStringExtra("id"))
    }

    @Test
    fun aWrongCodeNoGuardsAndAFailure() {
        val activity = open()
        // Runs three failure paths in turn: text that is not a company id, a company with an empty
        // list, and company 54, which only the status-0 entry answers.
        scan(activity, "x1")
        waitUntil("请扫描正确的二维码！") { ShadowToast.getTextOfLatestToast() == "请扫描正确的二维码！" }
        scan(activity, "53")
        waitUntil("该企业下暂无保安！") { ShadowToast.getTextOfLatestToast() == "该企业下暂无保安！" }
        scan(activity, "54")
        waitUntil("获取失败！") { ShadowToast.getTextOfLatestToast() == "获取失败！" }
    }

    @Test
    fun theNextCompanysGuardsWaitForTheUiThread() {
        val activity = open()
        val list = activity.findViewById<ListView>(R.id.lv_employee)
        scan(activity, "51")
        waitUntil("the guards") { list.adapter.count == 2 }
        // The list is laid out before and after the second scan, which runs inside
        // answeredBeforeLooper for the guards' path. The adapter must still end up holding company
        // 52's single guard.
        layOut(list)
        answeredBeforeLooper("appapi/get_company_security") { scan(activity, "52") }
        layOut(list)
        waitUntil("the other company's guards") { list.adapter.count == 1 }
    }

    @Test
    fun aCompanyWithoutGuardsClearsTheLastOnes() {
        val activity = open()
        val list = activity.findViewById<ListView>(R.id.lv_employee)
        scan(activity, "51")
        waitUntil("the guards") { list.adapter.count == 2 }
        scan(activity, "53")
        waitUntil("该企业下暂无保安！") { ShadowToast.getTextOfLatestToast() == "该企业下暂无保安！" }
        // The empty answer for 53 must also empty the adapter, not just toast, so company 51's two
        // guards do not stay listed.
        assertEquals(0, list.adapter.count)
    }

    @Test
    fun theGuardsIdCardsStayOutOfTheLog() {
        val activity = open()
        scan(activity, "51")
        waitUntil("the guards") { activity.findViewById<ListView>(R.id.lv_employee).adapter.count == 2 }
        // Guard 1's full id_card, as guard() builds it, must appear in no log message once the
        // list has loaded.
        assertTrue(ShadowLog.getLogs().none { it.msg.contains("350100199001011") })
    }
}
