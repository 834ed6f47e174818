/*
 * Drives StandingBookLogActivity under Robolectric against a scripted backend and checks both what
 * the screen shows and the form fields it posts. Each test builds its replies with answers(),
 * opens the screen with the intent openFromMain returns for a role, then clicks views. The police
 * test searches for a company, picks it, filters by type, merges the log and opens the detail
 * screen. The error test covers a malformed company list and a cut network, and the guard test
 * covers a refused log request. Each check on a reply waits with waitUntil instead of asserting
 * straight after the click.
 */
package com.evsara.security.activity

import android.view.View
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.StandInTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StandingBookLogActivityTest : StandInTest() {

    /**
     * Adds replies for three request paths on top of dataSet(): one company with id "10", one
     * account type with id "4", and a log holding a single entry with one item. Only the
     * get_all_accountord reply depends on status, and its msg switches to the refusal text when
     * status is not 1. The guard test waits for that text as a toast.
     */
    private fun answers(status: Int = 1) = dataSet().apply {
        getJSONObject("answers")
            .put("appapi/search_remark_company", JSONObject().put("status", 1).put("company_list", JSONArray()
                .put(JSONObject().put("company_id", "10").put("company_name", "一号公司"))))
            .put("appapi/get_account_type", JSONObject().put("status", 1)
                .put("account_title_list", JSONArray().put(JSONObject().put("id", "4").put("account_type_name", "消防台账"))))
            .put("appapi/get_all_accountord", JSONObject().put("status", status).put("msg", if (status == 1) "获取成功" else "无权查看")
                .put("company_detail", JSONObject().put("company_name", "一号公司").put("company_color", "1"))
                .put("list", JSONArray().put(JSONObject().put("id", "1").put("account_type_name", "消防台账").put("security_name", "张保安")
                    .put("account_list", JSONArray().put(JSONObject().put("id", "9").put("account_content_type", "1")
                        .put("ordinance_content", "灭火器检查").put("account_content", "正常"))))))
    }

    /** The list of the pick dialog that a search shows, once it shows. */
    @Test
    fun policeSearchesACompanyAndOpensALog() {
        startBackend(answers())
        val activity = Robolectric.buildActivity(StandingBookLogActivity::class.java, openFromMain("police", "台账日志", "13")).setup().get()
        // Typing a keyword and tapping the search image sends the company search, and pickFirst
        // chooses the only company that the reply lists.
        activity.findViewById<TextView>(R.id.search_text).text = "一号"
        activity.findViewById<View>(R.id.search_image).performClick()
        pickFirst("the company pick")
        val logs = activity.findViewById<ListView>(R.id.log_list)
        // The list gets its one row only after the pick has led to a get_all_accountord request.
        waitUntil("the log") { logs.adapter.count == 1 }
        // No type has been chosen yet, so this first request carries type "0".
        assertEquals("0", backend.lastPost("appapi/get_all_accountord")!!.fields["search_accountord_type"])
        assertEquals("一号公司", activity.findViewById<TextView>(R.id.company_name).text.toString())

        // The next assertion expects spinner position 1 to send the id "4" that get_account_type
        // listed.
        activity.findViewById<Spinner>(R.id.sp_standing_type).setSelection(1)
        waitUntil("the type filter") { backend.lastPost("appapi/get_all_accountord")!!.fields["search_accountord_type"] == "4" }
        activity.findViewById<View>(R.id.tv_polymerize).performClick()
        // Tapping tv_polymerize must lead to a new log request with polymerize set to "1".
        waitUntil("the merged log") { backend.lastPost("appapi/get_all_accountord")!!.fields["polymerize"] == "1" }

        shadowOf(logs).performItemClick(0)
        // The detail screen is built from the exact intent that the list started, and it must list
        // the one item in the entry's account_list.
        val detail = Robolectric.buildActivity(StandingBookLogDetailActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals(1, detail.findViewById<ListView>(R.id.log_list).adapter.count)
    }

    @Test
    fun aFailedRequestOrAMalformedCompanyListClosesTheDialog() {
        // The search reply becomes two cases: the keyword "坏" gets a company_list whose entry is a
        // bare string instead of an object, and an empty condition gets the valid reply. That
        // valid reply is read before put replaces the key, because the array is built first.
        startBackend(answers().apply { getJSONObject("answers").put("appapi/search_remark_company", JSONArray()
            .put(case(JSONObject().put("keyword", "坏"), JSONObject().put("status", 1).put("company_list", JSONArray().put("一号公司"))))
            .put(case(JSONObject(), getJSONObject("answers").getJSONObject("appapi/search_remark_company")))) })
        val activity = Robolectric.buildActivity(StandingBookLogActivity::class.java, openFromMain("police", "台账日志", "13")).setup().get()
        activity.findViewById<TextView>(R.id.search_text).text = "坏"
        activity.findViewById<View>(R.id.search_image).performClick()
        // The loading dialog is captured right after the click, so the waits below can check that
        // this dialog has closed.
        val loading = ShadowDialog.getLatestDialog()
        waitUntil("the parse error") { ShadowToast.getTextOfLatestToast() == "系统出错，请联系管理员！" && !loading.isShowing }

        activity.findViewById<TextView>(R.id.search_text).text = "一号"
        activity.findViewById<View>(R.id.search_image).performClick()
        pickFirst("the company pick")
        waitUntil("the log") { activity.findViewById<ListView>(R.id.log_list).adapter.count == 1 }
        // From here every request fails, and each of the two search controls must show the network
        // error on its own.
        cutNetwork()
        for (button in listOf(R.id.tv_search, R.id.search_image)) {
            // Clearing the toast keeps the second button's wait from passing on the toast left by
            // the first button.
            ShadowToast.reset()
            activity.findViewById<View>(button).performClick()
            waitUntil("the network error") { ShadowToast.getTextOfLatestToast() == "网络出错，请稍后重试！" && !loading.isShowing }
        }
    }

    @Test
    fun guardSeesItsCompanyAndTheServersRefusal() {
        // With status 0 the log reply carries the refusal message instead of the list.
        startBackend(answers(status = 0))
        val activity = Robolectric.buildActivity(StandingBookLogActivity::class.java, openFromMain("guard", "台账日志", "15")).setup().get()
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "无权查看" }
        // The guard never searches, yet the screen requests the log by itself with company_id
        // "10".
        assertEquals("10", backend.lastPost("appapi/get_all_accountord")!!.fields["company_id"])
        assertEquals(0, activity.findViewById<ListView>(R.id.log_list).adapter.count)
    }
}
