/*
 * Covers adding a company from the police side. The form opens from the company-information
 * screen, a photographed business licence is read by an OCR service to fill the form, and the
 * submission is posted to api_company. open seeds the company types, the OCR token and words, the
 * licence upload and a per-test api_company answer. It then waits until the type spinner holds
 * every seeded type, so each test starts with a usable form.
 */
package com.evsara.security.activity.police

import com.evsara.security.StandInTest
import com.evsara.security.activity.ChangeInfoActivity
import kotlinx.android.synthetic.main.activity_change_info.add_company
import kotlinx.android.synthetic.main.activity_add_company.*
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddCompanyActivityTest : StandInTest() {

    /**
     * A camera is added before every test, as the licence photo needs one.
     */
    @Before
    fun aPhoneWithACamera() = addCamera()

    private val twoTypes = JSONArray()
        .put(JSONObject().put("id", "4").put("company_type", "商场")).put(JSONObject().put("id", "6").put("company_type", "学校"))

    /**
     * types defaults to two entries, ids 4 and 6, so a spinner position maps to a different id.
     */
    private fun open(apiAnswer: JSONObject, types: JSONArray = twoTypes): AddCompanyActivity {
        startBackend(dataSet().apply {
            getJSONObject("answers")
                .put("appapi/get_company_type", JSONObject().put("status", 1).put("list", types))
                .put("appapi/get_baidu_token", JSONObject().put("status", 1).put("access_token2", "ocr-token"))
                .put("rest/2.0/ocr/v1/business_license", JSONObject().put("words_result", JSONObject()
                    .put("单位名称", JSONObject().put("words", "乙公司")).put("法人", JSONObject().put("words", "赵六"))
                    .put("社会信用代码", JSONObject().put("words", "91350000"))))
                .put("appapi/upload_company_img", JSONObject().put("status", 1).put("image", "licence-srv.jpg"))
                .put("appapi/api_company", apiAnswer)
        })
        // The add screen is reached only through the add_company button on ChangeInfoActivity. It
        // is built from the intent that click started.
        val change = Robolectric.buildActivity(ChangeInfoActivity::class.java, openFromMain("police", "企业信息申报", "10,99")).setup().get()
        change.add_company.performClick()
        val activity = Robolectric.buildActivity(AddCompanyActivity::class.java, shadowOf(change).nextStartedActivity).setup().get()
        // Waits for both the types request and a matching spinner count. For an empty types list
        // the count matches at zero, so the wait passes once the request is posted.
        waitUntil("the types") { backend.lastPost("appapi/get_company_type") != null && activity.sp_company_type.adapter.count == types.length() }
        return activity
    }

    @Test
    fun theLicenceFillsTheFormAndTheCompanyIsAdded() {
        val activity = open(JSONObject().put("status", 1).put("msg", "新增成功"))
        // The licence photo is uploaded with type 2, and the image name from the upload's answer
        // is later sent as business_license.
        activity.index_image2.performClick()
        takePhoto(activity)
        waitUntil("the licence words") { activity.et_code.text.toString() == "91350000" }
        assertEquals("乙公司", activity.et_company_name.text.toString())
        assertEquals("赵六", activity.et_person_name.text.toString())

        activity.et_name.setText("钱七")
        activity.et_telephone.setText("13900000000")
        // Position 1 is the second seeded type, so company_type is posted as that type's id, 6,
        // not as the position.
        activity.sp_company_type.setSelection(1)
        activity.bt_add.performClick()
        waitUntil("新增成功") { ShadowToast.getTextOfLatestToast() == "新增成功" }
        assertTrue(activity.isFinishing)
        assertEquals("2", backend.lastPost("appapi/upload_company_img")!!.fields["type"])
        backend.lastPost("appapi/api_company")!!.fields.let {
            assertEquals("乙公司", it["company_name"])
            assertEquals("6", it["company_type"])
            assertEquals("licence-srv.jpg", it["business_license"])
            assertEquals("2", it["group_id"])
        }
    }

    @Test
    fun requiredFieldsAndARefusal() {
        val activity = open(JSONObject().put("status", 0).put("msg", "单位已存在"))
        // With an empty form, the checks run in order: company name, then person name, then
        // telephone. Each one stops the add until its field is filled.
        activity.bt_add.performClick()
        waitUntil("请输入单位名称") { ShadowToast.getTextOfLatestToast() == "请输入单位名称" }
        activity.et_company_name.setText("丙公司")
        activity.bt_add.performClick()
        waitUntil("请输入负责人姓名") { ShadowToast.getTextOfLatestToast() == "请输入负责人姓名" }
        activity.et_name.setText("孙八")
        activity.bt_add.performClick()
        waitUntil("请输入负责人电话") { ShadowToast.getTextOfLatestToast() == "请输入负责人电话" }
        activity.et_telephone.setText("13900000001")
        activity.bt_add.performClick()
        // A status-0 answer shows its msg and leaves the screen open. With no licence photo taken,
        // business_license is sent as an empty string.
        waitUntil("单位已存在") { ShadowToast.getTextOfLatestToast() == "单位已存在" }
        assertFalse(activity.isFinishing)
        assertEquals("", backend.lastPost("appapi/api_company")!!.fields["business_license"])
    }

    @Test
    fun noTypesStopTheAdd() {
        val activity = open(JSONObject().put("status", 1).put("msg", "新增成功"), JSONArray())
        activity.et_company_name.setText("丙公司")
        activity.et_name.setText("孙八")
        activity.et_telephone.setText("13900000001")
        activity.bt_add.performClick()
        // With no types loaded, the add is refused and nothing is posted to api_company.
        waitUntil("请选择单位类型") { ShadowToast.getTextOfLatestToast() == "请选择单位类型" }
        assertEquals(null, backend.lastPost("appapi/api_company"))
    }
}
