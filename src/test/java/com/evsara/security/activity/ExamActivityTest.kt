/*
 * Drives the training-exam list and the paper screen against scripted replies for
 * get_trainexam_list and get_trainexam_result. Open builds three exams timed around now: one still
 * open, one already ended and one already submitted. It then launches ExamActivity from the guard
 * menu. OpenPaper taps the open exam, builds ExamDetailActivity from the started intent and gets
 * past its opening notice. AnswerAll then answers one question of each of the four types and
 * confirms. The tests check the posted answers, the score dialog, a refused page 2, the draft
 * saved to prefs on pause, and a refused submission.
 */
package com.evsara.security.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.bean.ExamBean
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ExamActivityTest : StandInTest() {

    /**
     * The times sit one hour either side of the current time. An exam ending at "later" is still
     * open when listed, and one ending at "earlier" is over.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    private val later = sdf.format(Date(System.currentTimeMillis() + 3600_000))
    private val earlier = sdf.format(Date(System.currentTimeMillis() - 3600_000))

    /**
     * The answers use letters for choice questions. "B" is the second option, 119. "AC" is the
     * first and third options. Fill-in answers join their blanks with commas.
     */
    private fun question(id: String, type: String, text: String, options: List<String>, answer: String) = JSONObject()
        .put("id", id).put("question", text).put("question_bank_id", "b1").put("question_type", type)
        .put("question_option", JSONArray(options)).put("answer", answer).put("score", "25").put("question_bank_name", "消防题库")

    /**
     * Every exam started an hour ago. A test_crete_time of "0" counts as not submitted, while a
     * date string marks p3 as already submitted, as the toast test shows.
     */
    private fun exam(id: String, name: String, end: String, submitted: String) = JSONObject().put("id", id).put("paper_name", name)
        .put("start_time", earlier).put("end_time", end).put("str_subject_id", "s1").put("allow", 1).put("test_score", "0")
        .put("test_crete_time", submitted).put("examine_list", JSONArray()
            .put(question("q1", "1", "电梯可以用于火灾逃生", listOf(), "错"))
            .put(question("q2", "2", "火警电话是", listOf("110", "119", "120"), "B"))
            .put(question("q3", "3", "灭火器种类", listOf("干粉", "纸箱", "二氧化碳"), "AC"))
            .put(question("q4", "4", "灭火器放在【】处，每【】月检查", listOf(), "显眼,1")))

    /**
     * Page 1 lists p1, p2 and p3 in that order. Page 2 answers with status 0 and a message.
     */
    private fun open(result: JSONObject): ExamActivity {
        startBackend(dataSet().apply {
            getJSONObject("answers")
                .put("appapi/get_trainexam_list", JSONArray()
                    .put(JSONObject().put("when", JSONObject().put("page", "1")).put("answer", JSONObject().put("status", 1).put("list", JSONArray()
                        .put(exam("p1", "消防考试", later, "0")).put(exam("p2", "旧考试", earlier, "0")).put(exam("p3", "已交考试", later, "2026-12-01")))))
                    .put(JSONObject().put("when", JSONObject().put("page", "2")).put("answer", JSONObject().put("status", 0).put("msg", "没有权限"))))
                .put("appapi/get_trainexam_result", result)
        })
        val intent = openFromMain("guard", "培训考试", "3,19,99")
        // Confirms that the menu entry given these arguments leads to ExamActivity.
        assertEquals(ExamActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(ExamActivity::class.java, intent).setup().get()
    }

    private fun openPaper(exams: ExamActivity): ActivityController<ExamDetailActivity> {
        val list = exams.findViewById<ListView>(R.id.lv_exam)
        waitUntil("the exams") { list.adapter.count == 3 }
        shadowOf(list).performItemClick(0)
        val intent = shadowOf(exams).nextStartedActivity
        assertEquals("消防考试", (intent.getSerializableExtra("bean") as ExamBean).paper_name)
        val paper = Robolectric.buildActivity(ExamDetailActivity::class.java, intent).setup()
        // The paper opens with a notice that only a submitted paper gets a score. Its negative
        // button is pressed to get past it before any answers are given.
        assertEquals("必须交卷，才会有得分", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        return paper
    }

    /**
     * Traced through the clicks: the true/false row 1 gives 错, the single-choice row 1 gives B,
     * and the multiple-choice rows 2 then 0 give AC. The multiple-choice value is posted in option
     * order even though C was clicked first.
     */
    private fun answerAll(paper: ExamDetailActivity) {
        val submit = paper.findViewById<Button>(R.id.submit)
        shadowOf(paper.findViewById<ListView>(R.id.answer_list_1_2)).performItemClick(1)
        submit.performClick()
        assertEquals("2.单选题", paper.findViewById<TextView>(R.id.tv_subject_type).text.toString())
        shadowOf(paper.findViewById<ListView>(R.id.answer_list_1_2)).performItemClick(1)
        submit.performClick()
        shadowOf(paper.findViewById<ListView>(R.id.answer_list_3)).performItemClick(2)
        shadowOf(paper.findViewById<ListView>(R.id.answer_list_3)).performItemClick(0)
        submit.performClick()
        // The empty 【】 brackets are shown numbered 1 and 2. On the last question the button reads
        // 提交 instead of moving on.
        assertEquals("灭火器放在【1】处，每【2】月检查", paper.findViewById<TextView>(R.id.tv_problem).text.toString())
        assertEquals("提交", submit.text.toString())
        val blanks = paper.findViewById<ListView>(R.id.answer_list)
        // The two blanks are typed into the adapter's row views, and they are posted joined as
        // "显眼,1".
        blanks.adapter.getView(0, null, blanks).findViewById<EditText>(R.id.et_answer).setText("显眼")
        blanks.adapter.getView(1, null, blanks).findViewById<EditText>(R.id.et_answer).setText("1")
        submit.performClick()
        // In this confirmation dialog the negative button is the one that sends the paper, because
        // the result is awaited right after it.
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("确认提交考试？", shadowOf(confirm).title.toString())
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
    }

    @Test
    fun answersThePaperAndShowsTheResult() {
        // One result entry per question, so the result grid shows 4 cells.
        val result = JSONObject().put("status", 1).put("score", "100").put("result", JSONArray((1..4).map {
            JSONObject().put("id", "q$it").put("value", "v").put("answer", "a").put("score", "25").put("detail", "")
        }))
        val exams = open(result)
        // The first list request asks for page 1.
        assertEquals("1", backend.lastPost("appapi/get_trainexam_list")!!.fields["page"])
        val paper = openPaper(exams).get()
        answerAll(paper)
        waitUntil("the result") { ShadowAlertDialog.getLatestAlertDialog()?.findViewById<TextView>(R.id.tv_score) != null }
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("总分：100", dialog.findViewById<TextView>(R.id.tv_score).text.toString())
        assertEquals(4, dialog.findViewById<GridView>(R.id.gv_result).adapter.count)
        val post = backend.lastPost("appapi/get_trainexam_result")!!.fields
        assertEquals("p1", post["paper_id"])
        val answers = JSONArray(post["answer"])
        assertEquals(listOf("错", "B", "AC", "显眼,1"), (0 until 4).map { answers.getJSONObject(it).getString("value") })
        // A successful submit leaves no stored draft under "paperp1", the key made of "paper" and
        // the exam id.
        assertEquals("", prefs.getString("paperp1", ""))
        // The dialog's button closes the paper screen.
        dialog.findViewById<Button>(R.id.btn_submit).performClick()
        assertTrue(paper.isFinishing)
    }

    @Test
    fun closedExamsPagingDraftsAndARefusedPaper() {
        val exams = open(JSONObject().put("status", 0).put("msg", "考试已关闭"))
        val list = exams.findViewById<ListView>(R.id.lv_exam)
        waitUntil("the exams") { list.adapter.count == 3 }
        // Row 1 is p2, whose end time has passed. Row 2 is p3, which is already submitted. Each
        // only shows a toast.
        shadowOf(list).performItemClick(1)
        waitUntil("考试已结束") { ShadowToast.getTextOfLatestToast() == "考试已结束" }
        shadowOf(list).performItemClick(2)
        waitUntil("已提交该考试") { ShadowToast.getTextOfLatestToast() == "已提交该考试" }
        // A 400 px pull asks for page 2. The refusal's msg is toasted and the three rows stay as
        // they were.
        pullLayout(exams.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout), -400f)
        waitUntil("没有权限") { ShadowToast.getTextOfLatestToast() == "没有权限" }
        assertEquals("2", backend.lastPost("appapi/get_trainexam_list")!!.fields["page"])
        assertEquals(3, list.adapter.count)

        val controller = openPaper(exams)
        val paper = controller.get()
        // Row 0 answers q1 with 对. Pausing writes the draft as JSON keyed by question id.
        shadowOf(paper.findViewById<ListView>(R.id.answer_list_1_2)).performItemClick(0)
        paper.findViewById<Button>(R.id.submit).performClick()
        controller.pause()
        assertEquals("对", JSONObject(prefs.getString("paperp1", "")!!).getString("q1"))
        controller.resume()
        // After resuming, cell 0 of the question grid jumps back to question 1.
        shadowOf(paper.findViewById<GridView>(R.id.lv_subject)).performItemClick(0)
        assertEquals("1.判断题", paper.findViewById<TextView>(R.id.tv_subject_type).text.toString())

        // The refused submit leaves the draft as the pause wrote it: q1 still holds 对, although
        // answerAll chose 错.
        answerAll(paper)
        waitUntil("考试已关闭") { ShadowToast.getTextOfLatestToast() == "考试已关闭" }
        assertEquals("对", JSONObject(prefs.getString("paperp1", "")!!).getString("q1"))
    }
}
