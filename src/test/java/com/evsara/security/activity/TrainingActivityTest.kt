/*
 * Drives TrainingActivity, a fill-in-the-blanks study screen. Each topic hides its answers in 【】
 * brackets, and the screen shows the blanks numbered and checks the typed answers row by row.
 * After the last question is answered correctly, the screen posts save_train_info with a start
 * time and an end time. open() scripts the subject list, question replies chosen by subject_id and
 * the save reply, then waits until the subject spinner holds both subjects. The tests cover the
 * answer flow, blank numbering, network failures on save and on load, a subject with no questions,
 * and an account with company id "0".
 */
package com.evsara.security.activity

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.StandInTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TrainingActivityTest : StandInTest() {

    /**
     * The default topics give two questions, one with a single blank and one with two. The
     * question reply is a list of when/answer cases: subject_id "s1" gets the topics, and the
     * empty condition answers every other request with an empty question_list and the msg "无题目".
     */
    private fun open(vararg topics: String = arrayOf("发现火情先【报警】", "灭火器要【定期】检查【压力】")): TrainingActivity {
        startBackend(dataSet().apply {
            getJSONObject("answers")
                .put("appapi/get_train_subject", JSONObject().put("status", 1).put("subject_list", JSONArray()
                    .put(JSONObject().put("id", "s1").put("subject", "消防")).put(JSONObject().put("id", "s2").put("subject", "安保"))))
                .put("appapi/get_train_question", JSONArray()
                    .put(JSONObject().put("when", JSONObject().put("subject_id", "s1")).put("answer", JSONObject().put("status", 1).put("msg", "获取成功")
                        .put("question_list", JSONArray(topics.map { JSONObject().put("topic", it) }))))
                    .put(JSONObject().put("when", JSONObject()).put("answer", JSONObject().put("status", 1).put("msg", "无题目").put("question_list", JSONArray()))))
                .put("appapi/save_train_info", JSONObject().put("status", 1).put("msg", "学习记录已保存"))
        })
        val intent = openFromMain("guard", "培训学习")
        // Checks that the guard's main-screen entry resolves to TrainingActivity before the test
        // builds it from that intent.
        assertEquals(TrainingActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(TrainingActivity::class.java, intent).setup().get()
        waitUntil("the subjects") { screen.findViewById<Spinner>(R.id.sp_training_type).adapter.count == 2 }
        // Runs main-looper tasks that are due within the next 100 ms, so work queued just after
        // the subjects arrive has run before a test begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return screen
    }

    /**
     * Fills in a row view that the adapter makes fresh, with convertView null, and that is never
     * attached to the list. The checks that follow only pass if text typed there reaches the
     * screen's answers.
     */
    private fun answer(screen: TrainingActivity, row: Int, text: String) {
        val list = screen.findViewById<ListView>(R.id.answer_list)
        list.adapter.getView(row, null, list).findViewById<EditText>(R.id.et_answer).setText(text)
    }

    @Test
    fun answersEachQuestionAndSavesTheStudy() {
        val screen = open()
        val problem = screen.findViewById<TextView>(R.id.tv_problem)
        // The bracketed answer "报警" is shown as blank number 1.
        waitUntil("the first question") { problem.text.toString() == "发现火情先【1】" && noAskLeft() }
        // Selecting the first subject by default sends its id "s1", together with company_id "10".
        assertEquals("s1", backend.lastPost("appapi/get_train_question")!!.fields["subject_id"])
        assertEquals("10", backend.lastPost("appapi/get_train_question")!!.fields["company_id"])
        val submit = screen.findViewById<Button>(R.id.submit)

        answer(screen, 0, "打电话")
        submit.performClick()
        // A wrong answer names the blank by its number in a toast and keeps the same question.
        waitUntil("第1个答案错误") { ShadowToast.getTextOfLatestToast() == "第1个答案错误" }
        assertEquals("发现火情先【1】", problem.text.toString())

        answer(screen, 0, "报警")
        submit.performClick()
        // A right answer moves on within the click itself, with no wait. The next question shows
        // blanks 1 and 2, one answer row for each.
        assertEquals("灭火器要【1】检查【2】", problem.text.toString())
        assertEquals("提交", submit.text.toString())
        assertEquals(2, screen.findViewById<ListView>(R.id.answer_list).adapter.count)
        answer(screen, 0, "定期")
        answer(screen, 1, "水压")
        submit.performClick()
        // When the second blank is wrong, the toast names blank 2 and nothing is saved yet.
        waitUntil("第2个答案错误") { ShadowToast.getTextOfLatestToast() == "第2个答案错误" }
        assertNull(backend.lastPost("appapi/save_train_info"))
        answer(screen, 1, "压力")
        submit.performClick()
        waitUntil("saved") { ShadowToast.getTextOfLatestToast() == "学习记录已保存" }
        val post = backend.lastPost("appapi/save_train_info")!!.fields
        assertEquals("s1", post["subject_id"])
        // start_time must use the zero-padded form yyyy-MM-dd HH:mm:ss. In that fixed-width form,
        // the string comparison below orders the times correctly.
        assertTrue(post["start_time"]!!.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        assertTrue(post["end_time"]!! >= post["start_time"]!!)
    }

    @Test
    fun blanksAreNumberedWhereTheyStandWhateverTheirAnswers() {
        // The answers are 2, 2 and 1, but the blanks are numbered 1, 2 and 3 by their position,
        // and a repeated answer still gets its own row.
        val screen = open("【2】号门和【2】号门，再到【1】号门")
        waitUntil("the question") { screen.findViewById<TextView>(R.id.tv_problem).text.toString() == "【1】号门和【2】号门，再到【3】号门" }
        assertEquals(3, screen.findViewById<ListView>(R.id.answer_list).adapter.count)
    }

    @Test
    fun aFailedLoadOrSaveClosesTheDialogAndSaysSo() {
        val screen = open("发现火情先【报警】")
        waitUntil("the question") { screen.findViewById<TextView>(R.id.tv_problem).text.toString() == "发现火情先【1】" }
        answer(screen, 0, "报警")
        cutNetwork()
        // The submit must fail because the network is cut, and it must close the dialog captured
        // just after the click.
        screen.findViewById<Button>(R.id.submit).performClick()
        val loading = ShadowDialog.getLatestDialog()
        waitUntil("the failed save") { ShadowToast.getTextOfLatestToast() == "网络出错，请稍后重试！" && !loading.isShowing }
        // Clearing the toast keeps the load-failure wait from passing on the save-failure toast.
        ShadowToast.reset()
        screen.findViewById<Spinner>(R.id.sp_training_type).setSelection(1)
        waitUntil("the failed load") { ShadowToast.getTextOfLatestToast() == "网络出错，请稍后重试！" && !loading.isShowing }
    }

    @Test
    fun aSubjectWithoutQuestionsAndAnAccountWithoutCompany() {
        val screen = open()
        // Waits for the startup question request so that changing the subject is a separate
        // request.
        waitUntil("the first question") { backend.lastPost("appapi/get_train_question") != null }
        val spinner = screen.findViewById<Spinner>(R.id.sp_training_type)
        spinner.setSelection(1)
        // showedToast checks every toast shown, not just the latest. That matters here because
        // "无题目" and "暂无培训学习内容" both appear.
        waitUntil("无题目") { ShadowToast.showedToast("无题目") }
        assertEquals("s2", backend.lastPost("appapi/get_train_question")!!.fields["subject_id"])
        assertTrue(ShadowToast.showedToast("暂无培训学习内容"))
        // With no questions loaded, submitting sends nothing.
        screen.findViewById<Button>(R.id.submit).performClick()
        assertNull(backend.lastPost("appapi/save_train_info"))

        // Counts the question requests so far, to prove that the screen opened next adds none.
        val asked = backend.posts.count { it.path == "appapi/get_train_question" }
        app.companyId = "0"
        // With companyId "0", the screen still asks for subjects with that id but must not ask for
        // questions.
        Robolectric.buildActivity(TrainingActivity::class.java).setup()
        waitUntil("该账号未分配企业") { ShadowToast.getTextOfLatestToast() == "该账号未分配企业" }
        assertEquals("0", backend.lastPost("appapi/get_train_subject")!!.fields["company_id"])
        assertEquals(asked, backend.posts.count { it.path == "appapi/get_train_question" })
    }
}
