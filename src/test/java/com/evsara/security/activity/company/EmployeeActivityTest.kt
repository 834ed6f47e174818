/*
 * Tests EmployeeActivity, reached from the company's 用工申报 entry, which lists the company's guards
 * from get_company_security. Each row offers info, assessment log, approve and delete. The tests
 * check which requests and extras each button sends and how the row changes after the answer.
 * Further tests cover failed or empty answers, the tv_operate header, refusals that keep the row,
 * deletions applied on the main thread, and that a guard's id card and phone number never reach
 * the log.
 */
package com.evsara.security.activity.company

import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.activity.AssessLogActivity
import com.evsara.security.activity.SecurityInfoActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EmployeeActivityTest : StandInTest() {

    /**
     * Builds a guard whose phone number is "1390000000" followed by the id, so id 7 gives
     * 13900000007, the number the log test searches for. Auth "0" marks a guard not yet approved.
     */
    private fun guard(id: String, name: String, auth: String) = JSONObject().put("security_id", id).put("name", name)
        .put("sex", "1").put("telephone", "1390000000$id").put("is_auth", auth).put("security_type_text", "保安员")
        .put("child_security_type_text", "").put("security_color", 1)

    /**
     * Sets the list answer plus any extra path answers, then checks that the main screen's 用工申报
     * entry really leads to EmployeeActivity before building it from that intent.
     */
    private fun open(answer: JSONObject, vararg answers: Pair<String, JSONObject>): EmployeeActivity {
        startBackend(dataSet().apply { getJSONObject("answers").put("appapi/get_company_security", answer)
            .apply { answers.forEach { put(it.first, it.second) } } })
        val intent = openFromMain("company", "用工申报")
        assertEquals(EmployeeActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(EmployeeActivity::class.java, intent).setup().get()
    }

    @Test
    fun listsTheGuardsApprovesDeletesAndOpensTheirInfoAndAssessments() {
        val screen = open(JSONObject().put("status", 1).put("company_security_list",
            JSONArray().put(guard("7", "赵一", "0")).put(guard("8", "钱二", "1"))))
        val list = screen.findViewById<ListView>(R.id.employee_list)
        waitUntil("the guards") { list.adapter.count == 2 }
        assertEquals("10", backend.lastPost("appapi/get_company_security")!!.fields["company_id"])
        // Row 0 is built straight from the adapter. The unapproved guard's name gets the (未审核)
        // suffix, and the operate header stays hidden for this login.
        val first = list.adapter.getView(0, null, list)
        assertEquals("赵一(未审核)", first.findViewById<TextView>(R.id.employee_name).text.toString())
        assertEquals(View.GONE, screen.findViewById<TextView>(R.id.tv_operate).visibility)

        first.findViewById<Button>(R.id.btn_info).performClick()
        assertEquals(SecurityInfoActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        first.findViewById<Button>(R.id.btn_log).performClick()
        assertEquals("7", shadowOf(screen).nextStartedActivity.also {
            assertEquals(AssessLogActivity::class.java.name, it.component!!.className) }.getStringExtra("id"))

        // Approving posts guard 7's id and toasts 操作成功. Once the answer arrives, the rebuilt row
        // shows the bare name, so the row's approval state changed.
        first.findViewById<Button>(R.id.btn_check).performClick()
        waitUntil("the approval") { backend.lastPost("appapi/change_security_auth") != null && ShadowToast.getTextOfLatestToast() == "操作成功" }
        assertEquals("7", backend.lastPost("appapi/change_security_auth")!!.fields["security_id"])
        assertEquals("赵一", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.employee_name).text.toString())

        // Guard 8 is already approved, so approving again only toasts 已审核！. Deleting it removes
        // the row once the server answers.
        list.adapter.getView(1, null, list).findViewById<Button>(R.id.btn_check).performClick()
        assertEquals("已审核！", ShadowToast.getTextOfLatestToast())
        list.adapter.getView(1, null, list).findViewById<Button>(R.id.btn_del).performClick()
        waitUntil("the deletion") { list.adapter.count == 1 }
        assertEquals("8", backend.lastPost("appapi/del_security")!!.fields["security_id"])
    }

    @Test
    fun aFailedOrEmptyAnswerIsToldAndTheOperateHeaderShowsForItsRules() {
        // A refusal toasts the fixed 获取失败！ text, not the server's own message.
        open(JSONObject().put("status", 0).put("msg", "无权限"))
        waitUntil("获取失败！") { ShadowToast.getTextOfLatestToast() == "获取失败！" }

        backend.stop()
        startBackend(dataSet().apply { getJSONObject("answers").put("appapi/get_company_security",
            JSONObject().put("status", 1).put("company_security_list", JSONArray())) })
        // The extra "4,21" argument opens the main screen with a different rule set, and under it
        // the operate header must be visible.
        val intent = openFromMain("company", "用工申报", "4,21")
        val screen = Robolectric.buildActivity(EmployeeActivity::class.java, intent).setup().get()
        waitUntil("旗下暂无保安！") { ShadowToast.getTextOfLatestToast() == "旗下暂无保安！" }
        assertEquals(View.VISIBLE, screen.findViewById<TextView>(R.id.tv_operate).visibility)
    }

    @Test
    fun aRefusedApprovalOrDeletionKeepsTheRow() {
        // The same refusal answers both approve and delete.
        val refused = JSONObject().put("status", 0).put("msg", "无权操作")
        val screen = open(JSONObject().put("status", 1).put("company_security_list", JSONArray().put(guard("7", "赵一", "0"))),
            "appapi/change_security_auth" to refused, "appapi/del_security" to refused)
        val list = screen.findViewById<ListView>(R.id.employee_list)
        waitUntil("the guards") { list.adapter.count == 1 }
        list.adapter.getView(0, null, list).findViewById<Button>(R.id.btn_check).performClick()
        waitUntil("无权操作") { ShadowToast.getTextOfLatestToast() == "无权操作" }
        list.adapter.getView(0, null, list).findViewById<Button>(R.id.btn_del).performClick()
        // A second toast is the sign that the delete answer was handled. After both refusals, the
        // row count and the (未审核) suffix must be unchanged.
        waitUntil("the refused deletion") { ShadowToast.shownToastCount() == 2 }
        assertEquals(1, list.adapter.count)
        assertEquals("赵一(未审核)", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.employee_name).text.toString())
    }

    @Test
    fun aDeletionChangesTheRowsOnTheMainThread() {
        val screen = open(JSONObject().put("status", 1).put("company_security_list",
            JSONArray().put(guard("7", "赵一", "1")).put(guard("8", "钱二", "1"))))
        val list = screen.findViewById<ListView>(R.id.employee_list)
        waitUntil("the guards") { list.adapter.count == 2 }
        // The delete answer is given before the main looper runs. After layOut the list must still
        // hold two rows and only drop to one afterwards, which is what the test name means by
        // changing rows on the main thread.
        answeredBeforeLooper("appapi/del_security") { list.adapter.getView(1, null, list).findViewById<Button>(R.id.btn_del).performClick() }
        layOut(list)
        assertEquals(2, list.adapter.count)
        waitUntil("the deletion") { list.adapter.count == 1 }
    }

    @Test
    fun theGuardsIdCardAndPhoneNumbersStayOutOfTheLog() {
        val screen = open(JSONObject().put("status", 1).put("company_security_list",
            JSONArray().put(guard("7", "赵一", "1").put("id_card", "110101199001011234"))))
        val list = screen.findViewById<ListView>(R.id.employee_list)
        waitUntil("the guards") { list.adapter.count == 1 }
        // Neither the id card from the answer nor guard 7's phone number may appear in any log
        // message.
        assertTrue(ShadowLog.getLogs().none { it.msg.contains("110101199001011234") || it.msg.contains("13900000007") })
    }
}
