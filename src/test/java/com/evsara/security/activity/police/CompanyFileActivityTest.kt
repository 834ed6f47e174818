/*
 * Robolectric tests for the police screens that list a company's archive files, show one file's
 * rows and upload a new file. A company is chosen by search or by a scanned code. The list screen
 * then posts get_company_file with that company_id and any chosen start date, opens
 * CompanyFileDetailActivity with the tapped CompanyFileBean, and passes the company on to
 * UploadCompanyFileActivity as companyID. The upload tests fill a text row and a picture row and
 * send the photo to upload_company_fileimg first. The server's image name then goes into the
 * json_file of add_company_file.
 */
package com.evsara.security.activity.police

import android.content.DialogInterface
import android.content.Intent
import android.widget.AdapterView
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.activity.MainActivity
import com.evsara.security.activity.ShowPICActivity
import com.evsara.security.bean.CompanyFileBean
import com.evsara.security.bean.GridViewBean
import kotlinx.android.synthetic.main.activity_company_file.*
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CompanyFileActivityTest : StandInTest() {

    /**
     * Two file rows as file_json holds them. Type 1 carries its text in value. Type 2 is an image,
     * and the detail screen opens its showImg URL. The detail tests show the first row as text and
     * tap the second.
     */
    private val fileJson = JSONArray()
        .put(JSONObject().put("name", "负责人").put("value", "王五").put("type", 1))
        .put(JSONObject().put("name", "门头照").put("value", "a.jpg").put("type", 2).put("showImg", "http://x/a.jpg"))

    @Test
    fun aSearchedCompanysFilesByDateAndOneFilesDetail() {
        // Company 62 gets one file with an empty row list. Any other id, including the searched
        // 61, falls to the second entry, which has a colour and the two-row file.
        startBackend(dataSet().apply {
            getJSONObject("answers")
                .put("appapi/search_remark_company", JSONObject().put("status", 1)
                    .put("company_list", JSONArray().put(JSONObject().put("company_id", "61").put("company_name", "辛公司"))))
                .put("appapi/get_company_file", JSONArray()
                    .put(JSONObject().put("when", JSONObject().put("company_id", "62")).put("answer", JSONObject().put("status", 1)
                        .put("company_detail", JSONObject().put("company_name", "壬公司"))
                        .put("list", JSONArray().put(JSONObject().put("file_name", "安保档案").put("file_json", "[]")))))
                    .put(JSONObject().put("when", JSONObject()).put("answer", JSONObject().put("status", 1)
                        .put("company_detail", JSONObject().put("company_name", "辛公司").put("company_color", "3"))
                        .put("list", JSONArray().put(JSONObject().put("file_name", "消防档案").put("file_json", fileJson.toString()))))))
        })
        val activity = Robolectric.buildActivity(CompanyFileActivity::class.java, openFromMain("police", "单位档案")).setup().get()
        activity.tv_search.performClick()
        // Searching before a company has been picked by search or scan only toasts.
        waitUntil("请先选择企业") { ShadowToast.getTextOfLatestToast() == "请先选择企业" }

        activity.search_text.setText("辛")
        activity.search_image.performClick()
        pickFirst()
        waitUntil("the files") { activity.file_list.adapter.count == 1 }
        assertEquals("辛公司", activity.company_name.text.toString())

        activity.tv_start.performClick()
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        // DatePicker months count from zero, so month 10 shows as November. The screen pads the
        // day to two digits, so 2026, 10, 1 becomes 2026-11-01.
        picker.findViewById<DatePicker>(R.id.date_picker).updateDate(2026, 10, 1)
        picker.findViewById<Button>(R.id.time_ok).performClick()
        assertEquals("2026-11-01", activity.tv_start.text.toString())
        activity.tv_search.performClick()
        // The date is sent only with the next search. Waiting on this field keeps the earlier,
        // undated post from passing the check, and the company picked earlier must still be 61.
        waitUntil("the search") { backend.lastPost("appapi/get_company_file")!!.fields["file_start_day"] == "2026-11-01" }
        assertEquals("61", backend.lastPost("appapi/get_company_file")!!.fields["company_id"])

        shadowOf(activity.file_list).performItemClick(0)
        val started = shadowOf(activity).nextStartedActivity
        // The tapped row's bean travels whole as a serializable extra, and the detail screen is
        // built from that same intent.
        assertEquals("消防档案", (started.getSerializableExtra("companyFileBean") as CompanyFileBean).file_name)
        val detail = Robolectric.buildActivity(CompanyFileDetailActivity::class.java, started).setup().get()
        val rows = detail.findViewById<ListView>(R.id.file_list)
        // The detail screen parses the bean's file_json into one list row per entry, here two.
        assertEquals(2, rows.adapter.count)
        assertEquals("王五", rows.adapter.getView(0, null, rows).findViewById<TextView>(R.id.tv_result).text.toString())
        rows.adapter.getView(1, null, rows).findViewById<android.view.View>(R.id.iv_result).performClick()
        // Tapping the type 2 row's image opens ShowPICActivity with the row's showImg, not its
        // value a.jpg.
        shadowOf(detail).nextStartedActivity.let {
            assertEquals(ShowPICActivity::class.java.name, it.component!!.className)
            assertEquals("http://x/a.jpg", it.getStringExtra("image"))
        }

        activity.qr_scan.performClick()
        // A scan replaces the searched company. The name comes from company 62's company_detail
        // and the single file from its answer.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, 2, Intent().putExtra("SCAN_DATA", "62"))
        waitUntil("the scanned company") { activity.company_name.text.toString() == "壬公司" }
        assertEquals("安保档案", (activity.file_list.adapter.getItem(0) as CompanyFileBean).file_name)
        assertEquals(1, activity.file_list.adapter.count)

        activity.tv_upload.performClick()
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(UploadCompanyFileActivity::class.java.name, it.component!!.className)
            // The upload screen gets the company chosen last, here the scanned 62.
            assertEquals("62", it.getStringExtra("companyID"))
        }
    }

    @Test
    fun aValueRowReusedForAnImageShowsNoValue() {
        val detail = Robolectric.buildActivity(CompanyFileDetailActivity::class.java, Intent(app, CompanyFileDetailActivity::class.java)
            .putExtra("companyFileBean", CompanyFileBean("消防档案", fileJson.toString(), ""))).setup().get()
        val rows = detail.findViewById<ListView>(R.id.file_list)
        // Row 0's view is passed back as convertView for the image row. The adapter must therefore
        // set both visibilities itself rather than rely on a fresh view.
        val row = rows.adapter.getView(1, rows.adapter.getView(0, null, rows), rows)
        assertEquals(android.view.View.GONE, row.findViewById<TextView>(R.id.tv_result).visibility)
        assertEquals(android.view.View.VISIBLE, row.findViewById<android.view.View>(R.id.iv_result).visibility)
    }

    /** Scans company 61 on 单位档案 and taps 上传: the upload screen. */
    private fun openUpload(uploadAnswer: JSONObject): UploadCompanyFileActivity {
        // Only the photo upload's answer differs between tests. add_company_file answers status 1
        // with 上传成功, and get_company_file answers an empty company.
        startBackend(dataSet().apply {
            getJSONObject("answers").put("appapi/upload_company_fileimg", uploadAnswer)
                .put("appapi/add_company_file", JSONObject().put("status", 1).put("msg", "上传成功"))
                .put("appapi/get_company_file", JSONObject().put("status", 1).put("company_detail", JSONObject()))
        })
        val files = Robolectric.buildActivity(CompanyFileActivity::class.java, openFromMain("police", "单位档案")).setup().get()
        files.qr_scan.performClick()
        // Scanning 61 sets the company that the upload intent below carries as companyID.
        shadowOf(files).receiveResult(shadowOf(files).nextStartedActivityForResult.intent, 2, Intent().putExtra("SCAN_DATA", "61"))
        files.tv_upload.performClick()
        return Robolectric.buildActivity(UploadCompanyFileActivity::class.java, shadowOf(files).nextStartedActivity).setup().get()
    }

    /** Fills row 0 with text and makes row 1 a picture row with one photo. */
    private fun fillRows(activity: UploadCompanyFileActivity) {
        val rows = activity.findViewById<ListView>(R.id.lv_info)
        rows.adapter.getView(0, null, rows).apply {
            findViewById<EditText>(R.id.et_file_key).setText("负责人")
            findViewById<EditText>(R.id.et_file_value).setText("王五")
        }
        // bt_add appends a second row, which getView then builds fresh.
        activity.findViewById<Button>(R.id.bt_add).performClick()
        val row = rows.adapter.getView(1, null, rows)
        row.findViewById<EditText>(R.id.et_file_key).setText("门头照")
        val type = row.findViewById<Spinner>(R.id.sp_select_type)
        // Calls the type spinner's listener directly with position 1. The posted json_file shows
        // this as type 2, the picture row.
        type.onItemSelectedListener!!.onItemSelected(type, null, 1, 1)
        row.findViewById<Button>(R.id.bt_upload).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val grid = dialog.findViewById<GridView>(R.id.gView_show_image)
        // Tapping the first cell of the dialog's grid starts the capture that takePhoto answers.
        // Saving then gives row 1 its photo, which the posted json_file confirms.
        grid.adapter.getView(0, null, grid).findViewById<android.view.View>(R.id.index_image).performClick()
        takePhoto(activity)
        dialog.findViewById<Button>(R.id.bt_show_image_save).performClick()
    }

    private fun submit(activity: UploadCompanyFileActivity) {
        activity.findViewById<Button>(R.id.bt_submit).performClick()
        // Submitting shows a dialog. The tests below show the upload going on after that dialog's
        // negative button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
    }

    @Test
    fun aFileWithTextAndAPhotoIsUploaded() {
        val activity = openUpload(JSONObject().put("status", 1).put("image", "file-srv.jpg"))
        fillRows(activity)
        activity.findViewById<Button>(R.id.bt_submit).performClick()
        // With the rows filled but no file name, submitting toasts and asks for one.
        waitUntil("请输入档案名称") { ShadowToast.getTextOfLatestToast() == "请输入档案名称" }
        activity.findViewById<EditText>(R.id.et_file_name).setText("消防档案")
        submit(activity)
        waitUntil("上传成功") { ShadowToast.getTextOfLatestToast() == "上传成功" }
        backend.lastPost("appapi/add_company_file")!!.fields.let {
            assertEquals("61", it["company_id"])
            assertEquals("消防档案", it["file_name"])
            // Rows are sent in order as JSON. The picture row's value is file-srv.jpg, the name
            // upload_company_fileimg returned, not the local photo.
            assertEquals("[{\"value\":\"王五\",\"type\":1,\"name\":\"负责人\"},{\"value\":\"file-srv.jpg\",\"type\":2,\"name\":\"门头照\"}]", it["json_file"])
        }
    }

    @Test
    fun aRefusedPhotoStopsTheFile() {
        val activity = openUpload(JSONObject().put("status", 0))
        fillRows(activity)
        activity.findViewById<EditText>(R.id.et_file_name).setText("消防档案")
        submit(activity)
        waitUntil("上传失败") { ShadowToast.getTextOfLatestToast() == "上传失败" }
        // A status 0 photo upload ends the submission, so add_company_file is never posted.
        assertEquals(null, backend.lastPost("appapi/add_company_file"))
    }

    @Test
    fun aDeletedPhotoOfFiveLeavesRoomForAnother() {
        val activity = openUpload(JSONObject().put("status", 1).put("image", "file-srv.jpg"))
        fillRows(activity)
        val rows = activity.findViewById<ListView>(R.id.lv_info)
        rows.adapter.getView(1, null, rows).findViewById<Button>(R.id.bt_upload).performClick()
        val grid = ShadowAlertDialog.getLatestAlertDialog().findViewById<GridView>(R.id.gView_show_image)
        // Each pass taps the grid's last cell and takes a photo. Together with the photo from
        // fillRows, that makes five.
        repeat(4) {
            grid.adapter.getView(grid.adapter.count - 1, null, grid).findViewById<android.view.View>(R.id.index_image).performClick()
            takePhoto(activity)
        }
        assertEquals(5, grid.adapter.count)
        grid.adapter.getView(0, null, grid).findViewById<android.view.View>(R.id.iv_delete).performClick()
        // Deleting the first photo must leave the grid's last item with an empty uploadName.
        assertEquals("", (grid.adapter.getItem(grid.adapter.count - 1) as GridViewBean).uploadName)
    }

    private fun file(name: String) = JSONObject().put("file_name", name).put("file_json", "[]")

    /** 单位档案 of [user] (sent to [companyID]) with company 61 answering one file and any other two. */
    private fun openFiles(user: String = "police", companyID: String? = null): CompanyFileActivity {
        // Company 61 answers one file and any other id answers two, so the row count tells which
        // company the list shows.
        startBackend(dataSet().apply {
            getJSONObject("answers").put("appapi/get_company_file", JSONArray()
                .put(case(JSONObject().put("company_id", "61"), JSONObject().put("status", 1).put("company_detail", JSONObject())
                    .put("list", JSONArray().put(file("消防档案")))))
                .put(case(JSONObject(), JSONObject().put("status", 1).put("company_detail", JSONObject())
                    .put("list", JSONArray().put(file("安保档案")).put(file("卫生档案"))))))
        })
        // no grid but the police's has 单位档案: another user gets the screen as CompanyActivity starts it
        val intent = if (user == "police") openFromMain(user, "单位档案") else Intent(app, CompanyFileActivity::class.java)
            .putExtra("companyID", companyID).also { saveLogin(user); Robolectric.buildActivity(MainActivity::class.java).setup() }
        return Robolectric.buildActivity(CompanyFileActivity::class.java, intent).setup().get()
    }

    private fun scan(activity: CompanyFileActivity, text: String) {
        activity.qr_scan.performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, 2, Intent().putExtra("SCAN_DATA", text))
    }

    @Test
    fun theNextCompanysFilesWaitForTheUiThread() {
        val activity = openFiles()
        scan(activity, "61")
        waitUntil("the files") { activity.file_list.adapter.count == 1 }
        layOut(activity.file_list)
        // As in the guards' screen test, the list is laid out around a scan made inside
        // answeredBeforeLooper. It must still switch to company 62's two files.
        answeredBeforeLooper("appapi/get_company_file") { scan(activity, "62") }
        layOut(activity.file_list)
        waitUntil("the other company's files") { activity.file_list.adapter.count == 2 }
    }

    @Test
    fun aWrongScanKeepsTheCompany() {
        val activity = openFiles()
        scan(activity, "61")
        waitUntil("the files") { activity.file_list.adapter.count == 1 }
        // A code that is not a company id toasts and keeps company 61, so the upload intent still
        // carries it.
        scan(activity, "x1")
        waitUntil("请扫描正确的二维码！") { ShadowToast.getTextOfLatestToast() == "请扫描正确的二维码！" }
        activity.tv_upload.performClick()
        assertEquals("61", shadowOf(activity).nextStartedActivity.getStringExtra("companyID"))
    }

    @Test
    fun aCompanyUserSentToAnotherCompanysFilesLoadsOnlyThose() {
        // A company user opened with companyID 61, after logging in and starting MainActivity,
        // must post get_company_file exactly once, for 61.
        val activity = openFiles("company", "61")
        waitUntil("the files") { activity.file_list.adapter.count > 0 }
        assertEquals(listOf("61"), backend.posts.filter { it.path == "appapi/get_company_file" }.map { it.fields["company_id"] })
    }

    @Test
    fun aSearchWithoutNetworkClosesItsDialog() {
        val activity = openFiles()
        // With the network cut, the search must fail with the network toast and leave the latest
        // dialog closed.
        cutNetwork()
        activity.search_text.setText("辛")
        activity.search_image.performClick()
        waitUntil("网络出错") { ShadowToast.getTextOfLatestToast() == "网络出错，请稍后重试！" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
