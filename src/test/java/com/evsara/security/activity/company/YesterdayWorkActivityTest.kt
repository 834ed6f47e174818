/*
 * Drives the patrol-record search screen under Robolectric through three kinds of search: by
 * guard, by time range and by patrol point. The backend's answers are scripted before the screen
 * opens. open seeds the guard list, the two patrol points and an ordered list of get_patrol_info
 * cases, then reaches the screen from the main menu and returns it set up. Each test picks a
 * spinner entry or a date, presses search, and waits for the list or a toast. The checks read the
 * fields of the last posted request, so the request must be sent before its fields are asserted.
 */
package com.evsara.security.activity.company

import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.activity.ShowPICActivity
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class YesterdayWorkActivityTest : StandInTest() {

    /**
     * Builds one patrol row in which only the name and the point vary. The sign photo URL embeds
     * the name, so the photo test can tell whose image opened.
     */
    private fun record(name: String, point: String) = JSONObject().put("name", name).put("patrol_point_name", point)
        .put("sign_time", "2026-01-05 08:00").put("sign_img", "http://img/$name.jpg").put("is_out_people", 0)

    /** The search's answers: [cases] first, then the class's own. */
    private fun open(guards: JSONArray = JSONArray().put(JSONObject().put("name", "赵一")).put(JSONObject().put("name", "钱二")),
                     vararg cases: JSONObject): YesterdayWorkActivity {
        // The get_patrol_info cases run from most to least specific, and the tests rely on the
        // earliest match answering. A by-guard search for 钱二 on page 1 also fits the
        // empty-start_time case and the plain page-1 case, yet it gets the one-row answer.
        startBackend(dataSet().apply { getJSONObject("answers")
            .put("appapi/get_company_security", JSONObject().put("status", 1).put("company_security_list", guards))
            .put("appapi/authgroup_patrol_point", JSONObject().put("status", 1).put("authgroup_patrol_point",
                JSONArray().put(JSONObject().put("patrol_point_name", "大门")).put(JSONObject().put("patrol_point_name", "后门"))))
            .put("appapi/get_patrol_info", JSONArray(cases.toList())
                .put(JSONObject().put("when", JSONObject().put("name", "钱二").put("page", "1"))
                    .put("answer", JSONObject().put("status", 1).put("patrol_info_list", JSONArray().put(record("钱二", "大门")))))
                .put(JSONObject().put("when", JSONObject().put("patrol_point_name", "后门"))
                    .put("answer", JSONObject().put("status", 0).put("msg", "无权查看")))
                .put(JSONObject().put("when", JSONObject().put("start_time", "").put("page", "1"))
                    .put("answer", JSONObject().put("status", 1).put("patrol_info_list", JSONArray())))
                .put(JSONObject().put("when", JSONObject().put("page", "1"))
                    .put("answer", JSONObject().put("status", 1).put("patrol_info_list", JSONArray().put(record("赵一", "后门")))))) })
        // The screen is opened through the main menu rather than from a hand-built intent, so the
        // assertion also checks that the menu entry leads here.
        val intent = openFromMain("company", "巡更记录")
        assertEquals(YesterdayWorkActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(YesterdayWorkActivity::class.java, intent).setup().get()
    }

    /**
     * Opens the picker dialog for the given field and sets it to January of the given day, at the
     * given hour and minute 0. DatePicker months start at zero, so 0 is January.
     */
    private fun pick(screen: YesterdayWorkActivity, field: Int, day: Int, hour: Int) {
        screen.findViewById<TextView>(field).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<DatePicker>(R.id.date_picker).updateDate(2026, 0, day)
        dialog.findViewById<TimePicker>(R.id.time_picker).hour = hour
        dialog.findViewById<TimePicker>(R.id.time_picker).minute = 0
        dialog.findViewById<Button>(R.id.time_ok).performClick()
    }

    @Test
    fun searchesByGuardPagesAndOpensTheSignPhoto() {
        val screen = open()
        val content = screen.findViewById<Spinner>(R.id.content)
        waitUntil("the guards") { content.adapter.count == 2 }
        // The spinner holds the two seeded guards, in order, so position 1 is 钱二.
        content.setSelection(1)
        screen.findViewById<Button>(R.id.work_search).performClick()
        val list = screen.findViewById<ListView>(R.id.search_patrol_list)
        waitUntil("the records") { list.adapter.count == 1 }
        // A by-guard search still sends start_time, as an empty string rather than leaving it out.
        assertEquals("", backend.lastPost("appapi/get_patrol_info")!!.fields["start_time"])
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.patrol_search_refresh).visibility)
        assertEquals("钱二", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.person_name).text.toString())
        // the out-people flag reads as the server sent it
        assertEquals("否", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.is_out_people).text.toString())

        // Pulling up by 350 pixels asks for the next page. The page-2 request fits none of the
        // seeded cases, and the screen answers with its no-more toast.
        pullLayout(screen.findViewById<TwinklingRefreshLayout>(R.id.patrol_search_refresh), -350f)
        waitUntil("没有更多了") { ShadowToast.getTextOfLatestToast() == "没有更多了" }
        assertEquals("2", backend.lastPost("appapi/get_patrol_info")!!.fields["page"])

        // Tapping the row opens the photo viewer and passes the row's sign_img as the image extra.
        shadowOf(list).performItemClick(0)
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(ShowPICActivity::class.java.name, opened.component!!.className)
        assertEquals("http://img/钱二.jpg", opened.getStringExtra("image"))
    }

    @Test
    fun searchesByTimeAndByPointWithTheirChecks() {
        val screen = open()
        // In time mode with no times set, the search must be refused with a toast.
        screen.findViewById<RadioGroup>(R.id.radio_group).check(R.id.time_radio)
        screen.findViewById<Button>(R.id.work_search).performClick()
        waitUntil("请设置时间！") { ShadowToast.getTextOfLatestToast() == "请设置时间！" }
        // The end is set first (Jan 5, 18:00), so the later start (Jan 6, 08:00) trips the order
        // check. The following pick of Jan 5, 08:00 is accepted and shown as formatted text.
        pick(screen, R.id.end_time, 5, 18)
        pick(screen, R.id.start_time, 6, 8)
        waitUntil("开始时间不能大于结束时间！") { ShadowToast.getTextOfLatestToast() == "开始时间不能大于结束时间！" }
        pick(screen, R.id.start_time, 5, 8)
        assertEquals("2026-01-05 08:00", screen.findViewById<TextView>(R.id.start_time).text.toString())
        screen.findViewById<Button>(R.id.work_search).performClick()
        val list = screen.findViewById<ListView>(R.id.search_patrol_list)
        waitUntil("the records") { list.adapter.count == 1 }
        // Times are posted as epoch seconds in the device's time zone. For 08:00 to 18:00 on the
        // same day, end = start + 10 × 3600 = start + 36000.
        val start = Calendar.getInstance().apply { set(2026, 0, 5, 8, 0, 0) }.timeInMillis / 1000
        val post = backend.lastPost("appapi/get_patrol_info")!!.fields
        assertEquals(start.toString(), post["start_time"])
        assertEquals((start + 10 * 3600).toString(), post["end_time"])
        // A time search sends an empty name, so it fits only the plain page-1 case and gets the
        // single 赵一 row.
        assertEquals("", post["name"])

        // Switching to point mode refills the same spinner with the two seeded points.
        screen.findViewById<RadioGroup>(R.id.radio_group).check(R.id.patrol_radio)
        waitUntil("the points") { screen.findViewById<Spinner>(R.id.content).adapter.count == 2 }
        // Position 1 is 后门, whose case answers with status 0. The toast then shows the msg from
        // that answer.
        screen.findViewById<Spinner>(R.id.content).setSelection(1)
        screen.findViewById<Button>(R.id.work_search).performClick()
        waitUntil("无权查看") { ShadowToast.getTextOfLatestToast() == "无权查看" }
        screen.findViewById<Spinner>(R.id.content).setSelection(0)
        screen.findViewById<Button>(R.id.work_search).performClick()
        // 大门 fits the empty-start_time page-1 case. Its empty list produces the no-records toast,
        // while the earlier row stays in the list.
        waitUntil("暂无巡更记录") { ShadowToast.getTextOfLatestToast() == "暂无巡更记录" }
        assertEquals("大门", backend.lastPost("appapi/get_patrol_info")!!.fields["patrol_point_name"])
        assertEquals(1, list.adapter.count)
    }

    @Test
    fun aSearchByGuardWithNoGuardsSendsNoName() {
        // With no guards, the screen shows a toast on load. A search still goes out, with an empty
        // name.
        val screen = open(JSONArray())
        waitUntil("旗下暂无保安！") { ShadowToast.getTextOfLatestToast() == "旗下暂无保安！" }
        screen.findViewById<Button>(R.id.work_search).performClick()
        waitUntil("暂无巡更记录") { ShadowToast.getTextOfLatestToast() == "暂无巡更记录" }
        assertEquals("", backend.lastPost("appapi/get_patrol_info")!!.fields["name"])
    }

    @Test
    fun aSearchReplyReachesTheListOnTheMainThread() {
        // The extra case puts a two-row answer for 赵一 ahead of the class's own cases. Selecting 赵一
        // therefore gives two rows instead of the page-1 case's one.
        val screen = open(cases = arrayOf(case(JSONObject().put("name", "赵一"), JSONObject().put("status", 1)
            .put("patrol_info_list", JSONArray().put(record("赵一", "大门")).put(record("赵一", "后门"))))))
        val content = screen.findViewById<Spinner>(R.id.content)
        waitUntil("the guards") { content.adapter.count == 2 }
        content.setSelection(1)
        screen.findViewById<Button>(R.id.work_search).performClick()
        val list = screen.findViewById<ListView>(R.id.search_patrol_list)
        waitUntil("the records") { list.adapter.count == 1 }
        content.setSelection(0)
        // The reply is ready before the main looper runs. After a layout pass the list still shows
        // the old single row, so the new rows reach the adapter only once the main thread handles
        // them.
        answeredBeforeLooper("appapi/get_patrol_info") { screen.findViewById<Button>(R.id.work_search).performClick() }
        layOut(list)
        assertEquals(1, list.adapter.count)
        waitUntil("the guard's records") { list.adapter.count == 2 }
    }
}
