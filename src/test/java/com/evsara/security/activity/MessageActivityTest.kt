/*
 * Robolectric tests of MessageActivity's list (type filter, read filter, paging, read marking),
 * and of MessageDetailActivity and ShowPICActivity. The news answers are lists of `case` entries,
 * each pairing request fields with an answer. The tests expect the answer whose fields match what
 * the screen posts: `send_type` selects a type's list and `page` selects a page. The detail tests
 * build a `MessageBean` directly and check the text, pictures and attachment downloads through the
 * shadow DownloadManager.
 */
package com.evsara.security.activity

import android.app.DownloadManager
import android.content.Intent
import android.database.DataSetObserver
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.activity.security.PatrolActivity
import com.evsara.security.bean.MessageBean
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MessageActivityTest : StandInTest() {

    /**
     * In `read`, "0" stands for unread and "1" for read. The content becomes "内容" followed by the
     * id. Files, photos and coordinates are left empty, so the list tests never show attachments.
     */
    private fun news(id: String, type: String, read: String, title: String) = JSONObject().put("news_id", id)
        .put("send_type", type).put("send_name", "派出所").put("send_content", "内容$id").put("send_time", "2026-12-01 08:00")
        .put("send_title", title).put("is_reading", read).put("send_file", "").put("send_photo", "").put("coordinatelist", "")

    /**
     * `count` is the total number of messages and `pageside` is 15 per page. For example, `count`
     * 20 means two pages, so one pull up loads page 2 and a second pull reports that there is
     * nothing more.
     */
    private fun page(count: Int, vararg items: JSONObject) =
        JSONObject().put("status", 1).put("count", count).put("pageside", 15).put("news_list", JSONArray(items.toList()))

    /**
     * `read`, when given, answers `reading_news`. Without it that path keeps the data set's
     * answer. The assertion checks that the guard's messages tile really starts MessageActivity.
     */
    private fun open(news: JSONArray, read: JSONObject? = null): MessageActivity {
        startBackend(dataSet().apply {
            getJSONObject("answers").put("appapi/get_police_news", news)
            if (read != null) getJSONObject("answers").put("appapi/reading_news", read)
        })
        val intent = openFromMain("guard", "消息")
        assertEquals(MessageActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MessageActivity::class.java, intent).setup().get()
    }

    private fun titles(list: ListView) = (0 until list.adapter.count).map { (list.adapter.getItem(it) as MessageBean).send_theme }

    @Test
    fun listsByTypeFiltersMarksReadAndOpensTheDetail() {
        // The first load posts `send_type` "1", `page` "1", `pageside` "15" and `role_type` "0"
        // for the guard. The list then shows type "1" with its label rather than the raw number.
        val screen = open(JSONArray()
            .put(case(JSONObject().put("send_type", "1"), page(2, news("1", "1", "0", "值班通知"), news("2", "1", "1", "防火公告"))))
            .put(case(JSONObject().put("send_type", "2"), page(1, news("3", "2", "1", "巡逻指令")))))
        val list = screen.findViewById<ListView>(R.id.message_list)
        waitUntil("the list") { list.adapter.count == 2 }
        val post = backend.lastPost("appapi/get_police_news")!!.fields
        assertEquals(listOf("1", "1", "15", "0"), listOf(post["send_type"], post["page"], post["pageside"], post["role_type"]))
        assertEquals("公告", (list.adapter.getItem(0) as MessageBean).send_type)

        // The unread filter leaves only message 1. Opening it posts its id to `reading_news` and
        // starts the detail. After that the unread list is empty, and the read filter shows both
        // rows.
        screen.findViewById<TextView>(R.id.show_none).performClick()
        assertEquals(listOf("值班通知"), titles(list))
        shadowOf(list).performItemClick(0)
        waitUntil("the detail") { shadowOf(screen).peekNextStartedActivity() != null }
        val detail = shadowOf(screen).nextStartedActivity
        assertEquals(MessageDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("值班通知", (detail.getSerializableExtra("message") as MessageBean).send_theme)
        assertEquals("1", backend.lastPost("appapi/reading_news")!!.fields["news_ids"])
        assertEquals(0, list.adapter.count)
        screen.findViewById<TextView>(R.id.show_done).performClick()
        assertEquals(listOf("值班通知", "防火公告"), titles(list))

        val spinner = screen.findViewById<Spinner>(R.id.select_spinner)
        // The spinner has five types. Picking position 1 reloads the list with `send_type` "2".
        assertEquals(5, spinner.adapter.count)
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 1, 1)
        waitUntil("the orders") { titles(list) == listOf("巡逻指令") }
        assertEquals("指令", (list.adapter.getItem(0) as MessageBean).send_type)
        // a read message opens without marking
        shadowOf(list).performItemClick(0)
        assertEquals(MessageDetailActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertEquals("1", backend.lastPost("appapi/reading_news")!!.fields["news_ids"])
    }

    @Test
    fun patrolAndCheckMessagesOpenTheirScreensAndPagesLoadOnPull() {
        // Here the cases match on `page`. Type "5" opens PatrolActivity, with the type label in
        // the bean's `send_type`, and type "9" opens AssessFeedbackActivity.
        val screen = open(JSONArray()
            .put(case(JSONObject().put("page", "1"), page(20, news("5", "5", "1", "巡更提醒"), news("9", "9", "1", "整改提醒"))))
            .put(case(JSONObject().put("page", "2"), page(20, news("6", "2", "1", "第二页")))))
        val list = screen.findViewById<ListView>(R.id.message_list)
        waitUntil("the list") { list.adapter.count == 2 }
        shadowOf(list).performItemClick(0)
        val patrol = shadowOf(screen).nextStartedActivity
        assertEquals(PatrolActivity::class.java.name, patrol.component!!.className)
        assertEquals("巡更", (patrol.getSerializableExtra("message") as MessageBean).send_type)
        shadowOf(list).performItemClick(1)
        assertEquals(AssessFeedbackActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        val refresh = screen.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout)
        // A negative pull loads more: page 2 adds one row, for 3 in all. The next negative pull
        // only toasts that there is no more. A positive pull reloads page 1 and leaves 2 rows.
        pullLayout(refresh, -400f)
        waitUntil("page 2") { list.adapter.count == 3 }
        assertEquals("2", backend.lastPost("appapi/get_police_news")!!.fields["page"])
        pullLayout(refresh, -400f)
        assertEquals("没有更多了！", ShadowToast.getTextOfLatestToast())
        pullLayout(refresh, 400f)
        waitUntil("page 1 again") { backend.lastPost("appapi/get_police_news")!!.fields["page"] == "1" && list.adapter.count == 2 }
    }

    @Test
    fun failedCallsShowTheirMessages() {
        // The `reading_news` answer with status 0 keeps the row unread and opens no detail. Type
        // "2" fails with its own toast. Type "4" comes back as an empty page and clears the list.
        val screen = open(JSONArray()
            .put(case(JSONObject().put("send_type", "1"), page(1, news("1", "1", "0", "值班通知"))))
            .put(case(JSONObject().put("send_type", "2"), JSONObject().put("status", 0).put("msg", "错误")))
            .put(case(JSONObject().put("send_type", "4"), page(0))),
            JSONObject().put("status", 0).put("msg", "失败"))
        val list = screen.findViewById<ListView>(R.id.message_list)
        waitUntil("the list") { list.adapter.count == 1 }
        shadowOf(list).performItemClick(0)
        waitUntil("消息读取失败") { ShadowToast.getTextOfLatestToast() == "消息读取失败！" }
        assertNull(shadowOf(screen).nextStartedActivity)
        assertEquals("0", (list.adapter.getItem(0) as MessageBean).is_reading)

        val spinner = screen.findViewById<Spinner>(R.id.select_spinner)
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 1, 1)
        waitUntil("获取消息失败") { ShadowToast.getTextOfLatestToast() == "获取消息失败！" }
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 2, 2)
        waitUntil("暂时无消息") { ShadowToast.getTextOfLatestToast() == "暂时无消息！" }
        assertEquals(0, list.adapter.count)
    }

    @Test
    fun detailShowsTextPicturesAndAttachments() {
        // The files field holds two comma-separated URLs and the photo field holds one. With empty
        // coordinates the navigation is hidden. The second file's row shows the last path segment
        // of its URL.
        val bean = MessageBean("1", "公告", "派出所", "请注意防火", "2026-12-01 08:00", "防火公告", "1",
            "http://files.test/a/plan.pdf,http://files.test/a/list.doc", "http://files.test/p1.jpg", "")
        val detail = Robolectric.buildActivity(MessageDetailActivity::class.java,
            Intent(app, MessageDetailActivity::class.java).putExtra("message", bean)).setup().get()
        assertEquals("请注意防火", detail.findViewById<TextView>(R.id.message_content).text.toString())
        assertEquals("防火公告", detail.findViewById<TextView>(R.id.message_theme).text.toString())
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.extra_file).visibility)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.navigation).visibility)
        assertEquals("list.doc", detail.findViewById<TextView>(R.id.extra_file2).text.toString())

        detail.findViewById<ImageView>(R.id.extra_image1).performClick()
        val pic = shadowOf(detail).nextStartedActivity
        assertEquals(ShowPICActivity::class.java.name, pic.component!!.className)
        assertEquals("http://files.test/p1.jpg", pic.getStringExtra("image"))

        val download = detail.findViewById<Button>(R.id.download_file1)
        download.performClick()
        assertEquals("开始下载！", ShadowToast.getTextOfLatestToast())
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        // Looking up ids 0 to 2 and calling `single()` checks that exactly one request was
        // enqueued, and that it is for the first file.
        assertEquals("http://files.test/a/plan.pdf", shadowOf((0L..2L).mapNotNull { manager.getRequest(it) }.single()).uri.toString())
        detail.findViewById<Button>(R.id.download_file2).performClick()
        // While that download is running, a second download is refused with a toast.
        assertEquals("正在下载其他文件，请稍后！", ShadowToast.getTextOfLatestToast())
        // Marking the request successful and sending its completion broadcast turns the button
        // into "open file". The next click then starts an `ACTION_VIEW` intent on `plan.pdf`.
        val request = shadowOf((0L..2L).mapNotNull { manager.getRequest(it) }.single()).apply { status = DownloadManager.STATUS_SUCCESSFUL }
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.id))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("打开文件", download.text.toString())
        download.performClick()
        val open = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("plan.pdf", open.data!!.lastPathSegment)
    }

    @Test
    fun aFailedLoadMoreSaysSo() {
        // `count` 20 leaves room for a page 2. Cutting the network before the pull makes loading
        // more fail with the network toast.
        val screen = open(JSONArray().put(case(JSONObject(), page(20, news("1", "1", "1", "值班通知")))))
        waitUntil("the list") { screen.findViewById<ListView>(R.id.message_list).adapter.count == 1 }
        cutNetwork()
        pullLayout(screen.findViewById(R.id.refreshLayout), -400f)
        waitUntil("the network error") { ShadowToast.getTextOfLatestToast() == "网络出错，请稍后重试！" }
    }

    @Test
    fun aPullDownTellsTheListThatItsRowsAreGone() {
        val screen = open(JSONArray().put(case(JSONObject(), page(20, news("1", "1", "1", "值班通知")))))
        val list = screen.findViewById<ListView>(R.id.message_list)
        waitUntil("the list") { list.adapter.count == 1 }
        var told = false
        // The observer is registered after the first load, so `told` only records the change that
        // the pull down causes.
        list.adapter.registerDataSetObserver(object : DataSetObserver() { override fun onChanged() { told = true } })
        pullLayout(screen.findViewById(R.id.refreshLayout), 400f)
        assertEquals(0, list.adapter.count)
        assertEquals(true, told)
    }

    @Test
    fun theCompanysCheckReminderAsksForItsOwnType() {
        // For the company, spinner item 3 is the check-and-rectify reminder. Picking it should
        // post `send_type` "3".
        startBackend(dataSet().apply { getJSONObject("answers").put("appapi/get_police_news", page(0)) })
        val screen = Robolectric.buildActivity(MessageActivity::class.java, openFromMain("company", "消息")).setup().get()
        val spinner = screen.findViewById<Spinner>(R.id.select_spinner)
        assertEquals("检查整改提醒", (spinner.adapter.getItem(3) as Map<*, *>)["value"])
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 3, 3)
        // MainActivity's badge asks too, without a type
        val types = { synchronized(backend.posts) { backend.posts.filter { it.path == "appapi/get_police_news" }.mapNotNull { it.fields["send_type"] } } }
        waitUntil("the reminders") { types().size == 2 }
        assertEquals("3", types().last { it != "1" })
    }

    /**
     * This builds the detail for a read announcement whose only attachments are `files`, with no
     * photo and no coordinates.
     */
    private fun detail(files: String) = Robolectric.buildActivity(MessageDetailActivity::class.java, Intent(app, MessageDetailActivity::class.java)
        .putExtra("message", MessageBean("3", "公告", "派出所", "见附件", "2026-12-01 08:00", "附件", "1", files, "", ""))).setup().get()

    @Test
    fun anEmptyFirstAttachmentLeavesTheRowsInOrder() {
        // `plan.pdf` already exists in the external downloads folder. The empty first entry is
        // skipped, so `plan.pdf` lands in row 1 and its button reads "open file" straight away.
        File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "plan.pdf").writeText("pdf")
        val detail = detail(",http://files.test/a/plan.pdf")
        assertEquals("plan.pdf", detail.findViewById<TextView>(R.id.extra_file1).text.toString())
        assertEquals("打开文件", detail.findViewById<Button>(R.id.download_file1).text.toString())
    }

    @Test
    fun attachmentsDownloadOverWifiToo() {
        detail("http://files.test/a/plan.pdf").findViewById<Button>(R.id.download_file1).performClick()
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        val types = shadowOf((0L..2L).mapNotNull { manager.getRequest(it) }.single()).allowedNetworkTypes
        // Only the Wi-Fi bit of the allowed network types is checked, so other types may be
        // allowed as well.
        assertEquals(DownloadManager.Request.NETWORK_WIFI, types and DownloadManager.Request.NETWORK_WIFI)
    }

    @Test
    fun aFailedDownloadStaysToDownloadAgain() {
        val download = detail("http://files.test/a/plan.pdf").findViewById<Button>(R.id.download_file1)
        download.performClick()
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        // A failed status in the completion broadcast leaves the button unchanged, and the next
        // click starts a new download.
        val request = shadowOf((0L..2L).mapNotNull { manager.getRequest(it) }.single()).apply { status = DownloadManager.STATUS_FAILED }
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.id))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNotEquals("打开文件", download.text.toString())
        download.performClick()
        assertEquals("开始下载！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aSinglePictureOpensFullSizeAndShowPicDecodesBase64() {
        // A single photo opens at full size on click. The coordinates "116.40,39.91" make the
        // navigation visible, and the empty files field hides the attachments.
        val bean = MessageBean("2", "指令", "派出所", "到岗", "2026-12-01 08:00", "巡逻指令", "1", "", "http://files.test/one.jpg", "116.40,39.91")
        val detail = Robolectric.buildActivity(MessageDetailActivity::class.java,
            Intent(app, MessageDetailActivity::class.java).putExtra("message", bean)).setup().get()
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.navigation).visibility)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.extra_file).visibility)
        detail.findViewById<ImageView>(R.id.extra_image1).performClick()
        assertEquals("http://files.test/one.jpg", shadowOf(detail).nextStartedActivity.getStringExtra("image"))

        // A 4 by 4 PNG is drawn with `ImageIO` and Base64-encoded into a data URI. With the
        // "base64" flag set, ShowPICActivity must decode it into a drawable.
        val bytes = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it) }
        val png = android.util.Base64.encodeToString(bytes.toByteArray(), android.util.Base64.DEFAULT)
        val pic = Robolectric.buildActivity(ShowPICActivity::class.java, Intent(app, ShowPICActivity::class.java)
            .putExtra("base64", true).putExtra("image", "data:image/png;base64,$png")).setup().get()
        assertEquals("图片", pic.findViewById<TextView>(R.id.title_text).text.toString())
        assertEquals(true, pic.findViewById<ImageView>(R.id.image_view).drawable != null)
    }
}
