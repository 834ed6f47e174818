/*
 * Exercises the 台账上报 ledger screen. It loads the account types, then the ordinances for the
 * selected type, takes text or photo replies per ordinance, uploads the photos and posts the whole
 * ledger as JSON. fillAndSubmit opens the screen and waits until both ordinances have loaded with
 * no pending requests. It then types into the text row, adds one photo to the photo row through
 * its image dialog and confirms the submit. Individual tests vary the upload answer, cut the
 * network, or switch the type to check that its new ordinances reach the list only when the main
 * thread runs.
 */
package com.evsara.security.activity.security

import android.app.AlertDialog
import android.content.DialogInterface
import android.location.LocationManager
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import com.evsara.security.R
import com.evsara.security.StandInTest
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
class StandingBookActivityTest : StandInTest() {

    /**
     * Sets up one account type with id "3" and two ordinances: 21, with reply_type 2, is the text
     * row and 22, with reply_type 3, is the photo row. An upload_account_img answer is added only
     * when one is passed, otherwise the default from dataSet applies.
     */
    private fun answers(uploadImage: JSONObject? = null) = dataSet().apply {
        getJSONObject("answers")
            .put("appapi/get_account_type", JSONObject().put("status", 1).put("account_title_list", JSONArray()
                .put(JSONObject().put("id", "3").put("account_type_name", "消防"))))
            .put("appapi/get_account_ordinance", JSONObject().put("status", 1).put("msg", "获取成功").put("company_account_list", JSONArray()
                .put(JSONObject().put("id", 21).put("reply_type", 2).put("ordinance_content", "灭火器检查"))
                .put(JSONObject().put("id", 22).put("reply_type", 3).put("ordinance_content", "巡查照片"))))
            .put("appapi/save_corp_account", JSONObject().put("status", 1).put("msg", "提交成功"))
        if (uploadImage != null) getJSONObject("answers").put("appapi/upload_account_img", uploadImage)
    }

    /** Opens 台账上报, fills the text reply and adds a photo to the photo item, then confirms the submit. */
    private fun fillAndSubmit(beforeSubmit: () -> Unit = {}): StandingBookActivity {
        val intent = openFromMain("guard", "台账上报")
        FieldDevice.gpsFix(32.05, 118.8)
        val activity = Robolectric.buildActivity(StandingBookActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(R.id.lv_standing_book)
        // Waiting for no pending requests as well as two rows makes sure the ordinance request has
        // been answered and its toast shown before the checks below.
        waitUntil("the ordinances") { list.adapter.count == 2 && noAskLeft() }
        assertEquals("获取成功", ShadowToast.getTextOfLatestToast())
        // On open the only type, "3", is the one whose ordinances are requested.
        assertEquals("3", backend.lastPost("appapi/get_account_ordinance")!!.fields["account_type_id"])
        // Row 0 is ordinance 21, which takes text; row 1 is ordinance 22, whose upload button
        // opens the image dialog.
        list.adapter.getView(0, null, list).findViewById<EditText>(R.id.et_standing_content).setText("完好")
        list.adapter.getView(1, null, list).findViewById<Button>(R.id.bt_upload).performClick()
        val images = ShadowAlertDialog.getLatestAlertDialog()
        val grid = images.findViewById<GridView>(R.id.gView_show_image)
        // The grid's first cell starts the camera; after one photo the grid holds two cells.
        grid.adapter.getView(0, null, grid).findViewById<ImageView>(R.id.index_image).performClick()
        takePhoto(activity)
        assertEquals(2, grid.adapter.count)
        images.findViewById<Button>(R.id.bt_show_image_save).performClick()
        // The hook runs after the photo has been saved and before the submit, so cutting the
        // network here hits the photo upload.
        beforeSubmit()
        activity.findViewById<Button>(R.id.bt_standing_submit).performClick()
        // In this screen the confirm dialog's negative button is the one that goes ahead with the
        // submit.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        return activity
    }

    @Test
    fun guardSubmitsTheLedgerWithAPhoto() {
        startBackend(answers())
        val activity = fillAndSubmit()
        waitUntil("the submit") { activity.isFinishing }
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
        val photo = backend.lastPost("appapi/upload_account_img")!!.fields["account_img"]!!
        // account_json keeps the list's order. Index 0 is the text reply and index 1 carries
        // ordinance id 22 with the name that the upload returned.
        val ledger = JSONArray(backend.lastPost("appapi/save_corp_account")!!.fields["account_json"])
        assertEquals("完好", ledger.getJSONObject(0).getString("account_content"))
        assertEquals(22, ledger.getJSONObject(1).getInt("account_ord_id"))
        assertEquals(photo, ledger.getJSONObject(1).getString("account_img"))
    }

    @Test
    fun failedPhotoUploadStopsTheSubmit() {
        // The upload answers with status 0, which must stop the flow before save_corp_account is
        // posted.
        startBackend(answers(JSONObject().put("status", 0).put("msg", "失败")))
        val activity = fillAndSubmit()
        waitUntil("the failure") { ShadowToast.getTextOfLatestToast() == "上传失败" }
        assertEquals(null, backend.lastPost("appapi/save_corp_account"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun photoUploadCutOffByTheNetworkClosesTheDialog() {
        startBackend(answers())
        fillAndSubmit { cutNetwork() }
        waitUntil("the network error") { ShadowToast.getTextOfLatestToast() == "网络出错，请稍后重试！" }
        // The network failure closes the dialog that was showing during the upload.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun anotherTypesOrdinancesReachTheListOnTheMainThread() {
        // Adds a second type, "4", and turns the ordinance answer into a list of cases. The case
        // keyed on account_type_id "4" returns a single ordinance. It is listed before the case
        // with an empty match, which carries the original two-ordinance answer.
        startBackend(answers().apply {
            val answers = getJSONObject("answers")
            answers.getJSONObject("appapi/get_account_type").getJSONArray("account_title_list")
                .put(JSONObject().put("id", "4").put("account_type_name", "安防"))
            answers.put("appapi/get_account_ordinance", JSONArray()
                .put(case(JSONObject().put("account_type_id", "4"), JSONObject().put("status", 1).put("msg", "获取成功")
                    .put("company_account_list", JSONArray().put(JSONObject().put("id", 23).put("reply_type", 2).put("ordinance_content", "监控检查")))))
                .put(case(JSONObject(), answers.getJSONObject("appapi/get_account_ordinance"))))
        })
        val intent = openFromMain("guard", "台账上报")
        FieldDevice.gpsFix(32.05, 118.8)
        val activity = Robolectric.buildActivity(StandingBookActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(R.id.lv_standing_book)
        waitUntil("the ordinances") { list.adapter.count == 2 && noAskLeft() }
        val spinner = activity.findViewById<Spinner>(R.id.sp_standing_type)
        // The listener is called directly with position 1, so the request for type 4 is made
        // inside the block whose answer is ready before the main looper runs.
        answeredBeforeLooper("appapi/get_account_ordinance") {
            spinner.setSelection(1)
            spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 1, 1)
        }
        // A layout pass runs before the count is read, so an unchanged count of 2 shows that the
        // list was not updated from the answering thread.
        layOut(list)
        assertEquals(2, list.adapter.count) // the ordinances wait for the main thread
        // Once the main thread runs, the list shows type 4's single ordinance.
        waitUntil("the other type's ordinances") { list.adapter.count == 1 }
    }

    @Test
    fun closedLedgerStopsTheLocation() {
        startBackend(answers())
        val intent = openFromMain("guard", "台账上报")
        FieldDevice.gpsFix(32.05, 118.8)
        val controller = Robolectric.buildActivity(StandingBookActivity::class.java, intent).setup()
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        // Setup registers location listeners, and destroying the ledger screen must remove them
        // all.
        assertFalse(manager.locationUpdateListeners.isEmpty())
        controller.destroy()
        assertTrue(manager.locationUpdateListeners.isEmpty())
    }
}
