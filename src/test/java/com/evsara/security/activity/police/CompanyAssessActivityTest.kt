/*
 * Exercises the police rectification-check screen. A company is chosen by scanning its code or by
 * searching its name, and its rules for the selected examine title are loaded into a list. Each
 * rule, or a custom item, is scored in a dialog that can attach a photo or a video. open seeds the
 * titles, rules, uploads and search, and lets a test override any answer by path; scan feeds a
 * result back through the scanner activity. The tests check the posted scoring fields, the toasts
 * for bad codes, empty or unreadable rules and failed uploads, and that location listening ends
 * with the screen.
 */
package com.evsara.security.activity.police

import android.content.Intent
import android.location.LocationManager
import android.widget.EditText
import android.widget.GridView
import android.widget.Switch
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.activity.ScanActivity
import kotlinx.android.synthetic.main.activity_company_assess.*
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CompanyAssessActivityTest : StandInTest() {

    /**
     * Builds one rule under title 8. type becomes score_type and mark is the rule's per-item
     * score; both are kept as strings.
     */
    private fun rule(id: String, type: String, mark: String) = JSONObject().put("id", id).put("examine_content", "条例$id")
        .put("examine_mark", mark).put("score_type", type).put("examine_title_id", "8")

    private fun open(answers: JSONObject = JSONObject()): CompanyAssessActivity {
        startBackend(dataSet().apply {
            val all = getJSONObject("answers")
                .put("appapi/get_examine_title", JSONObject().put("status", 1)
                    .put("examine_title_list", JSONArray().put(JSONObject().put("id", "8").put("examine_title", "消防"))))
                .put("appapi/company_remark_rules", JSONObject().put("status", 1).put("last_examine_name", "李民警")
                    .put("company_detail", JSONObject().put("company_name", "丁公司").put("company_color", "1"))
                    .put("company_examine", JSONArray().put(rule("1", "1", "-2")).put(rule("2", "2", "-2"))))
                .put("applogin/upload_examine", JSONObject().put("status", 1))
                .put("appapi/search_remark_company", JSONObject().put("status", 1).put("msg", "")
                    .put("company_list", JSONArray().put(JSONObject().put("company_id", "42").put("company_name", "戊公司"))))
            // An override replaces the whole default answer for the same path, because put on an
            // existing key replaces its value.
            answers.keys().forEach { all.put(it, answers.get(it)) }
        })
        return Robolectric.buildActivity(CompanyAssessActivity::class.java, openFromMain("police", "企业整改检查")).setup().get()
    }

    /**
     * The scan button must start ScanActivity for a result. The reply comes back with result code
     * 2 and the scanned text in SCAN_DATA.
     */
    private fun scan(activity: CompanyAssessActivity, text: String) {
        activity.qr_scan.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ScanActivity::class.java.name, request.intent.component!!.className)
        shadowOf(activity).receiveResult(request.intent, 2, Intent().putExtra("SCAN_DATA", text))
    }

    @Test
    fun aScannedCompanysRuleIsAssessedWithAPhoto() {
        val activity = open(JSONObject().put("appapi/company_integral", JSONObject().put("status", 1).put("msg", "考核成功")))
        scan(activity, "41")
        waitUntil("the rules") { activity.assess_list.adapter.count == 2 && noAskLeft() }
        assertEquals("丁公司", activity.company_name.text.toString())
        assertEquals("李民警", activity.tv_last_person.text.toString())
        // The scanned text 41 is posted as company_id, together with the first title's id, 8.
        backend.lastPost("appapi/company_remark_rules")!!.fields.let {
            assertEquals("41", it["company_id"])
            assertEquals("8", it["examine_title_id"])
        }

        val list = activity.assess_list
        // Row 1 is the rule with score_type 2. Its switch opens a dialog that asks for a count.
        list.adapter.getView(1, null, list).findViewById<Switch>(R.id.sw_check).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The posted score is the mark times the count: -2 × 3 gives -6.0. The same value is
        // written back into that row's show_score.
        dialog.findViewById<EditText>(R.id.tv_count).setText("3")
        dialog.findViewById<EditText>(R.id.suggestion).setText("尽快整改")
        val grid = dialog.findViewById<GridView>(R.id.report)
        // The first grid cell takes a photo. It is uploaded with type 1, and its uploaded_examine
        // name comes back as examine_photo.
        grid.adapter.getView(0, null, grid).findViewById<android.view.View>(R.id.index_image).performClick()
        takePhoto(activity)
        dialog.findViewById<android.view.View>(R.id.submit).performClick()

        waitUntil("考核成功") { ShadowToast.getTextOfLatestToast() == "考核成功" }
        val photo = backend.lastPost("applogin/upload_examine")!!
        assertEquals("1", photo.fields["type"])
        backend.lastPost("appapi/company_integral")!!.fields.let {
            assertEquals("2", it["examine_id"])
            assertEquals("-6.0", it["score"])
            assertEquals("尽快整改", it["examine_text"])
            assertEquals(photo.fields["uploaded_examine"], it["examine_photo"])
            assertEquals("41", it["company_id"])
        }
        assertEquals("-6.0", (list.adapter.getItem(1) as Map<*, *>)["show_score"])
    }

    @Test
    fun aCustomItemForASearchedCompany() {
        val activity = open(JSONObject().put("appapi/custom_company_integral", JSONObject().put("status", 1).put("msg", "添加成功")))
        // Adding a custom item before any company is chosen is refused.
        activity.add.performClick()
        waitUntil("请先选择企业！") { ShadowToast.getTextOfLatestToast() == "请先选择企业！" }

        activity.search_text.setText("戊")
        activity.search_image.performClick()
        // Searching for 戊 returns company 42, which is picked from the result list.
        pickFirst()
        waitUntil("the rules") { activity.assess_list.adapter.count == 2 && noAskLeft() }

        activity.add.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<android.view.View>(R.id.submit).performClick()
        waitUntil("请输入内容！") { ShadowToast.getTextOfLatestToast() == "请输入内容！" }
        dialog.findViewById<EditText>(R.id.content).setText("消防通道堵塞")
        // The entered score 5 is posted negated, as examine_mark -5.
        dialog.findViewById<EditText>(R.id.score).setText("5")

        // a recording from the camera, "compressed" and sent with its first frame
        dialog.findViewById<android.view.View>(R.id.img_video).performClick()
        // The 2048-byte recording passes through a compression step shown in its own dialog. The
        // test waits for that dialog to close before submitting.
        takePhoto(activity, ByteArray(2048))
        val compressing = ShadowAlertDialog.getLatestAlertDialog()
        waitUntil("the compression") { !compressing.isShowing }

        // The two uploads, the video and its first frame, finish together. Exactly one
        // custom_company_integral post must follow, carrying both uploaded names.
        submitAsUploadsFinishTogether(dialog.findViewById(R.id.submit), "applogin/upload_examine", 2)
        waitUntil("添加成功") { ShadowToast.getTextOfLatestToast() == "添加成功" }
        assertEquals(1, backend.posts.count { it.path == "appapi/custom_company_integral" })
        val uploads = backend.posts.filter { it.path == "applogin/upload_examine" }.map { it.fields["uploaded_examine"] }.toSet()
        backend.lastPost("appapi/custom_company_integral")!!.fields.let {
            assertEquals("42", it["company_id"])
            assertEquals("-5", it["examine_mark"])
            assertEquals("1", it["status"])
            assertEquals("消防通道堵塞", it["examine_content"])
            assertEquals(setOf(it["examine_vedio"], it["examine_vedio_img"]), uploads)
            assertTrue(it["examine_vedio"]!!.endsWith(".mp4"))
        }
    }

    @Test
    fun aWrongCodeNoRulesAndAFailedUpload() {
        // Every upload answers status 0 here. Rules are answered only for company 43, with an
        // empty rule list.
        val activity = open(JSONObject()
            .put("applogin/upload_examine", JSONObject().put("status", 0))
            .put("appapi/company_remark_rules", JSONArray()
                .put(JSONObject().put("when", JSONObject().put("company_id", "43")).put("answer", JSONObject().put("status", 1)
                    .put("company_detail", JSONObject().put("company_name", "己公司")).put("company_examine", JSONArray())))))
        scan(activity, "not-a-company")
        waitUntil("请扫描正确的二维码！") { ShadowToast.getTextOfLatestToast() == "请扫描正确的二维码！" }

        scan(activity, "43")
        // Company 43 has no rules, so a toast appears. The company name from company_detail is
        // still shown, and the company stays chosen for the custom item that follows.
        waitUntil("未获取到整改条例！") { ShadowToast.getTextOfLatestToast() == "未获取到整改条例！" }
        assertEquals("己公司", activity.company_name.text.toString())

        activity.add.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val grid = dialog.findViewById<GridView>(R.id.report)
        grid.adapter.getView(0, null, grid).findViewById<android.view.View>(R.id.index_image).performClick()
        takePhoto(activity)
        dialog.findViewById<EditText>(R.id.content).setText("灭火器过期")
        dialog.findViewById<EditText>(R.id.score).setText("2")
        dialog.findViewById<android.view.View>(R.id.submit).performClick()
        // A failed photo upload stops the submission, so no custom item is posted.
        waitUntil("上传失败！") { ShadowToast.getTextOfLatestToast() == "上传失败！" }
        assertEquals(null, backend.lastPost("appapi/custom_company_integral"))
    }

    @Test
    fun anotherTitlesRulesWaitForTheUiThread() {
        // Title 9 gets three rules. The case with an empty when takes every other request and
        // gives title 8's two rules.
        val activity = open(JSONObject()
            .put("appapi/get_examine_title", JSONObject().put("status", 1).put("examine_title_list", JSONArray()
                .put(JSONObject().put("id", "8").put("examine_title", "消防")).put(JSONObject().put("id", "9").put("examine_title", "治安"))))
            .put("appapi/company_remark_rules", JSONArray()
                .put(case(JSONObject().put("examine_title_id", "9"), JSONObject().put("status", 1).put("company_detail", JSONObject())
                    .put("company_examine", JSONArray().put(rule("3", "1", "-1")).put(rule("4", "1", "-1")).put(rule("5", "1", "-1")))))
                .put(case(JSONObject(), JSONObject().put("status", 1).put("company_detail", JSONObject())
                    .put("company_examine", JSONArray().put(rule("1", "1", "-2")).put(rule("2", "2", "-2")))))))
        scan(activity, "41")
        waitUntil("the rules") { activity.assess_list.adapter.count == 2 && noAskLeft() }
        val titles = activity.sp_examine_title
        layOut(activity.assess_list)
        // The listener is called directly, so the rules request is sent inside the block and its
        // reply is ready before the main looper runs.
        answeredBeforeLooper("appapi/company_remark_rules") {
            titles.setSelection(1, false)
            titles.onItemSelectedListener!!.onItemSelected(titles, null, 1, 1)
        }
        // After a layout pass, the list reaches three rows only through the wait, which lets the
        // main looper apply the reply.
        layOut(activity.assess_list)
        waitUntil("the other title's rules") { activity.assess_list.adapter.count == 3 }
    }

    @Test
    fun aWrongCodeKeepsTheCompany() {
        val activity = open(JSONObject().put("appapi/custom_company_integral", JSONObject().put("status", 1).put("msg", "添加成功")))
        scan(activity, "41")
        waitUntil("the rules") { activity.assess_list.adapter.count == 2 && noAskLeft() }
        // A second scan with an unreadable code leaves company 41 chosen, and the custom post then
        // carries 41.
        scan(activity, "x1")
        activity.add.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.content).setText("灭火器过期")
        dialog.findViewById<EditText>(R.id.score).setText("2")
        dialog.findViewById<android.view.View>(R.id.submit).performClick()
        waitUntil("添加成功") { ShadowToast.getTextOfLatestToast() == "添加成功" }
        assertEquals("41", backend.lastPost("appapi/custom_company_integral")!!.fields["company_id"])
    }

    @Test
    fun rulesThatCannotBeReadCloseTheDialog() {
        // The rule list holds the number 5 instead of an object, so it cannot be read. The screen
        // shows its system-error toast and must close the dialog it had open.
        val activity = open(JSONObject().put("appapi/company_remark_rules", JSONObject().put("status", 1)
            .put("company_detail", JSONObject()).put("company_examine", JSONArray().put(5))))
        scan(activity, "41")
        waitUntil("系统出错") { ShadowToast.getTextOfLatestToast() == "系统出错，请联系管理员！" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aCountRuleNeedsItsCount() {
        val activity = open()
        scan(activity, "41")
        waitUntil("the rules") { activity.assess_list.adapter.count == 2 && noAskLeft() }
        val list = activity.assess_list
        list.adapter.getView(1, null, list).findViewById<Switch>(R.id.sw_check).performClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<android.view.View>(R.id.submit).performClick()
        // The missing count is caught within the click itself, so the toast is asserted without
        // waiting and no score is posted.
        assertEquals("请输入次数！", ShadowToast.getTextOfLatestToast())
        assertEquals(null, backend.lastPost("appapi/company_integral"))
    }

    @Test
    fun aSearchWithoutNetworkClosesItsDialog() {
        val activity = open()
        // With the network cut, the search fails with the network toast, and its dialog must not
        // stay open.
        cutNetwork()
        activity.search_text.setText("戊")
        activity.search_image.performClick()
        waitUntil("网络出错") { ShadowToast.getTextOfLatestToast() == "网络出错，请稍后重试！" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun theLocationStopsWithTheScreen() {
        // No answers are seeded, because only the location listener's lifecycle is checked: setup
        // registers it and destroy removes it.
        startBackend()
        val controller = Robolectric.buildActivity(CompanyAssessActivity::class.java, openFromMain("police", "企业整改检查")).setup()
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        assertTrue(locations.locationUpdateListeners.isNotEmpty())
        controller.destroy()
        assertTrue(locations.locationUpdateListeners.isEmpty())
    }
}
