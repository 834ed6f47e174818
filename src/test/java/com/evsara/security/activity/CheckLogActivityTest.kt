/*
 * Tests the company inspection log screen from both logins. Police find a company by search or QR
 * scan, while a company login loads its own log. Either can filter by inspection title or start
 * date and open a record to see its lines and images. answers() scripts three search cases (a
 * refused keyword, a list holding a bare number, and one normal company), one inspection title,
 * and a log with two records. The tests check which company_id, examine_title_id and
 * integral_start_day each request posts, the rows and detail fields shown, and the toasts and
 * loading dialog on errors.
 */
package com.evsara.security.activity

import android.content.Intent
import android.widget.Button
import android.widget.DatePicker
import android.widget.ListView
import android.widget.Spinner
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
class CheckLogActivityTest : StandInTest() {

    /**
     * The same object serves as the search hit and, with company_color added, as the log's
     * company_detail. The picked company and the loaded header therefore show the same name.
     */
    private val company = JSONObject().put("company_id", "10").put("company_name", "一号公司").put("person_liable", "赵")
        .put("householder_tel", "123").put("address", "一路")

    /**
     * The second record holds only an id, and the tests expect one listed row, so it is not shown.
     */
    private fun answers() = dataSet().apply {
        getJSONObject("answers")
            .put("appapi/search_remark_company", JSONArray()
                .put(JSONObject().put("when", JSONObject().put("keyword", "无")).put("answer", JSONObject().put("status", 0).put("msg", "关键字有误")))
                .put(JSONObject().put("when", JSONObject().put("keyword", "坏")).put("answer", JSONObject().put("status", 1).put("company_list", JSONArray().put(1))))
                .put(JSONObject().put("answer", JSONObject().put("status", 1).put("company_list", JSONArray().put(company)))))
            .put("appapi/get_examine_title", JSONObject().put("status", 1)
                .put("examine_title_list", JSONArray().put(JSONObject().put("id", "7").put("examine_title", "消防"))))
            .put("appapi/get_company_examine", JSONObject().put("status", 1)
                .put("company_detail", company.put("company_color", "3"))
                .put("integral_list", JSONArray()
                    .put(JSONObject().put("id", "1").put("company_name", "一号公司").put("company_mark", "90")
                        .put("dd_integral_imgs", JSONArray().put("a.jpg"))
                        .put("detail_list", JSONArray().put(JSONObject().put("id", "5").put("company_examine_content", "灭火器")
                            .put("examine_text", "过期").put("examine_photo", "").put("reply_text", "")
                            .put("examine_vedio_img", "").put("reply_photo", "").put("reply_vedio_img", ""))))
                    .put(JSONObject().put("id", "2"))))
    }

    /**
     * Types a keyword into the search field and presses search, which leads to a pick dialog or a
     * toast.
     */
    private fun pickCompany(activity: android.app.Activity, keyword: String) {
        activity.findViewById<TextView>(R.id.search_text).text = keyword
        activity.findViewById<android.view.View>(R.id.search_image).performClick()
    }

    /** The list of the pick dialog that a search shows, once it shows. */
    @Test
    fun policeSearchesACompanyFiltersByTitleAndOpensADetail() {
        startBackend(answers())
        val intent = openFromMain("police", "单位检查记录", "12")
        val activity = Robolectric.buildActivity(CheckLogActivity::class.java, intent).setup().get()
        pickCompany(activity, "一号")
        pickFirst("the company pick")
        val logs = activity.findViewById<ListView>(R.id.log_list)
        waitUntil("the log") { logs.adapter.count == 1 }
        // With no title chosen, the log request posts examine_title_id 0, and titles are fetched
        // for the picked company 10.
        assertEquals("0", backend.lastPost("appapi/get_company_examine")!!.fields["examine_title_id"])
        assertEquals("10", backend.lastPost("appapi/get_examine_title")!!.fields["company_id"])
        assertEquals("一号公司", activity.findViewById<TextView>(R.id.company_name).text.toString())

        // The post count is captured so the wait needs a fresh request after the spinner moves.
        // Position 1 is the one scripted title, id 7, while position 0 is the default that posted
        // 0.
        val posts = backend.posts.size
        activity.findViewById<Spinner>(R.id.sp_examine_title).setSelection(1)
        waitUntil("the title filter") { backend.posts.size > posts && logs.adapter.count == 1 }
        assertEquals("7", backend.lastPost("appapi/get_company_examine")!!.fields["examine_title_id"])

        shadowOf(logs).performItemClick(0)
        val detailIntent = shadowOf(activity).nextStartedActivity
        val detail = Robolectric.buildActivity(CheckLogDetailActivity::class.java, detailIntent).setup().get()
        // Clicking the detail line shows its examine_text. Its reply_text is empty, so the reply
        // field shows the fallback text checked here.
        shadowOf(detail.findViewById<ListView>(R.id.log_list)).performItemClick(0)
        assertEquals("过期", detail.findViewById<TextView>(R.id.tv_content).text.toString())
        assertEquals("无", detail.findViewById<TextView>(R.id.tv_reply).text.toString())
        // Clicking the first image starts a viewer whose image extra is the record's first
        // dd_integral_imgs name.
        shadowOf(detail.findViewById<android.widget.GridView>(R.id.gv_images)).performItemClick(0)
        assertEquals("a.jpg", shadowOf(detail).nextStartedActivity.getStringExtra("image"))
    }

    @Test
    fun companyLoadsItsOwnLogAndPicksDates() {
        startBackend(answers())
        // A company login loads its own log straight away, using company id 10, with no search.
        val activity = Robolectric.buildActivity(CheckLogActivity::class.java, openFromMain("company", "单位检查记录", "19")).setup().get()
        waitUntil("the log") { activity.findViewById<ListView>(R.id.log_list).adapter.count == 1 }
        assertEquals("10", backend.lastPost("appapi/get_company_examine")!!.fields["company_id"])

        activity.findViewById<TextView>(R.id.tv_start).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // DatePicker months count from zero, so month 0 is written as 01. time_ok puts the day
        // into tv_start, and tv_search sends it as integral_start_day.
        dialog.findViewById<DatePicker>(R.id.date_picker).updateDate(2026, 0, 5)
        dialog.findViewById<Button>(R.id.time_ok).performClick()
        activity.findViewById<TextView>(R.id.tv_search).performClick()
        waitUntil("the new range") { backend.lastPost("appapi/get_company_examine")!!.fields["integral_start_day"] == "2026-01-05" }
        assertEquals("2026-01-05", activity.findViewById<TextView>(R.id.tv_start).text.toString())
    }

    @Test
    fun searchFailuresAndUnpickedCompany() {
        startBackend(answers())
        val activity = Robolectric.buildActivity(CheckLogActivity::class.java, openFromMain("police", "单位检查记录", "12")).setup().get()
        // With no company chosen, searching the log only toasts. Idling the looper runs what the
        // click queued before the toast is read.
        activity.findViewById<TextView>(R.id.tv_search).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("请先选择企业", ShadowToast.getTextOfLatestToast())
        pickCompany(activity, "无")
        waitUntil("the server's message") { ShadowToast.getTextOfLatestToast() == "关键字有误" }

        // a scanned company that is not a number
        activity.findViewById<android.view.View>(R.id.qr_scan).performClick()
        // Result code 2 with a non-numeric payload is rejected with a toast.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, 2, Intent().putExtra("SCAN_DATA", "abc"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("请扫描正确的二维码！", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Fakes a scan result with code 2 whose text is the company id.
     */
    private fun scan(activity: android.app.Activity, text: String) {
        activity.findViewById<android.view.View>(R.id.qr_scan).performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, 2, Intent().putExtra("SCAN_DATA", text))
    }

    @Test
    fun aScannedCompanyGetsItsOwnTitles() {
        startBackend(answers())
        val activity = Robolectric.buildActivity(CheckLogActivity::class.java, openFromMain("police", "单位检查记录", "12")).setup().get()
        pickCompany(activity, "一号")
        pickFirst("the company pick")
        waitUntil("the log") { activity.findViewById<ListView>(R.id.log_list).adapter.count == 1 }
        // A title filter is set first so the scan can be seen to reset it. Company 20's titles are
        // fetched and its log is asked for with examine_title_id 0 again.
        activity.findViewById<Spinner>(R.id.sp_examine_title).setSelection(1)
        waitUntil("the title filter") { backend.lastPost("appapi/get_company_examine")!!.fields["examine_title_id"] == "7" }
        scan(activity, "20")
        waitUntil("the scanned company's titles") { backend.lastPost("appapi/get_examine_title")!!.fields["company_id"] == "20" }
        waitUntil("its log") { backend.lastPost("appapi/get_company_examine")!!.fields["company_id"] == "20" }
        assertEquals("0", backend.lastPost("appapi/get_company_examine")!!.fields["examine_title_id"])
    }

    @Test
    fun aLogLaterThanItsRowsWaitsForTheMainThread() {
        // Requests that post the chosen start day get the log with an empty integral_list, and
        // every other request gets the original. The copy through toString keeps the fallback's
        // list intact.
        startBackend(answers().apply {
            val log = getJSONObject("answers").getJSONObject("appapi/get_company_examine")
            getJSONObject("answers").put("appapi/get_company_examine", JSONArray()
                .put(case(JSONObject().put("integral_start_day", "2026-01-05"), JSONObject(log.toString()).put("integral_list", JSONArray())))
                .put(case(JSONObject(), log)))
        })
        val activity = Robolectric.buildActivity(CheckLogActivity::class.java, openFromMain("company", "单位检查记录", "19")).setup().get()
        val logs = activity.findViewById<ListView>(R.id.log_list)
        waitUntil("the log") { logs.adapter.count == 1 }
        activity.findViewById<TextView>(R.id.tv_start).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<DatePicker>(R.id.date_picker).updateDate(2026, 0, 5)
        dialog.findViewById<Button>(R.id.time_ok).performClick()
        // The filtered reply arrives before the main looper runs. After layout the list must be
        // empty, so the later log replaces the shown rows.
        answeredBeforeLooper("appapi/get_company_examine") { activity.findViewById<TextView>(R.id.tv_search).performClick() }
        layOut(logs)
        waitUntil("the empty log") { logs.adapter.count == 0 }
    }

    @Test
    fun aLoadOrSearchLostToTheNetworkIsTold() {
        startBackend(answers())
        // The companyID extra makes the screen load a log as it starts. With the network cut, that
        // load must toast the error and close its loading dialog.
        val intent = openFromMain("police", "单位检查记录", "12").putExtra("companyID", "10")
        cutNetwork()
        val activity = Robolectric.buildActivity(CheckLogActivity::class.java, intent).setup().get()
        val loading = ShadowAlertDialog.getLatestAlertDialog()
        waitUntil("网络出错") { ShadowToast.getTextOfLatestToast() == "网络出错，请稍后重试！" }
        assertFalse(loading.isShowing)
        // Clears the load's toast so the search's error is the one the next wait sees.
        ShadowToast.reset()
        pickCompany(activity, "一号")
        waitUntil("网络出错 on the search") { ShadowToast.getTextOfLatestToast() == "网络出错，请稍后重试！" }
        assertFalse(loading.isShowing)
    }

    @Test
    fun aMalformedSearchIsTold() {
        startBackend(answers())
        val activity = Robolectric.buildActivity(CheckLogActivity::class.java, openFromMain("police", "单位检查记录", "12")).setup().get()
        // This keyword's company_list holds a number instead of an object. The screen must report
        // a system error and close the loading dialog.
        pickCompany(activity, "坏")
        val loading = ShadowAlertDialog.getLatestAlertDialog()
        waitUntil("系统出错") { ShadowToast.getTextOfLatestToast() == "系统出错，请联系管理员！" }
        assertFalse(loading.isShowing)
    }

    @Test
    fun aRowWithoutPhotosHidesTheirButton() {
        startBackend(answers().apply {
            getJSONObject("answers").getJSONObject("appapi/get_company_examine").getJSONArray("integral_list").getJSONObject(0)
                .getJSONArray("detail_list").put(JSONObject().put("id", "6").put("examine_photo", "a.jpg,b.jpg"))
        })
        val activity = Robolectric.buildActivity(CheckLogActivity::class.java, openFromMain("company", "单位检查记录", "19")).setup().get()
        val logs = activity.findViewById<ListView>(R.id.log_list)
        waitUntil("the log") { logs.adapter.count == 1 }
        shadowOf(logs).performItemClick(0)
        val detail = Robolectric.buildActivity(CheckLogDetailActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val rows = detail.findViewById<ListView>(R.id.log_list)
        shadowOf(rows).performItemClick(1)
        assertEquals(android.view.View.VISIBLE, detail.findViewById<android.view.View>(R.id.bt_photo).visibility)
        shadowOf(rows).performItemClick(0)
        assertEquals(android.view.View.GONE, detail.findViewById<android.view.View>(R.id.bt_photo).visibility)
    }
}
