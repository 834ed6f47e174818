/*
 * Robolectric tests that drive MainActivity for the guard, company and police roles, checking
 * toasts, dialogs, started activities and the posts the backend recorded. Each test fills
 * `answers` first. `openMain` then merges those answers into the data set, starts the backend,
 * saves the login and builds the activity. So every `answer` call has to come before `openMain`.
 * The fee and version tests change a JSONObject they already passed in, and expect the next pause
 * and resume to get the changed answer. Every controller goes into `opened` so that `closeMain`
 * can tear it down after the test.
 */
package com.evsara.security.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.GridView
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.activity.company.FeePayActivity
import com.evsara.security.activity.start.LoginActivity
import com.evsara.security.database.DatabaseHelper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : StandInTest() {

    /**
     * Every test starts with this version-check answer unless it calls `answer` for the same path.
     * The update test later gets this entry back by its path and changes its status.
     */
    private val answers = JSONObject().put("applogin/app_version_check", JSONObject().put("status", 2))

    /**
     * A test that destroys its own controller clears this list, so that `closeMain` does not
     * destroy it a second time.
     */
    private val opened = ArrayList<ActivityController<MainActivity>>()

    /**
     * `JSONObject.put` replaces any earlier entry, so the last answer given for a path is the one
     * used.
     */
    private fun answer(path: String, json: JSONObject) = answers.put(path, json)

    /** Ends the guard's location timer, which would otherwise post into the next test. */
    @After
    fun closeMain() = opened.forEach { it.pause().stop().destroy() }

    /** The stand-in with [answers]; [user] logged in and MainActivity opened. */
    private fun openMain(user: String): ActivityController<MainActivity> {
        // A key in `answers` overwrites the data set's entry for the same path. Paths that are not
        // in `answers` keep the data set's entry.
        startBackend(dataSet().apply {
            val all = getJSONObject("answers")
            answers.keys().forEach { all.put(it, answers.get(it)) }
        })
        // The login is saved before the activity is built, so its setup sees a logged-in user and
        // not an empty login.
        saveLogin(user)
        // `setup()` takes the activity through create, start and resume, so the startup requests
        // are sent before this returns.
        return Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().also { opened.add(it) }
    }

    private val locationManager get() = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    /**
     * The sign test expects "118.78" in the upload and "32.05" as `sign_lat`, so changing these
     * numbers means changing those assertions too.
     */
    private fun fix() = Location(LocationManager.NETWORK_PROVIDER).apply {
        latitude = 32.05; longitude = 118.78; time = System.currentTimeMillis()
    }

    /** A guard who lets the app use the location, with only the network provider on. */
    private fun guardWithLocation() {
        // Both location permissions are granted, GPS is turned off and only the network provider
        // is on. That makes the network provider the one the tests watch for listeners and feed
        // fixes into.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    @Test
    fun onDutySignUploadsTheLocationThenSigns() {
        // The first tap comes before any fix exists. Pressing the dialog's negative button goes
        // ahead with signing, and that gives the no-location toast.
        guardWithLocation()
        answer("applogin/get_collreport_time", JSONObject().put("status", 1).put("report_interval_time", 600).put("collect_interval_time", 60))
        answer("appapi/security_sign", JSONObject().put("status", 1).put("msg", "打卡成功"))
        val main = openMain("guard").get()
        val noFix = "暂未获取到当前位置，请稍后再试！"
        tapGrid(main, "打卡上班")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil(noFix) { ShadowToast.getTextOfLatestToast() == noFix }

        // The fix is only simulated once a listener is registered on the network provider. A fix
        // sent before that reaches no listener.
        waitUntil("the location client") { locationManager.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isNotEmpty() }
        locationManager.simulateLocation(fix())
        // Each round clears the toast, taps the tile, confirms again and runs the main looper. The
        // loop ends once the toast is something other than the no-fix text, meaning the activity
        // has the fix.
        waitUntil("the fix") {
            ShadowToast.reset()
            tapGrid(main, "打卡上班")
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast() != noFix
        }
        waitUntil("打卡成功") { ShadowToast.getTextOfLatestToast() == "打卡成功" }
        // The upload must carry the fix's longitude, 118.78. The sign post must carry `sign_type`
        // "1" and the fix's latitude.
        assertTrue(backend.posts.any { it.path == "appapi/upload_lonlat" && it.fields["lon"] == "118.78" })
        val sign = backend.lastPost("appapi/security_sign")!!.fields
        assertEquals("1", sign["sign_type"])
        assertEquals("32.05", sign["sign_lat"])
    }

    @Test
    fun theCollectedLocationsAreUploadedInTheirInterval() {
        guardWithLocation()
        // A last known location lets the collector take a fix without a simulated update.
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix())
        // Small report and collect intervals (2 and 1) let the first upload arrive within the
        // wait.
        answer("applogin/get_collreport_time", JSONObject().put("status", 1).put("report_interval_time", 2).put("collect_interval_time", 1))
        openMain("guard")
        waitUntil("the upload") { backend.lastPost("appapi/upload_lonlat") != null }
        val sent = backend.lastPost("appapi/upload_lonlat")!!.fields
        assertEquals(LocationManager.NETWORK_PROVIDER, sent["upload_type"])
        assertEquals("token-guard", sent["token"])
    }

    @Test
    fun aFailedIntervalAnswerAsksToReopen() {
        guardWithLocation()
        // A status of 0 in the interval answer should bring up the reopen dialog. Its positive
        // button finishes the activity.
        answer("applogin/get_collreport_time", JSONObject().put("status", 0).put("msg", ""))
        val main = openMain("guard").get()
        waitUntil("the dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("位置初始化出错，请重新打开APP！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.isFinishing)
    }

    @Test
    fun anIntervalRequestWithoutNetworkSaysSo() {
        guardWithLocation()
        // This builds the activity directly instead of through `openMain`. The backend runs with
        // the default data set and the network is cut before the interval request is made. The
        // controller is still added to `opened` so that it gets torn down.
        startBackend()
        saveLogin("guard")
        cutNetwork()
        opened.add(Robolectric.buildActivity(MainActivity::class.java, Intent()).setup())
        waitUntil("网络出错") { ShadowToast.getTextOfLatestToast() == "网络出错，请稍后重试！" }
    }

    @Test
    fun aGuardWithoutLocationAndAnEmptySiteCloseWithoutACrash() {
        // The first open and close is as a guard with no location permission, and it must not
        // throw. Removing "website" then makes the next `create()` finish at once and start
        // LoginActivity. Only `create()` runs here, and the controller is destroyed directly
        // rather than through `opened`.
        openMain("guard").pause().stop().destroy()
        opened.clear()
        prefs.edit().remove("website").apply()
        val left = Robolectric.buildActivity(MainActivity::class.java, Intent()).create()
        assertTrue(left.get().isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(left.get()).nextStartedActivity.component!!.className)
        left.destroy()
    }

    @Test
    fun aCompanyStopsItsLocationClientOnExit() {
        // The company role with the network provider on should register a location listener when
        // it opens. Destroying the activity should leave no listener.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val controller = openMain("company")
        assertTrue(locationManager.locationUpdateListeners.isNotEmpty())
        controller.pause().stop().destroy()
        opened.clear()
        assertTrue(locationManager.locationUpdateListeners.isEmpty())
    }

    @Test
    fun aScannedCodeLogsInOnTheWebAndTheNewestMessageScrolls() {
        answer("appapi/scan_login", JSONObject().put("status", 1).put("msg", "登录成功"))
        answer("appapi/get_police_news", JSONObject().put("status", 1).put("news_list", JSONArray().put(JSONObject().put("send_content", "今晚加强巡逻"))))
        // The news answer has a single item, and its `send_content` should appear in the scrolling
        // text.
        val main = openMain("company").get()
        waitUntil("the message") { main.findViewById<TextView>(R.id.scroll_text).text.toString() == "今晚加强巡逻" }

        tapGrid(main, "扫码登录")
        // The scan tile starts ScanActivity for a result. The test hands back result code 2 with
        // `SCAN_DATA`, and confirming the dialog posts that string as `scan_token`.
        val scan = shadowOf(main).nextStartedActivityForResult
        assertEquals(ScanActivity::class.java.name, scan.intent.component!!.className)
        shadowOf(main).receiveResult(scan.intent, 2, Intent().putExtra("SCAN_DATA", "web-login-token"))
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("确认登录？", shadowOf(confirm).title)
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("登录成功") { ShadowToast.getTextOfLatestToast() == "登录成功" }
        assertEquals("web-login-token", backend.lastPost("appapi/scan_login")!!.fields["scan_token"])
    }

    @Test
    fun theRegionsGoIntoTheTablesAndResolveUnderTheirParent() {
        // Both provinces hold a city with the same name, and each city holds a district with the
        // same name. So a lookup only finds the right id if it goes through the parent id.
        val district = { id: String, name: String -> JSONObject().put("district_id", id).put("district_name", name) }
        answer("appapi/get_area_list", JSONObject().put("status", 1).put("all_area_list", JSONArray()
            .put(JSONObject().put("pro_id", "32").put("pro_name", "江苏省").put("city_list", JSONArray()
                .put(JSONObject().put("city_id", "3201").put("city_name", "南京市").put("district_list", JSONArray().put(district("320102", "玄武区"))))))
            .put(JSONObject().put("pro_id", "99").put("pro_name", "别省").put("city_list", JSONArray()
                .put(JSONObject().put("city_id", "9901").put("city_name", "南京市").put("district_list", JSONArray().put(district("990102", "玄武区"))))))))
        openMain("company")
        // The region load is taken as done once the "first" preference reads false.
        waitUntil("the regions") { !prefs.getBoolean("first", true) }

        val db = DatabaseHelper(app, "province.db", null, 1).readableDatabase
        // `id` returns the "id" column of the first matching row, or "0" when no row matches.
        // Example: the province named 江苏省 gives "32", the city under 32 gives "3201", the district
        // under 3201 gives "320102", and the same district name under "9999" gives "0".
        fun id(table: String, where: String, vararg args: String): String =
            db.query(table, arrayOf("id"), where, args, null, null, null).use { if (it.moveToNext()) it.getString(0) else "0" }
        val cityId = id("city", "name=? and provinceId=?", "南京市", id("province", "name=?", "江苏省"))
        assertEquals("3201", cityId)
        assertEquals("320102", id("district", "name=? and cityId=?", "玄武区", cityId))
        assertEquals("0", id("district", "name=? and cityId=?", "玄武区", "9999"))
    }

    @Test
    fun anExpiredFeeBlocksTheGridAndLeadsToPayment() {
        // `annual_fee_status` "1" with `diff_day` 0 should show a dialog that cannot be cancelled.
        // While it shows, tapping a grid tile starts nothing.
        val fee = JSONObject().put("status", 1).put("annual_fee_status", "1").put("annual_fee", 300).put("diff_day", 0)
        answer("appapi/get_company_fee", fee)
        val controller = openMain("company")
        val main = controller.get()
        waitUntil("the fee dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val expired = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("系统服务已到期，请续费！", shadowOf(expired).title)
        assertFalse(shadowOf(expired).isCancelable)
        tapGrid(main, "消息")
        assertNull(shadowOf(main).nextStartedActivity)

        // The negative button opens FeePayActivity. The `annual_fee` of 300 reaches it as the
        // double extra "fee".
        expired.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val pay = shadowOf(main).nextStartedActivity
        assertEquals(FeePayActivity::class.java.name, pay.component!!.className)
        assertEquals(300.0, pay.getDoubleExtra("fee", 0.0), 0.0)

        // The test changes the same fee object to status "3" with 5 days left. The next resume
        // should ask again and show the reminder with the number 5 in its title.
        fee.put("annual_fee_status", "3").put("diff_day", 5)
        controller.pause().resume()
        waitUntil("the reminder") { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "系统服务即将在5天后到期。" }
    }

    @Test
    fun aPushMarksItsTileUntilTheTileIsTapped() {
        // This sends a push message broadcast with the given extras JSON. The first push comes
        // while no main screen is open and must pass without marking anything.
        val push = { extras: String -> app.sendBroadcast(Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_EXTRA, extras)) }
        push("{}") // no grid open: nothing to mark
        shadowOf(Looper.getMainLooper()).idle()
        guardWithLocation()
        val main = openMain("guard").get()
        val grid = main.findViewById<GridView>(R.id.gird_view)
        // `marked` lists the `TEXT` of each grid item whose "check" is true.
        val marked = { (0 until grid.adapter.count).map { grid.adapter.getItem(it) as Map<*, *> }.filter { it["check"] == true }.map { it["TEXT"] } }
        // Extras with a "title" mark the messages tile, and extras with an "order_id" mark the
        // task tile. Each mark stays until that tile is tapped.
        for ((extras, tile) in listOf("{\"title\":\"通知\"}" to "消息", "{\"order_id\":\"11\"}" to "任务")) {
            push(extras)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf(tile), marked())
            tapGrid(main, tile)
            assertEquals(emptyList<Any>(), marked())
        }
    }

    @Test
    fun theUpdateCheckOffersTheNewVersion() {
        // Installed version 1.0 against server version 9.9 should bring up the update dialog
        // showing both versions. Its cancel button closes the dialog.
        installVersion("1.0")
        answer("applogin/app_version_check", JSONObject().put("status", 1).put("app_version", "9.9"))
        val controller = openMain("police")
        waitUntil("the update dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val update = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("最新版本为：9.9", update.findViewById<TextView>(R.id.tv_latest_version).text.toString())
        assertEquals("当前版本为：1.0", update.findViewById<TextView>(R.id.tv_now_version).text.toString())
        update.findViewById<android.view.View>(R.id.bt_cancel).performClick()
        assertFalse(update.isShowing)

        // Setting status 0 on the same answer makes the check on the next resume fail with a
        // toast.
        answers.getJSONObject("applogin/app_version_check").put("status", 0)
        controller.pause().resume()
        waitUntil("获取更新失败！") { ShadowToast.getTextOfLatestToast() == "获取更新失败！" }
    }
}
