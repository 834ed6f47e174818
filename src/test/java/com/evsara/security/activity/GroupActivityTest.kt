/*
 * Drives the team list and the create-team form against scripted replies for the team list, the
 * user info and team creation. The first test lists one member, opens the form from the add
 * button, waits for the leader's name to load and then posts a new team. The second runs with no
 * team list scripted and the police role. It checks the empty-list toast, the form's checks in
 * order and a server refusal.
 */
package com.evsara.security.activity

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GroupActivityTest : StandInTest() {

    /**
     * user_detail is a JSON string nested inside the reply, not an object, and it supplies the
     * leader name 张保安.
     */
    private val userInfo = JSONObject().put("status", 1)
        .put("user_detail", JSONObject().put("name", "张保安").toString())

    @Test
    fun listsTheTeamAndCreatesOne() {
        startBackend(dataSet().apply { getJSONObject("answers")
            .put("appapi/get_temporary_team", JSONObject().put("status", 1).put("team_list", JSONArray()
                .put(JSONObject().put("team_username", "张保安").put("telephone", "13800000001").put("company_name", "安保公司").put("is_examine", "1"))))
            .put("appapi/get_security_info", userInfo)
            .put("appapi/create_temporary_team", JSONObject().put("status", 1).put("msg", "创建成功")) })
        val intent = openFromMain("guard", "班组")
        assertEquals(GroupActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(GroupActivity::class.java, intent).setup().get()
        val list = screen.findViewById<ListView>(R.id.member_list)
        waitUntil("the members") { list.adapter.count == 1 }
        // The row is built through the adapter. For a member with is_examine "1" the check button
        // is hidden.
        val row = list.adapter.getView(0, null, list)
        assertEquals("安保公司", row.findViewById<TextView>(R.id.employee_company).text.toString())
        assertEquals(View.GONE, row.findViewById<Button>(R.id.btn_check).visibility)

        screen.findViewById<TextView>(R.id.add).performClick()
        // The form is built from the intent the add button started.
        val create = Robolectric.buildActivity(CreateGroupActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        // The submit button shows only after the user info loads, and the leader is then filled
        // from it.
        waitUntil("the form") { create.findViewById<Button>(R.id.group_submit).visibility == View.VISIBLE }
        assertEquals("张保安", create.findViewById<TextView>(R.id.group_leader).text.toString())
        create.findViewById<EditText>(R.id.mission_content).setText("夜间巡逻")
        create.findViewById<EditText>(R.id.group_name).setText("临时一组")
        create.findViewById<Button>(R.id.group_submit).performClick()
        waitUntil("the answer") { create.isFinishing }
        val post = backend.lastPost("appapi/create_temporary_team")!!.fields
        assertEquals("临时一组", post["team_name"])
        assertEquals("夜间巡逻", post["team_task_content"])
        assertEquals("张保安", post["team_headman_name"])
        // The posted date is the start time the form shows.
        assertEquals(create.findViewById<TextView>(R.id.start_time).text.toString(), post["team_date_time"])
        assertEquals("创建成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyTeamsEmptyFieldsAndRefusals() {
        startBackend(dataSet().apply { getJSONObject("answers")
            .put("appapi/get_security_info", userInfo)
            .put("appapi/create_temporary_team", JSONObject().put("status", 0).put("msg", "班组已存在")) })
        val screen = Robolectric.buildActivity(GroupActivity::class.java, openFromMain("police", "班组")).setup().get()
        // With no team list scripted, the screen toasts the empty-team message and the adapter
        // stays at 0 rows.
        waitUntil("暂无班组成员！") { ShadowToast.getTextOfLatestToast() == "暂无班组成员！" }
        assertEquals(0, screen.findViewById<ListView>(R.id.member_list).adapter.count)

        screen.findViewById<TextView>(R.id.add).performClick()
        val create = Robolectric.buildActivity(CreateGroupActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        waitUntil("the form") { create.findViewById<Button>(R.id.group_submit).visibility == View.VISIBLE }
        // Task content is checked before the team name.
        create.findViewById<Button>(R.id.group_submit).performClick()
        assertEquals("请填写任务内容！", ShadowToast.getTextOfLatestToast())
        create.findViewById<EditText>(R.id.mission_content).setText("夜间巡逻")
        create.findViewById<Button>(R.id.group_submit).performClick()
        assertEquals("请填写班组名称！", ShadowToast.getTextOfLatestToast())
        create.findViewById<EditText>(R.id.group_name).setText("临时一组")
        create.findViewById<Button>(R.id.group_submit).performClick()
        // The refusal's msg is shown and the form stays open.
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "班组已存在" }
        assertFalse(create.isFinishing)
    }
}
