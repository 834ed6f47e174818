/*
 * Tests the company information declaration screen. It loads name/value rows and photos for a
 * company, lets rows be added and photos taken or deleted, uploads a new photo and then sends the
 * whole set. A company login edits its own company, while a police login first searches and picks
 * one. A licence photo is read by an OCR request, using a token fetched from the server, and the
 * company name it finds becomes a new row. The shared info answer has one row, one supplementary
 * photo and a licence photo, with the door photo empty. Each test varies that answer and checks
 * posted fields, row and photo counts, and toasts.
 */
package com.evsara.security.activity

import android.view.View
import android.widget.EditText
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.bean.InfoBean
import kotlinx.android.synthetic.main.activity_change_info.*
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChangeInfoActivityTest : StandInTest() {

    /**
     * Each photo comes as a stored name plus a separate URL. Only the supplementary and licence
     * photos start filled, since the door photo fields are empty.
     */
    private val info = JSONObject().put("status", 1)
        .put("json_info", JSONArray().put(JSONObject().put("name", "法人").put("value", "王五")))
        .put("return_image_info", JSONObject().put("company_supple_img", "s1.jpg").put("company_suppleimg_Url", "http://x/s1.jpg")
            .put("company_door_photo", "").put("company_door_photoUrl", "")
            .put("business_license", "b.jpg").put("business_license_Url", "http://x/b.jpg"))

    @Test
    fun companyLoadsItsInfoAndSendsTheChangeWithANewPhoto() {
        startBackend(dataSet().apply {
            getJSONObject("answers").put("appapi/get_companyinfo_json", info)
                .put("appapi/upload_company_img", JSONObject().put("status", 1).put("image", "door-srv.jpg"))
                .put("appapi/update_companyinfo_json", JSONObject().put("status", 1).put("msg", "修改成功"))
        })
        val activity = Robolectric.buildActivity(ChangeInfoActivity::class.java, openFromMain("company", "企业信息申报")).setup().get()
        // One supplementary photo gives a grid count of 2, one cell more than the photos.
        waitUntil("the info") { activity.lv_info.adapter.count == 1 && activity.gird_view.adapter.count == 2 }
        assertEquals("10", backend.lastPost("appapi/get_companyinfo_json")!!.fields["company_id"])

        // bt_add appends an empty row at position 1. Its edit fields are filled through a view the
        // adapter builds for that position, and the sent company_json proves the typed text
        // reaches the row data.
        activity.bt_add.performClick()
        activity.lv_info.adapter.getView(1, null, activity.lv_info).apply {
            findViewById<EditText>(R.id.et_name).setText("电话")
            findViewById<EditText>(R.id.et_value).setText("123")
        }
        // index_image1 is the door photo slot. On submit the photo is uploaded with type 1, and
        // the name the server returns is sent as company_door_photo.
        activity.index_image1.performClick()
        takePhoto(activity)
        activity.bt_submit.performClick()

        waitUntil("修改成功") { ShadowToast.getTextOfLatestToast() == "修改成功" }
        assertEquals("1", backend.lastPost("appapi/upload_company_img")!!.fields["type"])
        backend.lastPost("appapi/update_companyinfo_json")!!.fields.let {
            assertEquals("door-srv.jpg", it["company_door_photo"])
            // Photos that were not replaced are sent by their stored names, not their URLs.
            assertEquals("b.jpg", it["business_license"])
            assertEquals("s1.jpg", it["company_supple_img"])
            // company_json keeps list order: the loaded row first, then the added one.
            assertEquals("[{\"name\":\"法人\",\"value\":\"王五\"},{\"name\":\"电话\",\"value\":\"123\"}]", it["company_json"])
        }
    }

    @Test
    fun policeSearchesACompanyAndReadsTheLicence() {
        startBackend(dataSet().apply {
            getJSONObject("answers").put("appapi/get_companyinfo_json", info)
                .put("appapi/search_remark_company", JSONArray()
                    .put(JSONObject().put("when", JSONObject().put("keyword", "无")).put("answer", JSONObject().put("status", 1).put("company_list", JSONArray())))
                    .put(JSONObject().put("when", JSONObject()).put("answer", JSONObject().put("status", 1).put("msg", "")
                        .put("company_list", JSONArray().put(JSONObject().put("company_id", "31").put("company_name", "甲公司"))))))
                .put("appapi/get_baidu_token", JSONObject().put("status", 1).put("access_token2", "ocr-token"))
                .put("rest/2.0/ocr/v1/business_license", JSONObject().put("words_result", JSONObject()
                    .put("单位名称", JSONObject().put("words", "甲公司"))))
        })
        val activity = Robolectric.buildActivity(ChangeInfoActivity::class.java, openFromMain("police", "企业信息申报", "10,99")).setup().get()
        // This keyword matches the case with an empty company_list, which must be told as no
        // company found.
        activity.et_company_name.setText("无")
        activity.iv_search.performClick()
        waitUntil("未查询到") { ShadowToast.getTextOfLatestToast() == "未查询到有关的企业！" }

        activity.et_company_name.setText("甲")
        activity.iv_search.performClick()
        // Picking the only result loads that company's info with company_id 31 instead of the
        // login's own company.
        pickFirst()
        waitUntil("the info") { activity.lv_info.adapter.count == 1 }
        assertEquals("31", backend.lastPost("appapi/get_companyinfo_json")!!.fields["company_id"])

        // index_image2 is the licence slot. The photo goes to the OCR path with access_token2 from
        // the token request as access_token, and the words found there are appended as row 1.
        activity.index_image2.performClick()
        takePhoto(activity)
        waitUntil("the licence words") { activity.lv_info.adapter.count == 2 }
        assertEquals("甲公司", (activity.lv_info.adapter.getItem(1) as InfoBean).value)
        assertEquals("ocr-token", backend.lastPost("rest/2.0/ocr/v1/business_license")!!.fields["access_token"])

    }

    @Test
    fun aFailedLoadShowsTheServersMessage() {
        // A status 0 load toasts the server's msg, leaves no rows and keeps the button bar hidden.
        startBackend(dataSet().apply {
            getJSONObject("answers").put("appapi/get_companyinfo_json", JSONObject().put("status", 0).put("msg", "企业不存在"))
        })
        val activity = Robolectric.buildActivity(ChangeInfoActivity::class.java, openFromMain("company", "企业信息申报")).setup().get()
        waitUntil("企业不存在") { ShadowToast.getTextOfLatestToast() == "企业不存在" }
        assertEquals(0, activity.lv_info.adapter.count)
        assertTrue(activity.ll_button.visibility != android.view.View.VISIBLE)
    }

    @Test
    fun aSubmitAfterAFailedUploadSendsTheChange() {
        // The data set is kept in a variable so its upload answer can be swapped after the first
        // submit. The test relies on the backend reading answers at request time.
        val data = dataSet().apply {
            getJSONObject("answers").put("appapi/get_companyinfo_json", info)
                .put("appapi/upload_company_img", JSONObject().put("status", 0))
                .put("appapi/update_companyinfo_json", JSONObject().put("status", 1).put("msg", "修改成功"))
        }
        startBackend(data)
        val activity = Robolectric.buildActivity(ChangeInfoActivity::class.java, openFromMain("company", "企业信息申报")).setup().get()
        waitUntil("the info") { activity.lv_info.adapter.count == 1 }
        activity.index_image1.performClick()
        takePhoto(activity)
        activity.bt_submit.performClick()
        // A failed upload stops the submit with a toast. The second submit must upload again and
        // then send the change.
        waitUntil("上传失败") { ShadowToast.getTextOfLatestToast() == "上传失败" }
        data.getJSONObject("answers").put("appapi/upload_company_img", JSONObject().put("status", 1).put("image", "door-srv.jpg"))
        activity.bt_submit.performClick()
        waitUntil("修改成功") { ShadowToast.getTextOfLatestToast() == "修改成功" }
    }

    @Test
    fun anotherPickedCompanyReplacesTheRowsAndPhotos() {
        // Copied through toString so the edits do not touch info. Company 32 gets two rows and no
        // supplementary photo.
        val other = JSONObject(info.toString()).put("json_info", JSONArray().put(JSONObject().put("name", "地址").put("value", "一路"))
            .put(JSONObject().put("name", "电话").put("value", "123")))
        other.getJSONObject("return_image_info").put("company_supple_img", "")
        startBackend(dataSet().apply {
            getJSONObject("answers")
                .put("appapi/get_companyinfo_json", JSONArray().put(case(JSONObject().put("company_id", "32"), other)).put(case(JSONObject(), info)))
                .put("appapi/search_remark_company", JSONArray()
                    .put(case(JSONObject().put("keyword", "乙"), JSONObject().put("status", 1).put("company_list", JSONArray().put(JSONObject().put("company_id", "32")))))
                    .put(case(JSONObject(), JSONObject().put("status", 1).put("company_list", JSONArray().put(JSONObject().put("company_id", "31"))))))
        })
        val activity = Robolectric.buildActivity(ChangeInfoActivity::class.java, openFromMain("police", "企业信息申报", "10,99")).setup().get()
        // An empty keyword falls to the last search case, which finds company 31, answered with
        // the one-row info by the fallback case.
        activity.iv_search.performClick()
        pickFirst()
        waitUntil("the first company") { activity.lv_info.adapter.count == 1 && activity.gird_view.adapter.count == 2 }
        activity.et_company_name.setText("乙")
        activity.iv_search.performClick()
        pickFirst()
        // Picking company 32 replaces the rows, giving 2 rather than 1 + 2. The grid drops to 1
        // cell, since the new company has no supplementary photo to keep.
        waitUntil("the second company") { activity.lv_info.adapter.count == 2 }
        assertEquals(1, activity.gird_view.adapter.count)
    }

    @Test
    fun licenceWordsWaitForTheMainThread() {
        startBackend(dataSet().apply {
            getJSONObject("answers").put("appapi/get_companyinfo_json", info)
                .put("appapi/get_baidu_token", JSONObject().put("status", 1).put("access_token2", "ocr-token"))
                .put("rest/2.0/ocr/v1/business_license", JSONObject().put("words_result", JSONObject()
                    .put("单位名称", JSONObject().put("words", "甲公司"))))
        })
        val activity = Robolectric.buildActivity(ChangeInfoActivity::class.java, openFromMain("company", "企业信息申报")).setup().get()
        waitUntil("the info") { activity.lv_info.adapter.count == 1 }
        activity.index_image2.performClick()
        // The OCR reply arrives before the main looper runs, and the new row must show after the
        // list is laid out.
        answeredBeforeLooper("rest/2.0/ocr/v1/business_license") { takePhoto(activity) }
        layOut(activity.lv_info)
        waitUntil("the licence words") { activity.lv_info.adapter.count == 2 }
    }

    @Test
    fun aFullGridKeepsAPlaceAfterADelete() {
        // Five supplementary names and URLs, paired by position, fill the grid with no spare cell,
        // so the count is 5.
        val five = JSONObject(info.toString())
        five.getJSONObject("return_image_info").put("company_supple_img", "1.jpg,2.jpg,3.jpg,4.jpg,5.jpg")
            .put("company_suppleimg_Url", "http://x/1.jpg,http://x/2.jpg,http://x/3.jpg,http://x/4.jpg,http://x/5.jpg")
        startBackend(dataSet().apply { getJSONObject("answers").put("appapi/get_companyinfo_json", five) })
        val activity = Robolectric.buildActivity(ChangeInfoActivity::class.java, openFromMain("company", "企业信息申报")).setup().get()
        waitUntil("the photos") { activity.gird_view.adapter.count == 5 }
        // Deleting one photo leaves four plus a free cell, so the count stays 5 instead of
        // dropping to 4.
        activity.gird_view.adapter.getView(0, null, activity.gird_view).findViewById<View>(R.id.iv_delete).performClick()
        assertEquals(5, activity.gird_view.adapter.count)
    }

    @Test
    fun aSearchLostToTheNetworkIsTold() {
        // Started with no data set. After the network is cut, the search must close its loading
        // dialog when it reports the error.
        startBackend()
        val activity = Robolectric.buildActivity(ChangeInfoActivity::class.java, openFromMain("police", "企业信息申报", "10,99")).setup().get()
        cutNetwork()
        activity.iv_search.performClick()
        val loading = ShadowAlertDialog.getLatestAlertDialog()
        waitUntil("网络出错") { ShadowToast.getTextOfLatestToast() == "网络出错，请稍后重试！" }
        assertFalse(loading.isShowing)
    }
}
