/*
 * Exercises the feedback list screen against a local backend that scripts answers for the integral
 * path per request, opening the screen through the company menu entry of the main screen. Each
 * test builds pages with page(), opens the screen with open(), then pages by pulling the refresh
 * layout. A negative distance loads the next page and a positive one reloads from the start. The
 * tests check the posted fields, the row count and the toasts. They also cover an empty or refused
 * list, a page that arrives before the main looper runs, and asking again after a refused page or
 * a cut network.
 */
package com.evsara.security.activity

import android.widget.ListView
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.activity.company.CompanyIntegralActivity
import com.evsara.security.global.Global
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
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
class AssessFeedbackActivityTest : StandInTest() {

    /**
     * Builds one successful page with one row per id. Every row has is_sign 0, so all rows start
     * unsigned, which the final pair of assertions in the first test depends on.
     */
    private fun page(vararg ids: String) = JSONObject().put("status", 1).put("msg", "获取成功").put("list", JSONArray().apply {
        ids.forEach { put(JSONObject().put("id", it).put("company_mark", "5").put("mark_date_time", "2026-01-05").put("is_sign", 0).put("examine_title", "检查$it")) }
    })

    /**
     * Checks that the menu entry resolves to this activity before building it. A wrong menu
     * mapping then fails on this assertion instead of as an empty list later.
     */
    private fun open(answers: JSONArray): AssessFeedbackActivity {
        startBackend(dataSet().apply { getJSONObject("answers").put("appapi/get_examine_integral", answers) })
        val intent = openFromMain("company", "整改反馈")
        assertEquals(AssessFeedbackActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(AssessFeedbackActivity::class.java, intent).setup().get()
    }

    @Test
    fun listsPagesAndOpensTheAssessmentWhoseSigningMarksTheRow() {
        // Page 1 answers two rows and page 2 one row. Page 3 matches no case, and the screen is
        // expected to report that there is nothing more.
        val screen = open(JSONArray()
            .put(JSONObject().put("when", JSONObject().put("page", "1")).put("answer", page("41", "42")))
            .put(JSONObject().put("when", JSONObject().put("page", "2")).put("answer", page("43"))))
        val list = screen.findViewById<ListView>(R.id.list_view)
        waitUntil("the first page") { list.adapter.count == 2 }
        // The first request must ask for 15 rows per page and carry company id 10.
        assertEquals("15", backend.lastPost("appapi/get_examine_integral")!!.fields["pageside"])
        assertEquals("10", backend.lastPost("appapi/get_examine_integral")!!.fields["company_id"])
        val refresh = screen.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout)
        // Pulling up appends page 2's single row to the two already shown, giving 3.
        pullLayout(refresh, -350f)
        waitUntil("the second page") { list.adapter.count == 3 }
        pullLayout(refresh, -350f)
        waitUntil("没有更多了！") { ShadowToast.getTextOfLatestToast() == "没有更多了！" }
        // The last request asked for page 3, so the counter had moved past page 2 before the empty
        // page came back.
        assertEquals("3", backend.lastPost("appapi/get_examine_integral")!!.fields["page"])
        // Pulling down reloads from page 1 and replaces the rows instead of appending, so the
        // count falls from 3 back to 2.
        pullLayout(refresh, 350f)
        waitUntil("the refresh") { list.adapter.count == 2 }

        // Row 1 is id 42. The started intent carries that id and its unsigned state 0.
        shadowOf(list).performItemClick(1)
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(CompanyIntegralActivity::class.java.name, opened.component!!.className)
        assertEquals("42", opened.getStringExtra("companyIntegralId"))
        assertEquals(0, opened.getIntExtra("sign", -1))
        // Returning result code 666 for the opened row turns only that row signed, while row 0
        // stays unsigned.
        shadowOf(screen).receiveResult(opened, 666, null)
        assertEquals("已签收", list.adapter.getView(1, null, list).findViewById<TextView>(R.id.feedback_sign).text.toString())
        assertEquals("未签收", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.feedback_sign).text.toString())
    }

    @Test
    fun anEmptyOrRefusedListIsTold() {
        // A success with an empty list still counts as a load and is reported by toast.
        open(JSONArray().put(JSONObject().put("answer", JSONObject().put("status", 1).put("list", JSONArray()))))
        waitUntil("暂无违规记录！") { ShadowToast.getTextOfLatestToast() == "暂无违规记录！" }
        // The first backend is stopped so the second open can start its own backend with a status
        // 0 answer. That answer toasts the server's msg and leaves the adapter empty.
        backend.stop()
        val screen = open(JSONArray().put(JSONObject().put("answer", JSONObject().put("status", 0).put("msg", "无权限"))))
        waitUntil("无权限") { ShadowToast.getTextOfLatestToast() == "无权限" }
        assertEquals(0, screen.findViewById<ListView>(R.id.list_view).adapter.count)
    }

    @Test
    fun aLoadedPageWaitsForTheMainThread() {
        // The page-2 case is listed before the unconditioned answer, so page 2 gets one row and
        // every other page gets two.
        val screen = open(JSONArray()
            .put(JSONObject().put("when", JSONObject().put("page", "2")).put("answer", page("43")))
            .put(JSONObject().put("answer", page("41", "42"))))
        val list = screen.findViewById<ListView>(R.id.list_view)
        waitUntil("the first page") { list.adapter.count == 2 }
        // The load-more reply is let in before the main looper runs, then the list is laid out.
        // The third row must still show, so a reply that comes early is not lost.
        answeredBeforeLooper("appapi/get_examine_integral") { pullLayout(screen.findViewById(R.id.refreshLayout), -350f) }
        layOut(list)
        waitUntil("the second page") { list.adapter.count == 3 }
    }

    @Test
    fun aRefusedPageIsAskedForAgain() {
        // Only page 2 is refused with status 0, and every other page gets the two-row answer.
        val screen = open(JSONArray()
            .put(JSONObject().put("when", JSONObject().put("page", "2")).put("answer", JSONObject().put("status", 0).put("msg", "稍后再试")))
            .put(JSONObject().put("answer", page("41", "42"))))
        val refresh = screen.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout)
        waitUntil("the first page") { screen.findViewById<ListView>(R.id.list_view).adapter.count == 2 }
        pullLayout(refresh, -350f)
        waitUntil("稍后再试") { ShadowToast.getTextOfLatestToast() == "稍后再试" }
        pullLayout(refresh, -350f)
        // Three requests in all (page 1, refused page 2, page 2 again) with the last one for page
        // 2, so a refused page does not advance the counter.
        waitUntil("the second ask") { backend.posts.count { it.path == "appapi/get_examine_integral" } == 3 }
        assertEquals("2", backend.lastPost("appapi/get_examine_integral")!!.fields["page"])
    }

    @Test
    fun aPageLostToTheNetworkIsAskedForAgain() {
        val answers = JSONArray().put(JSONObject().put("answer", page("41", "42")))
        val screen = open(answers)
        val refresh = screen.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout)
        waitUntil("the first page") { screen.findViewById<ListView>(R.id.list_view).adapter.count == 2 }
        // With the network cut, the next pull ends in the network-error toast instead of a server
        // answer.
        cutNetwork()
        pullLayout(refresh, -350f)
        waitUntil("网络出错") { ShadowToast.getTextOfLatestToast() == "网络出错，请稍后重试！" }
        // A new backend is started and Global.WEBSITE is pointed at its url so the screen's next
        // request reaches it. That request must again ask for page 2, because the lost page was
        // not counted.
        startBackend(dataSet().apply { getJSONObject("answers").put("appapi/get_examine_integral", answers) })
        Global.WEBSITE = backend.url + "xfire/home/"
        pullLayout(refresh, -350f)
        waitUntil("the new ask") { backend.lastPost("appapi/get_examine_integral") != null }
        assertEquals("2", backend.lastPost("appapi/get_examine_integral")!!.fields["page"])
    }
}
