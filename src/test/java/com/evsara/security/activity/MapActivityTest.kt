/*
 * Robolectric tests of MapActivity, opened through the police main grid. `open` grants location
 * permission, turns GPS on and simulates a fix at 30.5, 114.3 before the activity is built. The
 * tests then check where the map centres, the fields posted for the map and search requests, the
 * toasts, and the navigation dialog. `answers` supplies the surroundings and search results, with
 * the map status chosen per test.
 */
package com.evsara.security.activity

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.ListView
import com.evsara.security.R
import com.evsara.security.StandInTest
import kotlinx.android.synthetic.main.activity_map.*
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowGeocoder
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MapActivityTest : StandInTest() {

    /**
     * The map answer holds one guard and one company near the fix. The search answer holds a
     * company at 30.6, 114.4. With `mapStatus` 1 the message is the success text; any other value
     * gives the failure text, which `anEmptySearchAndAFailedMap` expects as a toast.
     */
    private fun answers(mapStatus: Int = 1) = dataSet().apply {
        getJSONObject("answers")
            .put("appapi/app_map_info", JSONObject().put("status", mapStatus).put("msg", if (mapStatus == 1) "获取成功" else "获取失败")
                .put("all_security_list", JSONArray().put(JSONObject().put("name", "张保安").put("lat", "30.51").put("lon", "114.31").put("online_status", 1)))
                .put("all_company_list", JSONArray().put(JSONObject().put("company_name", "一号公司").put("lat", "30.52").put("lon", "114.32"))))
            .put("appapi/search_map_info", JSONObject().put("status", 1)
                .put("all_company_list", JSONArray().put(JSONObject().put("company_name", "一号公司").put("lat", "30.6").put("lon", "114.4"))))
    }

    private fun open(offline: Boolean = false): MapActivity {
        // The intent is the one the main grid starts for the surroundings tile. The network is cut
        // only after that, so only the map's own requests fail.
        val intent = openFromMain("police", "周边部署", "8")
        if (offline) cutNetwork()
        // The Geocoder is set as absent before the activity is built.
        ShadowGeocoder.setIsPresent(false)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The first test expects the map centred on this latitude and the map request to send this
        // longitude as "114.3".
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 30.5; longitude = 114.3; time = System.currentTimeMillis()
        })
        return Robolectric.buildActivity(MapActivity::class.java, intent).setup().get()
    }

    @Test
    fun showsTheSurroundingsThenASearchedCompanyAndItsNavigation() {
        startBackend(answers())
        val activity = open()
        waitUntil("the map around the fix") { activity.map_view.map.mapStatus.target?.latitude == 30.5 }
        assertEquals("114.3", backend.lastPost("appapi/app_map_info")!!.fields["lon"])

        // With the company option checked, the search is posted with `search_type` "1".
        activity.company.isChecked = true
        activity.search_text.setText("一号")
        activity.search_image.performClick()
        val list = activity.findViewById<ListView>(R.id.list_view)
        waitUntil("the companies found") { list.visibility == View.VISIBLE }
        assertEquals("1", backend.lastPost("appapi/search_map_info")!!.fields["search_type"])
        // Clicking the found row should move the map centre to that company's latitude, 30.6.
        shadowOf(list).performItemClick(0)
        waitUntil("the map around the company") { activity.map_view.map.mapStatus.target?.latitude == 30.6 }

        list.adapter.getView(0, null, list).findViewById<View>(R.id.navigation).performClick()
        // No Baidu map app is installed, so choosing it gives the install prompt instead of
        // starting an activity.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.baidu_map).performClick()
        assertEquals("请先安装百度地图客户端", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aCompanyWithoutCoordinatesOpensNoNavigation() {
        startBackend(answers().apply {
            getJSONObject("answers").put("appapi/search_map_info", JSONObject().put("status", 1)
                .put("all_company_list", JSONArray().put(JSONObject().put("company_name", "一号公司").put("lat", "").put("lon", ""))))
        })
        // Installing the Gaode package means the missing navigation is caused by the empty
        // coordinates, not by a missing app.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.autonavi.minimap"; applicationInfo = ApplicationInfo().apply { packageName = "com.autonavi.minimap" }
        })
        val activity = open()
        activity.company.isChecked = true
        activity.search_text.setText("一号")
        activity.search_image.performClick()
        val list = activity.findViewById<ListView>(R.id.list_view)
        waitUntil("the company found") { list.visibility == View.VISIBLE }
        list.adapter.getView(0, null, list).findViewById<View>(R.id.navigation).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.gaode_map).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aMapAnswerWithoutItsListsSaysNoneNearby() {
        // The map answer has a success status but neither list, and that should bring up the
        // nothing-nearby toast.
        startBackend(dataSet().apply { getJSONObject("answers").put("appapi/app_map_info", JSONObject().put("status", 1).put("msg", "获取成功")) })
        open()
        waitUntil("no companies") { ShadowToast.getTextOfLatestToast() == "附近暂无企业！" }
    }

    @Test
    fun aMapRequestWithoutNetworkSaysSo() {
        startBackend(answers())
        open(offline = true)
        waitUntil("网络出错") { ShadowToast.getTextOfLatestToast() == "网络出错，请稍后重试！" }
    }

    @Test
    fun anEmptySearchAndAFailedMap() {
        startBackend(answers(mapStatus = 0))
        val activity = open()
        waitUntil("the failure") { ShadowToast.getTextOfLatestToast() == "获取失败" }
        // After the failed map answer the centre stays at latitude 0.0, because the map was never
        // moved to the fix.
        assertEquals(0.0, activity.map_view.map.mapStatus.target!!.latitude, 0.0)
        // Searching with empty text gives the prompt toast right away, with no wait.
        activity.search_image.performClick()
        assertEquals("请先输入查询内容！", ShadowToast.getTextOfLatestToast())
    }
}
