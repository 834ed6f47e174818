/*
 * Tests the patrol screens reached from the company's 巡更点 entry. PatrolGroupActivity holds two tab
 * fragments, each with its own list and refresh layout, and each asks xg_get_group for its own
 * work_group_type and page. A group row opens PatrolPointActivity with a PatrolGroupBean, and that
 * screen lists, adds, edits and deletes points through dialogs and shows a point's code. Answers
 * are chosen per request field, so the tests can give different pages different results and then
 * check the page and type each request sent.
 */
package com.evsara.security.activity.company

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.bean.PatrolGroupBean
import com.google.android.material.tabs.TabLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PatrolGroupActivityTest : StandInTest() {

    private fun group(id: String, name: String, fixed: String) =
        JSONObject().put("work_group_id", id).put("work_group_name", name).put("is_fixed", fixed)

    private fun point(id: String, name: String) = JSONObject().put("patrol_point_id", id).put("patrol_point_name", name)

    @Test
    fun showsFixedAndTemporaryGroupsAndPagesThem() {
        // Answers are matched on the request's fields: type 1 page 1 gives group 5, type 2 page 1
        // gives group 6, and any other request gets an empty list.
        startBackend(dataSet().apply { getJSONObject("answers").put("appapi/xg_get_group", JSONArray()
            .put(JSONObject().put("when", JSONObject().put("work_group_type", "1").put("page", "1"))
                .put("answer", JSONObject().put("status", 1).put("work_group_list", JSONArray().put(group("5", "东门", "1")))))
            .put(JSONObject().put("when", JSONObject().put("work_group_type", "2").put("page", "1"))
                .put("answer", JSONObject().put("status", 1).put("work_group_list", JSONArray().put(group("6", "临时组", "0")))))
            .put(JSONObject().put("answer", JSONObject().put("status", 1).put("work_group_list", JSONArray())))) })
        val intent = openFromMain("company", "巡更点")
        assertEquals(PatrolGroupActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(PatrolGroupActivity::class.java, intent).setup().get()
        // Waits until both tab fragments exist and the first request has gone out, so their views
        // can be looked up.
        waitUntil("the fixed groups") { screen.supportFragmentManager.fragments.size == 2 && backend.lastPost("appapi/xg_get_group") != null }
        val views = screen.supportFragmentManager.fragments.map { it.requireView() }
        val lists = views.map { it.findViewById<ListView>(R.id.patrol_group_list) }
        waitUntil("the fixed groups") { lists[0].adapter.count == 1 }
        // Only type 1 has been requested so far. The temporary tab asks for type 2 only once it is
        // selected.
        assertEquals(listOf("1"), backend.posts.filter { it.path == "appapi/xg_get_group" }.map { it.fields["work_group_type"] })
        screen.findViewById<TabLayout>(R.id.patrol_group_tab).getTabAt(1)!!.select()
        waitUntil("the temporary groups") { lists[1].adapter.count == 1 }
        assertEquals("2", backend.lastPost("appapi/xg_get_group")!!.fields["work_group_type"])

        // A pull-up on the fixed tab asks for page 2. That falls through to the empty answer, so
        // the test expects 没有更多了 and the list keeps its one group.
        pullLayout(views[0].findViewById(R.id.patrol_group_refresh), -350f)
        waitUntil("没有更多了") { ShadowToast.getTextOfLatestToast() == "没有更多了" }
        assertEquals("2", backend.lastPost("appapi/xg_get_group")!!.fields["page"])
        assertEquals(1, lists[0].adapter.count)

        // Tapping the temporary group opens PatrolPointActivity with that group's bean.
        shadowOf(lists[1]).performItemClick(0)
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(PatrolPointActivity::class.java.name, opened.component!!.className)
        assertEquals("临时组", (opened.getSerializableExtra("bean") as PatrolGroupBean).work_group_name)
    }

    /**
     * Page 1 answers group 5 and any other page answers group 7, so loading more gives two rows.
     */
    private fun twoPages() = dataSet().apply { getJSONObject("answers").put("appapi/xg_get_group", JSONArray()
        .put(case(JSONObject().put("page", "1"), JSONObject().put("status", 1).put("work_group_list", JSONArray().put(group("5", "东门", "1")))))
        .put(case(JSONObject(), JSONObject().put("status", 1).put("work_group_list", JSONArray().put(group("7", "西门", "1")))))) }

    @Test
    fun aLoadedPageReachesTheListOnTheMainThread() {
        startBackend(twoPages())
        val screen = Robolectric.buildActivity(PatrolGroupActivity::class.java, openFromMain("company", "巡更点")).setup().get()
        waitUntil("the tabs") { screen.supportFragmentManager.fragments.size == 2 }
        val view = screen.supportFragmentManager.fragments[0].requireView()
        val list = view.findViewById<ListView>(R.id.patrol_group_list)
        waitUntil("the fixed groups") { list.adapter.count == 1 }
        // The next page's answer is given before the main looper runs. The test lays the list out
        // and then waits for the second row.
        answeredBeforeLooper("appapi/xg_get_group") { pullLayout(view.findViewById(R.id.patrol_group_refresh), -350f) }
        layOut(list)
        waitUntil("the next page") { list.adapter.count == 2 }
    }

    @Test
    fun aRecreatedScreenKeepsItsGroupsAndRefreshes() {
        startBackend(twoPages())
        val controller = Robolectric.buildActivity(PatrolGroupActivity::class.java, openFromMain("company", "巡更点")).setup()
        waitUntil("the fixed groups") { backend.lastPost("appapi/xg_get_group") != null }
        // After recreation, the new fragment's list must fill again with one group.
        val view = controller.recreate().get().supportFragmentManager.fragments[0].requireView()
        waitUntil("the recreated screen's groups") { view.findViewById<ListView>(R.id.patrol_group_list).adapter.count == 1 }
        val asked = backend.posts.count { it.path == "appapi/xg_get_group" }
        // A pull-down (+350) must send exactly one more type 1 request. The list stays at one row
        // rather than two, so a refresh replaces the rows instead of appending.
        pullLayout(view.findViewById(R.id.patrol_group_refresh), 350f)
        waitUntil("the refresh") { backend.posts.count { it.path == "appapi/xg_get_group" } == asked + 1 }
        waitUntil("the refreshed groups") { view.findViewById<ListView>(R.id.patrol_group_list).adapter.count == 1 }
        assertEquals("1", backend.lastPost("appapi/xg_get_group")!!.fields["work_group_type"])
    }

    @Test
    fun listsAddsEditsDeletesAPointAndShowsItsCode() {
        // Listing and adding succeed, and editing is refused. No answer is set here for deleting.
        startBackend(dataSet().apply { getJSONObject("answers")
            .put("appapi/patrol_point_list", JSONObject().put("status", 1).put("patrol_point_list", JSONArray().put(point("31", "大门"))))
            .put("appapi/add_patrol_point", JSONObject().put("status", 1).put("msg", "添加成功"))
            .put("appapi/edit_patrol_point", JSONObject().put("status", 0).put("msg", "名称重复")) })
        openFromMain("company", "巡更点")
        val screen = Robolectric.buildActivity(PatrolPointActivity::class.java, android.content.Intent()
            .putExtra("bean", PatrolGroupBean("5", "东门", "1"))).setup().get()
        // The title is the group name followed by 巡更点, and the point list is asked for with the
        // group's id 5.
        assertEquals("东门巡更点", screen.findViewById<TextView>(R.id.title_text).text.toString())
        val list = screen.findViewById<ListView>(R.id.patrol_point_list)
        waitUntil("the points") { list.adapter.count == 1 }
        assertEquals("5", backend.lastPost("appapi/patrol_point_list")!!.fields["work_group_id"])

        // Confirming an empty name is stopped on the device with a toast, and the same dialog is
        // then reused with a name filled in.
        screen.findViewById<TextView>(R.id.add).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<Button>(R.id.patrol_point_ok).performClick()
        waitUntil("请输入巡更点名称！") { ShadowToast.getTextOfLatestToast() == "请输入巡更点名称！" }
        dialog.findViewById<EditText>(R.id.patrol_point_name).setText("后门")
        dialog.findViewById<Button>(R.id.patrol_point_ok).performClick()
        // A successful add toasts the server message, closes the dialog, and reloads the list, so
        // it has been requested twice.
        waitUntil("添加成功") { ShadowToast.getTextOfLatestToast() == "添加成功" && !dialog.isShowing }
        assertEquals("后门", backend.lastPost("appapi/add_patrol_point")!!.fields["patrol_point_name"])
        // is_fixed comes from the bean's third value, "1".
        assertEquals("1", backend.lastPost("appapi/add_patrol_point")!!.fields["is_fixed"])
        waitUntil("the reload") { backend.posts.count { it.path == "appapi/patrol_point_list" } == 2 }

        // Editing reopens the same dialog filled with the row's name. A refused edit toasts the
        // server message and leaves the dialog showing.
        list.adapter.getView(0, null, list).findViewById<Button>(R.id.point_edit).performClick()
        assertEquals("大门", dialog.findViewById<EditText>(R.id.patrol_point_name).text.toString())
        dialog.findViewById<EditText>(R.id.patrol_point_name).setText("正门")
        dialog.findViewById<Button>(R.id.patrol_point_ok).performClick()
        waitUntil("名称重复") { ShadowToast.getTextOfLatestToast() == "名称重复" }
        assertEquals("31", backend.lastPost("appapi/edit_patrol_point")!!.fields["patrol_point_id"])
        assertEquals(true, dialog.isShowing)

        // With no delete answer configured, the test still expects the 操作成功 toast and the point's
        // id in the request.
        list.adapter.getView(0, null, list).findViewById<Button>(R.id.point_delete).performClick()
        waitUntil("the deletion") { ShadowToast.getTextOfLatestToast() == "操作成功" }
        assertEquals("31", backend.lastPost("appapi/delete_patrol_point")!!.fields["patrol_point_id"])

        // Tapping a point's name opens a dialog with the name and a code image already set.
        list.adapter.getView(0, null, list).findViewById<TextView>(R.id.point_name).performClick()
        val code = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("大门", code.findViewById<TextView>(R.id.tv_point_name).text.toString())
        assertNotNull(code.findViewById<ImageView>(R.id.iv_point_code).drawable)
    }

    /** The east gate's points: page 2 answers [second], any other page the gate. */
    private fun openPoints(second: JSONObject): PatrolPointActivity {
        // Page 2 answers second, and every other request answers the single gate point.
        startBackend(dataSet().apply { getJSONObject("answers").put("appapi/patrol_point_list", JSONArray()
            .put(case(JSONObject().put("page", "2"), second))
            .put(case(JSONObject(), JSONObject().put("status", 1).put("patrol_point_list", JSONArray().put(point("31", "大门")))))) })
        openFromMain("company", "巡更点")
        return Robolectric.buildActivity(PatrolPointActivity::class.java, Intent().putExtra("bean", PatrolGroupBean("5", "东门", "1"))).setup().get()
    }

    @Test
    fun aPointPageReachesTheListOnTheMainThread() {
        val screen = openPoints(JSONObject().put("status", 1).put("patrol_point_list", JSONArray().put(point("32", "侧门")).put(point("33", "后门"))))
        val list = screen.findViewById<ListView>(R.id.patrol_point_list)
        waitUntil("the points") { list.adapter.count == 1 }
        // Same check as the records list: the two new points are held until the main looper runs,
        // so the count goes 1, still 1 after layOut, then 3.
        answeredBeforeLooper("appapi/patrol_point_list") { pullLayout(screen.findViewById<View>(R.id.patrol_point_refresh), -350f) }
        layOut(list)
        assertEquals(1, list.adapter.count)
        waitUntil("the next page") { list.adapter.count == 3 }
    }

    @Test
    fun aFailedLoadMoreLeavesTheNextRefreshOnPageOne() {
        val screen = openPoints(JSONObject().put("status", 0).put("msg", "无权查看"))
        val list = screen.findViewById<ListView>(R.id.patrol_point_list)
        waitUntil("the points") { list.adapter.count == 1 }
        val layout = screen.findViewById<View>(R.id.patrol_point_refresh)
        // A refused page 2 is followed by a pull-down. The third request must ask for page 1,
        // because a refresh starts over whatever the failed load left behind.
        pullLayout(layout, -350f)
        waitUntil("无权查看") { ShadowToast.getTextOfLatestToast() == "无权查看" }
        pullLayout(layout, 350f)
        waitUntil("the refresh") { backend.posts.count { it.path == "appapi/patrol_point_list" } == 3 }
        assertEquals("1", backend.lastPost("appapi/patrol_point_list")!!.fields["page"])
    }
}
