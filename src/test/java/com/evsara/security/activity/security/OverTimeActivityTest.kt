/*
 * Robolectric tests for three screens: OverTimeActivity lists companies from
 * appapi/get_overtime_reply, OverTimeDetailActivity lists one company's records from
 * appapi/get_corp_overtimereply, and OverTimeIntegralActivity lists one record's items from
 * appapi/get_corpovertimereply_integral. A path's answer is either one reply or an ordered array
 * of when/answer cases. The tests rely on the first case whose when-fields match the post being
 * used, with an empty when matching any post. The end-to-end test walks company list, search,
 * record list and item list. The shared helpers run each load-more check once for records and once
 * for items, covering network cuts, refused pages and replies that must wait for the main thread.
 */
package com.evsara.security.activity.security

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.bean.OverTimeCompanyBean
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OverTimeActivityTest : StandInTest() {

    /**
     * Every company row carries count "2"; the tests only check company_id and the row count.
     */
    private fun company(id: String, name: String) = JSONObject().put("company_id", id).put("company_name", name).put("count", "2")

    /** Opens the screen with [cases] answering its query (else two companies), once the two are shown. */
    private fun openWithTwo(vararg cases: JSONObject): OverTimeActivity {
        startBackend(dataSet().apply {
            // The caller's cases come first and the two-company reply last, so a case such as page
            // 2 is matched before the catch-all.
            getJSONObject("answers").put("appapi/get_overtime_reply", JSONArray(cases.toList()).put(case(JSONObject(),
                JSONObject().put("status", 1).put("list", JSONArray().put(company("81", "甲公司")).put(company("82", "壬公司"))))))
        })
        val activity = Robolectric.buildActivity(OverTimeActivity::class.java, openFromMain("police", "整改超期")).setup().get()
        waitUntil("the companies") { activity.findViewById<ListView>(R.id.delay_list).adapter.count == 2 }
        return activity
    }

    @Test
    fun overdueCompaniesTheirRecordsAndOneRecordsItems() {
        startBackend(dataSet().apply {
            // Page 2 answers an empty list, the name 壬 answers one company and anything else
            // answers two companies, so load more, search and the first load each get a different
            // reply.
            getJSONObject("answers")
                .put("appapi/get_overtime_reply", JSONArray()
                    .put(JSONObject().put("when", JSONObject().put("page", "2")).put("answer", JSONObject().put("status", 1).put("list", JSONArray())))
                    .put(JSONObject().put("when", JSONObject().put("company_name", "壬")).put("answer", JSONObject().put("status", 1)
                        .put("list", JSONArray().put(company("82", "壬公司")))))
                    .put(JSONObject().put("when", JSONObject()).put("answer", JSONObject().put("status", 1)
                        .put("list", JSONArray().put(company("81", "甲公司")).put(company("82", "壬公司"))))))
                .put("appapi/get_corp_overtimereply", JSONObject().put("status", 1).put("msg", "")
                    .put("list", JSONArray().put(JSONObject().put("id", "91").put("company_mark", "-3").put("examine_title", "消防"))))
                .put("appapi/get_corpovertimereply_integral", JSONObject().put("status", 1).put("msg", "")
                    .put("arr_company_integral", JSONArray().put(JSONObject().put("cpintegral_id", "5").put("company_examine_content", "通道堵塞"))))
        })
        val activity = Robolectric.buildActivity(OverTimeActivity::class.java, openFromMain("police", "整改超期")).setup().get()
        val list = activity.findViewById<ListView>(R.id.delay_list)
        waitUntil("the companies") { list.adapter.count == 2 }
        // Pulling the refresh layout by -1000 asks for page 2, whose empty list brings the 没有更多了
        // toast and leaves both companies in place.
        pullLayout(activity.findViewById(R.id.refreshLayout), -1000f)
        waitUntil("没有更多了") { ShadowToast.getTextOfLatestToast() == "没有更多了" }
        assertEquals(2, list.adapter.count)

        activity.findViewById<EditText>(R.id.search_text).setText("壬")
        activity.findViewById<ImageView>(R.id.search_image).performClick()
        waitUntil("the search") { list.adapter.count == 1 }
        // The search starts again from page 1 even though page 2 was asked for just before.
        assertEquals("1", backend.lastPost("appapi/get_overtime_reply")!!.fields["page"])

        // Tapping a company starts the detail screen with that company's bean, here 壬公司 with id
        // 82.
        shadowOf(list).performItemClick(0)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("82", (started.getSerializableExtra("overTimeCompanyBean") as OverTimeCompanyBean).company_id)
        val detail = Robolectric.buildActivity(OverTimeDetailActivity::class.java, started).setup().get()
        val records = detail.findViewById<ListView>(R.id.list_view)
        waitUntil("the records") { records.adapter.count == 1 }
        // The detail screen asks for records by the company_id taken from the bean.
        assertEquals("82", backend.lastPost("appapi/get_corp_overtimereply")!!.fields["company_id"])

        shadowOf(records).performItemClick(0)
        // The record is opened for a result, and its id 91 travels as companyIntegralId, which the
        // items screen then posts as company_integral_id.
        val request = shadowOf(detail).nextStartedActivityForResult
        assertEquals("91", request.intent.getStringExtra("companyIntegralId"))
        val integral = Robolectric.buildActivity(OverTimeIntegralActivity::class.java, request.intent).setup().get()
        waitUntil("the items") { integral.findViewById<ListView>(R.id.list_view).adapter.count == 1 }
        assertEquals("91", backend.lastPost("appapi/get_corpovertimereply_integral")!!.fields["company_integral_id"])
    }

    @Test
    fun aRefusalAndEmptyLists() {
        startBackend(dataSet().apply {
            getJSONObject("answers")
                .put("appapi/get_overtime_reply", JSONArray()
                    .put(JSONObject().put("when", JSONObject().put("company_name", "")).put("answer", JSONObject().put("status", 0).put("msg", "无权查看")))
                    .put(JSONObject().put("when", JSONObject()).put("answer", JSONObject().put("status", 1).put("list", JSONArray()))))
                .put("appapi/get_corp_overtimereply", JSONObject().put("status", 1).put("list", JSONArray()))
        })
        val activity = Robolectric.buildActivity(OverTimeActivity::class.java, openFromMain("police", "整改超期")).setup().get()
        waitUntil("无权查看") { ShadowToast.getTextOfLatestToast() == "无权查看" }
        activity.findViewById<EditText>(R.id.search_text).setText("癸")
        activity.findViewById<ImageView>(R.id.search_image).performClick()
        waitUntil("未查询到有关的企业！") { ShadowToast.getTextOfLatestToast() == "未查询到有关的企业！" }

        // The detail screen is opened straight from an intent carrying a bean, with no company
        // list before it.
        val detail = Robolectric.buildActivity(OverTimeDetailActivity::class.java,
            android.content.Intent().putExtra("overTimeCompanyBean", OverTimeCompanyBean("83", "癸公司", "0"))).setup().get()
        // An empty record list gives this toast and an adapter with no rows.
        waitUntil("暂无违规记录！") { ShadowToast.getTextOfLatestToast() == "暂无违规记录！" }
        assertEquals(0, detail.findViewById<ListView>(R.id.list_view).adapter.count)
    }

    /**
     * The records and items screens share the helpers below, which use [integral] to pick the
     * path, the list key and the row fields.
     */
    private fun path(integral: Boolean) = if (integral) "appapi/get_corpovertimereply_integral" else "appapi/get_corp_overtimereply"

    /** A page of [rows] records (or of one record's items, [integral]). */
    private fun page(integral: Boolean, rows: Int) = JSONObject().put("status", 1).put("msg", "获取成功")
        .put(if (integral) "arr_company_integral" else "list", JSONArray().apply {
            // Row ids run from "0" to rows minus one, so page(false, 2) gives records "0" and "1".
            repeat(rows) { put(if (integral) JSONObject().put("cpintegral_id", "$it").put("company_examine_content", "通道堵塞")
                else JSONObject().put("id", "$it").put("examine_title", "消防")) }
        })

    /** Starts the stand-in with [pageTwo] as the answer to page 2 and a page of one row otherwise. */
    private fun answerPages(integral: Boolean, pageTwo: JSONObject) = startBackend(dataSet().apply {
        // Page 2 gets [pageTwo]; any other post, page 1 included, gets one row, so each screen
        // opens with a single row.
        getJSONObject("answers").put(path(integral), JSONArray()
            .put(case(JSONObject().put("page", "2"), pageTwo)).put(case(JSONObject(), page(integral, 1))))
    })

    /** Logs the police in and opens one company's records ([integral]: one record's items) with their first page. */
    private fun openRecords(integral: Boolean): Activity {
        // Only the login this call performs is used; its returned intent is dropped, and each
        // screen gets its own intent below.
        openFromMain("police", "整改超期")
        // The items screen needs a companyIntegralId extra and the records screen an
        // overTimeCompanyBean extra, the same extras the end-to-end test sees being passed.
        val activity = if (integral) Robolectric.buildActivity(OverTimeIntegralActivity::class.java, Intent().putExtra("companyIntegralId", "91")).setup().get()
            else Robolectric.buildActivity(OverTimeDetailActivity::class.java, Intent().putExtra("overTimeCompanyBean", OverTimeCompanyBean("83", "癸公司", "0"))).setup().get()
        waitUntil("the first page") { activity.findViewById<ListView>(R.id.list_view).adapter.count == 1 }
        return activity
    }

    /**
     * A load more lost to the network must not count as a loaded page: once the network is back,
     * the next pull must ask for page 2 again and take the list from one row to two.
     */
    private fun loadMoreCutOffByTheNetworkIsAskedForAgain(integral: Boolean) {
        answerPages(integral, page(integral, 1))
        val activity = openRecords(integral)
        cutNetwork()
        pullLayout(activity.findViewById(R.id.refreshLayout), -1000f)
        waitUntil("the network error") { ShadowToast.getTextOfLatestToast() == "网络出错，请稍后重试！" }
        answerPages(integral, page(integral, 1)) // the network is back
        // The police login is saved again after the backend was started anew, before the retry
        // pull.
        saveLogin("police")
        pullLayout(activity.findViewById(R.id.refreshLayout), -1000f)
        waitUntil("the second page") { activity.findViewById<ListView>(R.id.list_view).adapter.count == 2 }
        assertEquals("2", backend.lastPost(path(integral))!!.fields["page"])
    }

    private fun refusedPageIsAskedForAgain(integral: Boolean) {
        // Page 2 is refused with msg 稍后再试, while the first page succeeds with msg 获取成功.
        answerPages(integral, JSONObject().put("status", 0).put("msg", "稍后再试"))
        val activity = openRecords(integral)
        // The successful first page's msg must not be the latest toast.
        assertNotEquals("获取成功", ShadowToast.getTextOfLatestToast())
        pullLayout(activity.findViewById(R.id.refreshLayout), -1000f)
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "稍后再试" }
        pullLayout(activity.findViewById(R.id.refreshLayout), -1000f)
        // Three posts are expected: the first page, the refused page 2 and the repeat. The repeat
        // must again ask for page 2, so the refusal did not move the page counter on.
        waitUntil("the second ask") { backend.posts.count { it.path == path(integral) } == 3 }
        assertEquals("2", backend.lastPost(path(integral))!!.fields["page"])
    }

    private fun pageReachesTheListOnTheMainThread(integral: Boolean) {
        // Page 2 brings two rows, so the list goes from 1 to 3 rows once the page is applied.
        answerPages(integral, page(integral, 2))
        val activity = openRecords(integral)
        val list = activity.findViewById<ListView>(R.id.list_view)
        // The page-2 reply arrives before the main looper runs, so laying the list out right after
        // still shows one row.
        answeredBeforeLooper(path(integral)) { pullLayout(activity.findViewById(R.id.refreshLayout), -1000f) }
        layOut(list)
        assertEquals(1, list.adapter.count) // the page waits for the main thread
        waitUntil("the second page") { list.adapter.count == 3 }
    }

    @Test
    fun recordsLoadMoreCutOffByTheNetworkIsAskedForAgain() = loadMoreCutOffByTheNetworkIsAskedForAgain(false)

    @Test
    fun itemsLoadMoreCutOffByTheNetworkIsAskedForAgain() = loadMoreCutOffByTheNetworkIsAskedForAgain(true)

    @Test
    fun refusedRecordsPageIsAskedForAgain() = refusedPageIsAskedForAgain(false)

    @Test
    fun refusedItemsPageIsAskedForAgain() = refusedPageIsAskedForAgain(true)

    @Test
    fun recordsPageReachesTheListOnTheMainThread() = pageReachesTheListOnTheMainThread(false)

    @Test
    fun itemsPageReachesTheListOnTheMainThread() = pageReachesTheListOnTheMainThread(true)

    @Test
    fun aRefusedLoadMoreLeavesTheNextSearchANewQuery() {
        // Only page 2 is refused; the first load and the search both match the two-company reply.
        val activity = openWithTwo(case(JSONObject().put("page", "2"), JSONObject().put("status", 0).put("msg", "稍后再试")))
        pullLayout(activity.findViewById(R.id.refreshLayout), -1000f)
        waitUntil("稍后再试") { ShadowToast.getTextOfLatestToast() == "稍后再试" }
        activity.findViewById<ImageView>(R.id.search_image).performClick()
        // The search is the third post, after the first load and the refused page 2, and it must
        // ask for page 1 rather than carry on from page 2.
        waitUntil("the search") { backend.posts.count { it.path == "appapi/get_overtime_reply" } == 3 }
        assertEquals("1", backend.lastPost("appapi/get_overtime_reply")!!.fields["page"])
    }

    @Test
    fun aFailedSearchSaysSoAndClosesTheDialog() {
        val activity = openWithTwo()
        cutNetwork()
        activity.findViewById<ImageView>(R.id.search_image).performClick()
        waitUntil("the network error") { ShadowToast.getTextOfLatestToast() == "网络出错，请稍后重试！" }
        // After the failed search the latest dialog must not stay on screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
