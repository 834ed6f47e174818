/*
 * Drives the pass-record search, the foothold list and the per-address history against scripted
 * replies. Each endpoint's answer is a list of cases matched against the posted fields, so one
 * path can return a full page, an empty page or a status-0 error depending on the page number, the
 * search name or a date. A search posts page 1, and pulling the list up asks for the next page. An
 * empty next page toasts 没有更多了 and keeps the rows. Tapping a record's row opens the footholds for
 * its mobile, and a foothold opens the address history for its room_id. Other tests supplement a
 * travel-code photo through a dialog, and check that a failed load-more does not leave the next
 * search on page 2.
 */
package com.evsara.security.activity

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.TimePicker
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.bean.PassFootBean
import com.evsara.security.bean.PassHistoryBean
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PassHistoryActivityTest : StandInTest() {

    /**
     * mobile is "1390000000" followed by id, so record "2" has 13900000002, which the foothold
     * intent must carry. travel_code_photo is always empty, which offers the supplement button,
     * and img defaults to empty.
     */
    private fun record(id: String, name: String, img: String = "") = JSONObject().put("push_records_id", id).put("device_name", "东门闸机")
        .put("mobile", "1390000000$id").put("name", name).put("create_time", "2026-11-02 09:00:00").put("address", "东门")
        .put("img", img).put("health_code_photo", "http://files.test/h$id.jpg").put("travel_code_photo", "").put("company_name", "甲公司")

    /**
     * The push_records_id and address both come from room, so foothold "r2" has address 幸福小区r2 and
     * room_id r2.
     */
    private fun foothold(room: String) = JSONObject().put("push_records_id", "f$room").put("device_name", "闸机").put("name", "张三")
        .put("create_time", "2026-11-02 09:00:00").put("address", "幸福小区$room").put("room_id", room).put("company_name", "甲公司").put("count", "4")

    /**
     * A 4x4 black JPEG written by ImageIO and Base64-encoded. Used as a data URL image, it gives
     * the screen something it can decode into a bitmap.
     */
    private val face = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it) }
        .let { java.util.Base64.getEncoder().encodeToString(it.toByteArray()) }

    /**
     * A successful page whose msg 查询成功 is the toast the load-more helper waits for. With no items
     * it is an empty page.
     */
    private fun page(vararg items: JSONObject) = JSONObject().put("status", 1).put("msg", "查询成功").put("list", JSONArray(items.toList()))

    /** Picks [year]-[month]-[day] [hour]:[minute] in the date-time dialog that [field] opens. */
    private fun pick(field: TextView, year: Int, month: Int, day: Int, hour: Int, minute: Int) {
        field.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // DatePicker months run from 0, so November (11) is passed as 10.
        dialog.findViewById<DatePicker>(R.id.date_picker).updateDate(year, month - 1, day)
        dialog.findViewById<TimePicker>(R.id.time_picker).hour = hour
        dialog.findViewById<TimePicker>(R.id.time_picker).minute = minute
        // The dialog's OK button writes the picked moment into the field; seconds come out as :00.
        dialog.findViewById<Button>(R.id.time_ok).performClick()
    }

    /**
     * Name 错误 gets a status-0 reply, page 1 gets two records (only 张三 with a data-URL image), and
     * page 2 gets an empty page. The upload reply gives both the image name t.jpg and its full
     * url.
     */
    private fun openHistory(): PassHistoryActivity {
        startBackend(dataSet().apply {
            getJSONObject("answers")
                .put("appapi/normal_traffic_recordsearch", JSONArray()
                    .put(case(JSONObject().put("execute_name", "错误"), JSONObject().put("status", 0).put("msg", "查询失败")))
                    .put(case(JSONObject().put("page", "1"), page(record("1", "张三", "data:image/jpeg;base64,$face"), record("2", "李四"))))
                    .put(case(JSONObject().put("page", "2"), page())))
                .put("appapi/upload_healthtravel_code", JSONObject().put("status", 1).put("image", "t.jpg").put("url", "http://files.test/t.jpg"))
                .put("appapi/supple_record_travelcodephoto", JSONObject().put("status", 1).put("msg", "补录成功"))
        })
        val intent = openFromMain("guard", "通行记录", "18,99")
        // This checks that the main screen routes the 通行记录 entry to this activity before it is
        // built.
        assertEquals(PassHistoryActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(PassHistoryActivity::class.java, intent).setup().get()
    }

    @Test
    fun searchesByNameAndDatesAndOpensTheFootholds() {
        val screen = openHistory()
        val list = screen.findViewById<ListView>(R.id.pass_history_list)
        pick(screen.findViewById(R.id.tv_start), 2026, 11, 1, 8, 30)
        assertEquals("2026-11-01 08:30:00", screen.findViewById<TextView>(R.id.tv_start).text.toString())
        screen.findViewById<EditText>(R.id.search_text).setText("张")
        screen.findViewById<TextView>(R.id.tv_search).performClick()
        waitUntil("the records") { list.adapter.count == 2 }
        val post = backend.lastPost("appapi/normal_traffic_recordsearch")!!.fields
        // The search sends the typed name, the start picked above and page 1.
        assertEquals(listOf("张", "2026-11-01 08:30:00", "1"), listOf(post["execute_name"], post["nortrafficrecord_start_day"], post["page"]))
        // Record 1's img is a data URL, so a bitmap was decoded for it before the row is shown.
        assertTrue((list.adapter.getItem(0) as PassHistoryBean).bitmap != null)

        // The row is built straight from the adapter, so its image can be clicked without a
        // laid-out list.
        val row = list.adapter.getView(0, null, list)
        row.findViewById<ImageView>(R.id.iv_img).performClick()
        val face = shadowOf(screen).nextStartedActivity
        assertEquals(ShowPICActivity::class.java.name, face.component!!.className)
        // A data-URL image opens the picture screen in base64 mode.
        assertTrue(face.getBooleanExtra("base64", false))
        // Clicking 李四 passes that record's mobile to the foothold screen.
        shadowOf(list).performItemClick(1)
        val foot = shadowOf(screen).nextStartedActivity
        assertEquals(PassFootActivity::class.java.name, foot.component!!.className)
        assertEquals("13900000002", foot.getStringExtra("mobile"))

        // Pulling up by 400 asks for page 2. The empty page 2 toasts 没有更多了 and leaves the two rows
        // in place.
        pullLayout(screen.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout), -400f)
        waitUntil("没有更多了") { ShadowToast.getTextOfLatestToast() == "没有更多了" }
        assertEquals("2", backend.lastPost("appapi/normal_traffic_recordsearch")!!.fields["page"])
        assertEquals(2, list.adapter.count)
        // Name 错误 matches the status-0 case, and the server's msg is shown as the toast.
        screen.findViewById<EditText>(R.id.search_text).setText("错误")
        screen.findViewById<ImageView>(R.id.search_image).performClick()
        waitUntil("查询失败") { ShadowToast.getTextOfLatestToast() == "查询失败" }
    }

    @Test
    fun supplementsATravelCodePhoto() {
        // One gallery stream is set up here; at the end it must have received bytes.
        val gallery = galleryStreams(1)
        val screen = openHistory()
        val list = screen.findViewById<ListView>(R.id.pass_history_list)
        screen.findViewById<TextView>(R.id.tv_search).performClick()
        waitUntil("the records") { list.adapter.count == 2 }
        // Row 1, 李四, has an empty travel_code_photo. Its button opens the supplement dialog, which
        // has its own submit_photo button.
        list.adapter.getView(1, null, list).findViewById<Button>(R.id.submit_photo).performClick()
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        // Submitting before any photo is taken is refused with 请拍摄行程码 and sends nothing.
        dialog.findViewById<Button>(R.id.submit_photo).performClick()
        waitUntil("请拍摄行程码") { ShadowToast.getTextOfLatestToast() == "请拍摄行程码" }

        dialog.findViewById<ImageView>(R.id.iv_submit_image).performClick()
        takePhoto(screen)
        dialog.findViewById<Button>(R.id.submit_photo).performClick()
        waitUntil("the record") { !dialog.isShowing }
        // The photo is uploaded first, as the healthtravel_code file.
        assertTrue(backend.lastPost("appapi/upload_healthtravel_code")!!.files["healthtravel_code"]!!.isNotEmpty())
        val post = backend.lastPost("appapi/supple_record_travelcodephoto")!!.fields
        // The supplement request uses the record's push_records_id "2" and the image name t.jpg
        // returned by the upload.
        assertEquals(listOf("2", "t.jpg"), listOf(post["push_records_id"], post["travel_code_photo"]))
        // The row's bean takes the full url from the upload reply, not the image name.
        assertEquals("http://files.test/t.jpg", (list.adapter.getItem(1) as PassHistoryBean).travel_code_photo)
        assertTrue(gallery[0].size() > 0)
    }

    @Test
    fun footholdsAndTheirAddressRecords() {
        // Footholds answer two rows only for mobile 13900000001, and any other mobile gets 无权查看.
        // For addresses, the end-day case comes before the page-1 case, so a search with that end
        // day returns an empty page even on page 1.
        startBackend(dataSet().apply {
            getJSONObject("answers")
                .put("appapi/get_nortrafficrecord_foothold", JSONArray()
                    .put(case(JSONObject().put("mobile", "13900000001"), page(foothold("r1"), foothold("r2"))))
                    .put(case(JSONObject(), JSONObject().put("status", 0).put("msg", "无权查看"))))
                .put("appapi/get_nortrafficrecord_address", JSONArray()
                    .put(case(JSONObject().put("nortrafficrecord_end_day", "2026-11-30 23:00:00"), page()))
                    .put(case(JSONObject().put("page", "1"), page(record("1", "张三"))))
                    .put(case(JSONObject(), page())))
        })
        openFromMain("guard", "通行记录", "18,99")
        val foot = Robolectric.buildActivity(PassFootActivity::class.java,
            Intent(app, PassFootActivity::class.java).putExtra("mobile", "13900000001")).setup().get()
        val footList = foot.findViewById<ListView>(R.id.pass_foot_list)
        waitUntil("the footholds") { footList.adapter.count == 2 }
        // Rows keep the reply's order, so row 1 is foothold r2.
        assertEquals("幸福小区r2", (footList.adapter.getItem(1) as PassFootBean).address)
        shadowOf(footList).performItemClick(1)
        val intent = shadowOf(foot).nextStartedActivity
        assertEquals(PassFootHistoryActivity::class.java.name, intent.component!!.className)
        assertEquals("r2", intent.getStringExtra("room_id"))

        val history = Robolectric.buildActivity(PassFootHistoryActivity::class.java, intent).setup().get()
        val list = history.findViewById<ListView>(R.id.pass_history_list)
        waitUntil("the addresses") { list.adapter.count == 1 }
        assertEquals("r2", backend.lastPost("appapi/get_nortrafficrecord_address")!!.fields["room_id"])
        // Address-history rows hide the supplement button that the search rows offer.
        assertEquals(android.view.View.GONE, list.adapter.getView(0, null, list).findViewById<Button>(R.id.submit_photo).visibility)
        pullLayout(history.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout), -400f)
        // showedToast is used here rather than the latest toast, so a later toast cannot hide this
        // one.
        waitUntil("没有更多了") { ShadowToast.showedToast("没有更多了") }
        assertEquals("2", backend.lastPost("appapi/get_nortrafficrecord_address")!!.fields["page"])
        pick(history.findViewById(R.id.tv_end), 2026, 11, 30, 23, 0)
        history.findViewById<TextView>(R.id.tv_search).performClick()
        // An empty first page clears the list and toasts 无通行记录, where an empty load-more toasts
        // 没有更多了.
        waitUntil("无通行记录") { ShadowToast.showedToast("无通行记录") }
        assertEquals(0, list.adapter.count)

        // Mobile "1" falls through to the catch-all case, whose status 0 shows the server's msg.
        Robolectric.buildActivity(PassFootActivity::class.java, Intent(app, PassFootActivity::class.java).putExtra("mobile", "1")).setup()
        waitUntil("无权查看") { ShadowToast.getTextOfLatestToast() == "无权查看" }
    }

    /** Loads the first page of [screen], whose load-more answers status 0, pulls up, then searches: page 1 again. */
    private fun searchAfterAFailedLoadMore(screen: android.app.Activity, path: String) {
        // 查询成功 is the msg of the one-row page, so this waits for the first page to arrive.
        waitUntil("the first page") { ShadowToast.showedToast("查询成功") }
        pullLayout(screen.findViewById(R.id.refreshLayout), -400f)
        waitUntil("查询失败") { ShadowToast.getTextOfLatestToast() == "查询失败" }
        screen.findViewById<TextView>(R.id.tv_search).performClick()
        // The three posts are the first page, the failed page 2 and the new search.
        waitUntil("the search") { backend.posts.count { it.path == path } == 3 }
        // The failed page 2 must not advance the page counter, so the search starts again at page
        // 1.
        assertEquals("1", backend.lastPost(path)!!.fields["page"])
    }

    /**
     * The page-2 case is listed first. Every other request falls to the catch-all case, which
     * returns a one-row page built from row.
     */
    private fun failingLoadMore(path: String, row: JSONObject) = dataSet().apply {
        getJSONObject("answers").put(path, JSONArray()
            .put(case(JSONObject().put("page", "2"), JSONObject().put("status", 0).put("msg", "查询失败")))
            .put(case(JSONObject(), page(row))))
    }

    @Test
    fun aFailedLoadMoreOfTheFootholdsLeavesTheNextSearchOnPageOne() {
        startBackend(failingLoadMore("appapi/get_nortrafficrecord_foothold", foothold("r1")))
        openFromMain("guard", "通行记录", "18,99")
        searchAfterAFailedLoadMore(Robolectric.buildActivity(PassFootActivity::class.java,
            Intent(app, PassFootActivity::class.java).putExtra("mobile", "13900000001")).setup().get(), "appapi/get_nortrafficrecord_foothold")
    }

    @Test
    fun aFailedLoadMoreOfTheAddressRecordsLeavesTheNextSearchOnPageOne() {
        startBackend(failingLoadMore("appapi/get_nortrafficrecord_address", record("1", "张三")))
        openFromMain("guard", "通行记录", "18,99")
        searchAfterAFailedLoadMore(Robolectric.buildActivity(PassFootHistoryActivity::class.java,
            Intent(app, PassFootHistoryActivity::class.java).putExtra("room_id", "r1")).setup().get(), "appapi/get_nortrafficrecord_address")
    }
}
