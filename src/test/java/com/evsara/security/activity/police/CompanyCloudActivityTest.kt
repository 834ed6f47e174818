/*
 * Tests the building overview grid and the per-building company list. Buildings are paged: pulling
 * up loads more and pulling down refreshes. Tapping a building's pie chart opens its company list,
 * carrying the building. The company list filters by type, colour and name, and opens a company's
 * info through a dialog. Answers are when/answer cases tried in order, and a case with an empty
 * when takes any request not matched earlier.
 */
package com.evsara.security.activity.police

import android.app.Dialog
import android.view.MotionEvent
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.activity.ChangeInfoActivity
import com.evsara.security.bean.BuildingBean
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CompanyCloudActivityTest : StandInTest() {

    /**
     * Each building reports three companies: one green and two red.
     */
    private fun building(id: String, name: String) = JSONObject().put("building_id", id).put("building_name", name)
        .put("company_count", 3).put("green_company", 1).put("red_company", 2)

    /** Taps the pie chart of the building at [position]. */
    private fun tapChart(grid: GridView, position: Int) {
        // The chart is tapped through raw touch events: a down followed by an up at the same spot
        // and time.
        val chart = grid.adapter.getView(position, null, grid).findViewById<android.view.View>(R.id.chart)
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
    }

    private fun company(id: String, name: String) = JSONObject().put("company_id", id).put("company_name", name)

    @Test
    fun buildingsLoadPageAndOpenTheirCompanies() {
        startBackend(dataSet().apply {
            getJSONObject("answers").put("appapi/get_group_building", JSONArray()
                .put(JSONObject().put("when", JSONObject().put("page", "2")).put("answer", JSONObject().put("status", 1)
                    .put("list", JSONArray().put(building("3", "丙楼")))))
                .put(JSONObject().put("when", JSONObject()).put("answer", JSONObject().put("status", 1)
                    .put("list", JSONArray().put(building("1", "甲楼")).put(building("2", "乙楼"))))))
        })
        val cloud = Robolectric.buildActivity(CompanyCloudActivity::class.java, openFromMain("police", "智企云")).setup().get()
        val grid = cloud.findViewById<GridView>(R.id.buildingList)
        waitUntil("the buildings") { grid.adapter.count == 2 }

        // Pulling up by 1000 pixels asks for page 2, whose case adds one building to the two
        // already shown.
        pullLayout(cloud.findViewById(R.id.refreshLayout), -1000f)
        waitUntil("page 2") { grid.adapter.count == 3 }
        assertEquals("2", backend.lastPost("appapi/get_group_building")!!.fields["page"])
        // Pulling down refreshes. The third request goes out with page 1, and the grid drops back
        // to that page's two buildings instead of keeping three.
        pullLayout(cloud.findViewById(R.id.refreshLayout), 1000f)
        waitUntil("the refresh") { backend.posts.count { it.path == "appapi/get_group_building" } == 3 && grid.adapter.count == 2 }
        assertEquals("1", backend.lastPost("appapi/get_group_building")!!.fields["page"])

        // The chart at position 1 belongs to 乙楼, which is passed whole as a serialized
        // BuildingBean in the building extra.
        tapChart(grid, 1)
        val started = shadowOf(cloud).nextStartedActivity
        assertEquals(CompanyActivity::class.java.name, started.component!!.className)
        assertEquals("乙楼", (started.getSerializableExtra("building") as BuildingBean).building_name)
    }

    @Test
    fun companiesFilterAndOpenACompanysPage() {
        startBackend(dataSet().apply {
            getJSONObject("answers")
                .put("appapi/get_group_building", JSONObject().put("status", 1).put("list", JSONArray().put(building("5", "甲楼"))))
                .put("appapi/get_company_type", JSONObject().put("status", 1)
                    .put("list", JSONArray().put(JSONObject().put("id", "7").put("company_type", "商场"))))
                .put("appapi/get_building_company", JSONArray()
                    .put(JSONObject().put("when", JSONObject().put("company_name", "无")).put("answer", JSONObject().put("status", 1).put("list", JSONArray())))
                    .put(JSONObject().put("when", JSONObject().put("company_type", "7")).put("answer", JSONObject().put("status", 1)
                        .put("list", JSONArray().put(company("21", "商场一")))))
                    .put(JSONObject().put("when", JSONObject()).put("answer", JSONObject().put("status", 1)
                        .put("list", JSONArray().put(company("11", "一号公司")).put(company("12", "二号公司"))))))
        })
        val cloud = Robolectric.buildActivity(CompanyCloudActivity::class.java, openFromMain("police", "智企云")).setup().get()
        val grid = cloud.findViewById<GridView>(R.id.buildingList)
        waitUntil("the building") { grid.adapter.count == 1 }
        tapChart(grid, 0)
        val activity = Robolectric.buildActivity(CompanyActivity::class.java, shadowOf(cloud).nextStartedActivity).setup().get()
        val list = activity.findViewById<ListView>(R.id.company_list)
        val type = activity.findViewById<Spinner>(R.id.sp_company_type)
        // The type spinner shows one more entry than the single seeded type, so position 1 is type
        // id 7.
        waitUntil("the companies and types") { list.adapter.count == 2 && type.adapter.count == 2 }
        assertEquals("甲楼", activity.findViewById<TextView>(R.id.title_text).text.toString())
        // The company request is keyed by the tapped building's id, 5.
        assertEquals("5", backend.lastPost("appapi/get_building_company")!!.fields["building_id"])

        type.setSelection(1)
        // The colour filter is posted as its spinner position, 3.
        activity.findViewById<Spinner>(R.id.sp_company_color).setSelection(3)
        activity.findViewById<TextView>(R.id.tv_search).performClick()
        waitUntil("the filtered list") { list.adapter.count == 1 }
        backend.lastPost("appapi/get_building_company")!!.fields.let {
            assertEquals("7", it["company_type"])
            assertEquals("3", it["company_color"])
        }

        // Tapping a row opens a dialog. Its company-info area opens ChangeInfoActivity with the
        // row's company_id as companyID.
        shadowOf(list).performItemClick(0)
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.ll_company_info).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ChangeInfoActivity::class.java.name, started.component!!.className)
        assertEquals("21", started.getStringExtra("companyID"))

        type.setSelection(0)
        activity.findViewById<EditText>(R.id.et_company_name).setText("无")
        activity.findViewById<TextView>(R.id.tv_search).performClick()
        // The name 无 fits the empty-list case. The list is emptied to zero rows and the no-data
        // toast appears.
        waitUntil("暂无数据") { ShadowToast.getTextOfLatestToast() == "暂无数据" && list.adapter.count == 0 }
    }
}
