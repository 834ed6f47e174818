/*
 * Drives the company-event screen against scripted replies for appapi/company_event and
 * appapi/search_remark_company. Every test first calls open(), which loads the replies and
 * launches the screen from the police menu entry. Scan then feeds a QR result back through the
 * activity-result path, and that result picks the company. The scripted event replies are chosen
 * by the posted fields: company 72 gets an empty list, company 73 gets an entry holding only an
 * id, page 2 gets one extra event, and other requests get two events.
 */
package com.evsara.security.activity

import android.content.Intent
import android.view.View
import com.evsara.security.StandInTest
import com.evsara.security.bean.CompanyEventBean
import kotlinx.android.synthetic.main.activity_company_event.*
import kotlinx.android.synthetic.main.activity_event_detail.*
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
class CompanyEventActivityTest : StandInTest() {

    /**
     * Builds one event with a full set of keys. Only event_img1 holds a URL and the video fields
     * are empty, which is what the detail checks on image_layout and video_layout depend on.
     */
    private fun event(id: String, content: String) = JSONObject().put("id", id).put("event_content", content)
        .put("event_address", "一号楼").put("event_img1", "http://x/e.jpg").put("event_img2", "").put("event_img3", "")
        .put("event_vedio", "").put("event_vedio_img", "").put("event_voice", "").put("event_type_text", "火情")
        .apply { listOf("security_name", "event_time", "is_reading", "status_text", "team_group_name", "company_name").forEach { put(it, "") } }

    private fun open(): CompanyEventActivity {
        // The test relies on the entry with an empty "when" answering any request that matches
        // none of the others. Company 71's first page is one such request, so scanning 71 shows
        // two rows.
        startBackend(dataSet().apply {
            getJSONObject("answers")
                .put("appapi/company_event", JSONArray()
                    .put(JSONObject().put("when", JSONObject().put("company_id", "72")).put("answer", JSONObject().put("status", 1).put("all_event_list", JSONArray())))
                    .put(JSONObject().put("when", JSONObject().put("company_id", "73")).put("answer", JSONObject().put("status", 1)
                        .put("all_event_list", JSONArray().put(JSONObject().put("id", "4")))))
                    .put(JSONObject().put("when", JSONObject().put("page", "2")).put("answer", JSONObject().put("status", 1)
                        .put("all_event_list", JSONArray().put(event("3", "漏水")))))
                    .put(JSONObject().put("when", JSONObject()).put("answer", JSONObject().put("status", 1)
                        .put("all_event_list", JSONArray().put(event("1", "着火")).put(event("2", "斗殴"))))))
                .put("appapi/search_remark_company", JSONObject().put("status", 0).put("msg", "无权查询"))
        })
        // setup() runs create, start and resume, so the list and the buttons exist before any
        // scan.
        return Robolectric.buildActivity(CompanyEventActivity::class.java, openFromMain("police", "单位事件")).setup().get()
    }

    /**
     * The scanner is answered the way a real one would be: the started request is taken and given
     * result code 2 with SCAN_DATA. The scanned text ends up as the posted company_id.
     */
    private fun scan(activity: CompanyEventActivity, text: String) {
        activity.qr_scan.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, 2, Intent().putExtra("SCAN_DATA", text))
    }

    @Test
    fun aScannedCompanysEventsPagesAndDetail() {
        val activity = open()
        scan(activity, "71")
        waitUntil("the events") { activity.event_list.adapter.count == 2 }
        // The query carries the scanned id and the end day exactly as tv_end shows it, so the date
        // sent is the one on screen.
        backend.lastPost("appapi/company_event")!!.fields.let {
            assertEquals("71", it["company_id"])
            assertEquals(activity.tv_end.text.toString(), it["event_end_day"])
        }
        // Pulling up by 1000 px loads the next page. The page-2 reply adds one row, so the count
        // goes from 2 to 3, which shows the page is appended and not swapped in.
        pullLayout(activity.refreshLayout, -1000f)
        waitUntil("page 2") { activity.event_list.adapter.count == 3 }

        // Row 0 is the first event, 着火. Its bean travels as a Serializable extra, and the detail
        // screen is built from that same intent.
        shadowOf(activity.event_list).performItemClick(0)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("着火", (started.getSerializableExtra("companyEventBean") as CompanyEventBean).event_content)
        val detail = Robolectric.buildActivity(EventDetailActivity::class.java, started).setup().get()
        assertEquals("着火", detail.info_text.text.toString())
        assertEquals("火情", detail.event_type_text.text.toString())
        assertEquals(View.VISIBLE, detail.image_layout.visibility)
        assertEquals(View.GONE, detail.video_layout.visibility)
        // The first image opens a viewer that receives the image URL in the "image" extra.
        detail.add_image1.performClick()
        assertEquals("http://x/e.jpg", shadowOf(detail).nextStartedActivity.getStringExtra("image"))
    }

    @Test
    fun noCompanyNoEventsAndARefusedSearch() {
        val activity = open()
        // With no company chosen yet, the search asks for one first.
        activity.tv_search.performClick()
        waitUntil("请先选择企业") { ShadowToast.getTextOfLatestToast() == "请先选择企业" }
        // "x" is refused as a wrong code. Company 72 then gets an empty list and the 暂无事件 toast.
        // The remark search answers with status 0, and its msg is shown.
        scan(activity, "x")
        waitUntil("请扫描正确的二维码！") { ShadowToast.getTextOfLatestToast() == "请扫描正确的二维码！" }
        scan(activity, "72")
        waitUntil("暂无事件") { ShadowToast.getTextOfLatestToast() == "暂无事件" }
        activity.search_image.performClick()
        waitUntil("无权查询") { ShadowToast.getTextOfLatestToast() == "无权查询" }
    }

    @Test
    fun aPageWaitsForTheMainThread() {
        val activity = open()
        scan(activity, "71")
        waitUntil("the events") { activity.event_list.adapter.count == 2 }
        // The pull happens inside answeredBeforeLooper for company_event. The third row is awaited
        // only after layOut, so the appended page has to reach the adapter by way of the main
        // thread.
        answeredBeforeLooper("appapi/company_event") { pullLayout(activity.refreshLayout, -1000f) }
        layOut(activity.event_list)
        waitUntil("page 2") { activity.event_list.adapter.count == 3 }
    }

    @Test
    fun anEventMissingAKeyIsTold() {
        val activity = open()
        scan(activity, "71")
        waitUntil("the events") { activity.event_list.adapter.count == 2 }
        // Company 73's only event lacks every key but id, so reading it fails with the
        // system-error toast. The loading dialog is taken before the wait so the test can check
        // that it was closed on that path.
        scan(activity, "73")
        val loading = ShadowAlertDialog.getLatestAlertDialog()
        waitUntil("系统出错") { ShadowToast.getTextOfLatestToast() == "系统出错，请联系管理员！" }
        layOut(activity.event_list)
        assertFalse(loading.isShowing)
    }

    @Test
    fun aSearchLostToTheNetworkIsTold() {
        val activity = open()
        // With the network cut, the remark search fails in transport. The network-error toast and
        // the closed dialog show that the failure path also tidies up.
        cutNetwork()
        activity.search_image.performClick()
        val loading = ShadowAlertDialog.getLatestAlertDialog()
        waitUntil("网络出错") { ShadowToast.getTextOfLatestToast() == "网络出错，请稍后重试！" }
        assertFalse(loading.isShowing)
    }
}
