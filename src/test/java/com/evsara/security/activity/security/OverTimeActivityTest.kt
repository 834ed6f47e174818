package com.evsara.security.activity.security

import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.bean.OverTimeCompanyBean
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OverTimeActivityTest : StandInTest() {

    private fun company(id: String, name: String) = JSONObject().put("company_id", id).put("company_name", name).put("count", "2")

    @Test
    fun overdueCompaniesTheirRecordsAndOneRecordsItems() {
        startBackend(dataSet().apply {
            getJSONObject("answers")
                .put("appapi/get_overtime_reply", JSONArray()
                    .put(JSONObject().put("when", JSONObject().put("page", "2")).put("answer", JSONObject().put("status", 1).put("list", JSONArray())))
                    .put(JSONObject().put("when", JSONObject().put("company_name", "壬")).put("answer", JSONObject().put("status", 1)
                        .put("list", JSONArray().put(company("82", "壬公司")))))
                    .put(JSONObject().put("when", JSONObject()).put("answer", JSONObject().put("status", 1)
                        .put("list", JSONArray().put(company("81", "甲公司")).put(company("82", "壬公司"))))))
                .put("appapi/get_corp_overtimereply", JSONObject().put("status", 1).put("msg", "")
                    .put("list", JSONArray().put(JSONObject().put("id", "91").put("company_mark", "-3").put("examine_title", "消防"))))
                .put("appapi/get_corpovertimereply_integral", JSONObject().put("status", 1).put("msg", "")
                    .put("arr_company_integral", JSONArray().put(JSONObject().put("cpintegral_id", "5").put("company_examine_content", "通道堵塞"))))
        })
        val activity = Robolectric.buildActivity(OverTimeActivity::class.java, openFromMain("police", "整改超期")).setup().get()
        val list = activity.findViewById<ListView>(R.id.delay_list)
        waitUntil("the companies") { list.adapter.count == 2 }
        pullLayout(activity.findViewById(R.id.refreshLayout), -1000f)
        waitUntil("没有更多了") { ShadowToast.getTextOfLatestToast() == "没有更多了" }
        assertEquals(2, list.adapter.count)

        activity.findViewById<EditText>(R.id.search_text).setText("壬")
        activity.findViewById<ImageView>(R.id.search_image).performClick()
        waitUntil("the search") { list.adapter.count == 1 }
        assertEquals("1", backend.lastPost("appapi/get_overtime_reply")!!.fields["page"])

        shadowOf(list).performItemClick(0)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("82", (started.getSerializableExtra("overTimeCompanyBean") as OverTimeCompanyBean).company_id)
        val detail = Robolectric.buildActivity(OverTimeDetailActivity::class.java, started).setup().get()
        val records = detail.findViewById<ListView>(R.id.list_view)
        waitUntil("the records") { records.adapter.count == 1 }
        assertEquals("82", backend.lastPost("appapi/get_corp_overtimereply")!!.fields["company_id"])

        shadowOf(records).performItemClick(0)
        val request = shadowOf(detail).nextStartedActivityForResult
        assertEquals("91", request.intent.getStringExtra("companyIntegralId"))
        val integral = Robolectric.buildActivity(OverTimeIntegralActivity::class.java, request.intent).setup().get()
        waitUntil("the items") { integral.findViewById<ListView>(R.id.list_view).adapter.count == 1 }
        assertEquals("91", backend.lastPost("appapi/get_corpovertimereply_integral")!!.fields["company_integral_id"])
    }

    @Test
    fun aRefusalAndEmptyLists() {
        startBackend(dataSet().apply {
            getJSONObject("answers")
                .put("appapi/get_overtime_reply", JSONArray()
                    .put(JSONObject().put("when", JSONObject().put("company_name", "")).put("answer", JSONObject().put("status", 0).put("msg", "无权查看")))
                    .put(JSONObject().put("when", JSONObject()).put("answer", JSONObject().put("status", 1).put("list", JSONArray()))))
                .put("appapi/get_corp_overtimereply", JSONObject().put("status", 1).put("list", JSONArray()))
        })
        val activity = Robolectric.buildActivity(OverTimeActivity::class.java, openFromMain("police", "整改超期")).setup().get()
        waitUntil("无权查看") { ShadowToast.getTextOfLatestToast() == "无权查看" }
        activity.findViewById<EditText>(R.id.search_text).setText("癸")
        activity.findViewById<ImageView>(R.id.search_image).performClick()
        waitUntil("未查询到有关的企业！") { ShadowToast.getTextOfLatestToast() == "未查询到有关的企业！" }

        val detail = Robolectric.buildActivity(OverTimeDetailActivity::class.java,
            android.content.Intent().putExtra("overTimeCompanyBean", OverTimeCompanyBean("83", "癸公司", "0"))).setup().get()
        waitUntil("暂无违规记录！") { ShadowToast.getTextOfLatestToast() == "暂无违规记录！" }
        assertEquals(0, detail.findViewById<ListView>(R.id.list_view).adapter.count)
    }
}
