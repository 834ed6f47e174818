/*
 * Robolectric tests for guard patrols: signing in at a scanned point, picking a point from a list
 * when the scan is unreadable, and walking a patrol that arrives as a message. ScanPatrolActivity
 * starts ScanActivity for a result and acts on its result code and SCAN_DATA text. A readable
 * point leads to PatrolSignInActivity, which posts the point with the current fix to
 * appapi/upload_lonlat. A patrol message carries its points in coordinatelist as lon,lat pairs,
 * and PatrolActivity shows its sign-in button only while a point is in reach. Fixes come from
 * FieldDevice.gpsFix or a simulated location, so whether a fix is given before a screen is built
 * decides what each test sees.
 */
package com.evsara.security.activity.security

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.activity.MessageActivity
import com.evsara.security.activity.ScanActivity
import com.evsara.security.bean.MessageBean
import com.evsara.security.bean.PatrolPointBean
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PatrolTest : StandInTest() {

    /**
     * Page 1 of the point list has 东门 (id 5) and 西门 (id 6), and any other post gets an empty list;
     * [signIn], when given, becomes the answer to sign-in posts.
     */
    private fun answers(signIn: JSONObject? = null) = dataSet().apply {
        getJSONObject("answers").put("appapi/get_patrol_point", JSONArray()
            .put(JSONObject().put("when", JSONObject().put("page", "1")).put("answer", JSONObject().put("status", 1)
                .put("patrol_point_list", JSONArray().put(JSONObject().put("patrol_point_id", "5").put("patrol_point_name", "东门"))
                    .put(JSONObject().put("patrol_point_id", "6").put("patrol_point_name", "西门")))))
            .put(JSONObject().put("answer", JSONObject().put("status", 1).put("patrol_point_list", JSONArray()))))
        if (signIn != null) getJSONObject("answers").put("appapi/upload_lonlat", signIn)
    }

    /** Opens 巡更签到 from the grid and answers its scan with [resultCode] and [text]. */
    private fun scan(resultCode: Int, text: String?): ScanPatrolActivity {
        val activity = Robolectric.buildActivity(ScanPatrolActivity::class.java, openFromMain("guard", "巡更签到")).setup().get()
        // The scan screen must be started for a result, and this pending request is answered
        // below.
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ScanActivity::class.java.name, scan.intent.component!!.className)
        // The result goes back with [resultCode] and the scanned [text] as SCAN_DATA, which may be
        // null.
        shadowOf(activity).receiveResult(scan.intent, resultCode, Intent().putExtra("SCAN_DATA", text))
        return activity
    }

    private fun signIn(intent: Intent): PatrolSignInActivity {
        val activity = Robolectric.buildActivity(PatrolSignInActivity::class.java, intent).setup().get()
        activity.findViewById<Button>(R.id.sign_in).performClick()
        return activity
    }

    /** A 巡更 message with the points [points] among the guard's messages. */
    private fun messages(points: String) = dataSet().apply {
        // The single news item carries the patrol's points in coordinatelist, which the tapped
        // message passes on as send_lat.
        getJSONObject("answers").put("appapi/get_police_news", JSONObject().put("status", 1).put("count", "1").put("pageside", "15")
            .put("data", JSONArray()).put("no_read_count", 0).put("news_list", JSONArray().put(JSONObject().put("news_id", "9")
                .put("send_type", "5").put("send_title", "巡更任务").put("is_reading", "1").put("coordinatelist", points))))
    }

    /** Opens 消息 from the grid and taps the patrol message, as the guard does. */
    private fun openPatrol(): PatrolActivity {
        val messages = Robolectric.buildActivity(MessageActivity::class.java, openFromMain("guard", "消息")).setup().get()
        val list = messages.findViewById<ListView>(R.id.message_list)
        waitUntil("the messages") { list.adapter.count == 1 }
        shadowOf(list).performItemClick(0)
        val intent = shadowOf(messages).nextStartedActivity
        // The first point "118.8,32.05;" is 12 characters long, so take(12) checks that it reaches
        // the bean as written.
        assertEquals("118.8,32.05;", (intent.getSerializableExtra("message") as MessageBean).send_lat.take(12))
        // The fix is given before PatrolActivity is built, at the first point, in lat, lon order
        // where the list uses lon,lat.
        FieldDevice.gpsFix(32.05, 118.8)
        return Robolectric.buildActivity(PatrolActivity::class.java, intent).setup().get()
    }

    @Test
    fun scannedPointIsSignedInWhereTheGuardStands() {
        startBackend()
        // Result code 2 with a point in JSON makes the scan screen finish and start the sign-in
        // screen for 东门.
        val activity = scan(2, "{\"id\":\"5\",\"name\":\"东门\",\"status\":\"1\"}")
        // The fix is given before the sign-in screen is built and clicked, so the post carries
        // these coordinates.
        FieldDevice.gpsFix(32.05, 118.8)
        assertTrue(activity.isFinishing)
        val sign = signIn(shadowOf(activity).nextStartedActivity)
        assertEquals("东门", sign.findViewById<TextView>(R.id.patrol_name).text.toString())
        waitUntil("the sign-in") { sign.isFinishing }
        assertEquals("签到成功", ShadowToast.getTextOfLatestToast())
        val post = backend.lastPost("appapi/upload_lonlat")!!.fields
        assertEquals(listOf("5", "东门", "32.05", "118.8"), listOf(post["patrol_point_id"], post["patrol_point_name"], post["lat"], post["lon"]))
    }

    @Test
    fun unreadableScanListsThePointsToPickFrom() {
        // Sign-in posts are refused with a msg of their own.
        startBackend(answers(JSONObject().put("status", 0).put("msg", "不在巡更点附近")))
        // Result code 0 with no text just closes the scan screen.
        assertTrue(scan(0, null).isFinishing)
        // Result code 2 with text that is not a point keeps the screen open and loads the point
        // list instead.
        val activity = scan(2, "not a point")
        val list = activity.findViewById<ListView>(R.id.patrol_list)
        waitUntil("the points") { list.adapter.count == 2 }
        assertEquals("1", backend.lastPost("appapi/get_patrol_point")!!.fields["page"])
        // Load more asks for page 2, which is empty, so the list keeps its two points.
        pullLayout(activity.findViewById(R.id.patrol_refresh), -1000f)
        waitUntil("the end of the list") { ShadowToast.getTextOfLatestToast() == "没有更多了" }
        assertEquals("2", backend.lastPost("appapi/get_patrol_point")!!.fields["page"])
        assertEquals(2, list.adapter.count)
        shadowOf(list).performItemClick(1)
        val picked = shadowOf(activity).nextStartedActivity
        // Tapping row 1 passes 西门 with id 6 as the bean extra.
        assertEquals(PatrolPointBean("6", "西门"), picked.getSerializableExtra("bean"))

        // This sign-in happens before any fix is given, so it is stopped with the no-location
        // toast.
        val noFix = signIn(picked)
        waitUntil("no fix") { ShadowToast.getTextOfLatestToast() == "暂未获取到当前位置，请稍后再试！" }
        FieldDevice.gpsFix(32.05, 118.8)
        // With a fix in place the sign-in is sent and refused, and the toast reads 签到失败！ rather
        // than the server's msg; neither sign-in screen finishes.
        val refused = signIn(picked)
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "签到失败！" }
        assertFalse(refused.isFinishing || noFix.isFinishing)

    }

    @Test
    fun morePointsReachTheListOnTheMainThread() {
        startBackend(answers().apply {
            // Putting at index 1 replaces the catch-all case with a page-2 answer holding one more
            // point, 南门.
            getJSONObject("answers").getJSONArray("appapi/get_patrol_point").put(1, case(JSONObject().put("page", "2"),
                JSONObject().put("status", 1).put("patrol_point_list", JSONArray().put(JSONObject().put("patrol_point_id", "7").put("patrol_point_name", "南门")))))
        })
        val activity = scan(2, "not a point")
        val list = activity.findViewById<ListView>(R.id.patrol_list)
        waitUntil("the points") { list.adapter.count == 2 }
        // The page-2 reply arrives before the main looper runs, so right after layout the list
        // still has two points.
        answeredBeforeLooper("appapi/get_patrol_point") { pullLayout(activity.findViewById(R.id.patrol_refresh), -1000f) }
        layOut(list)
        assertEquals(2, list.adapter.count) // the page waits for the main thread
        waitUntil("the next page") { list.adapter.count == 3 }
    }

    @Test
    fun patrolFromAMessageSignsEachPointInReach() {
        // The guard's first fix is at the first point; the second point lies 0.01 further in both
        // latitude and longitude.
        startBackend(messages("118.8,32.05;118.81,32.06;"))
        val activity = openPatrol()
        val button = activity.findViewById<Button>(R.id.sign_in)
        // The sign-in button appears only once a point is in reach.
        waitUntil("the first point in reach") { button.visibility == View.VISIBLE }
        button.performClick()
        // A successful sign-in hides the button until the next point comes in reach.
        waitUntil("the first sign-in") { button.visibility == View.GONE }
        assertEquals("签到成功", ShadowToast.getTextOfLatestToast())

        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A location update through the system LocationManager moves the guard to the second
        // point.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 32.06; longitude = 118.81 })
        waitUntil("the second point in reach") { button.visibility == View.VISIBLE }
        button.performClick()
        // Signing the last point ends the patrol with this toast, and the last post carries the
        // second point's latitude.
        waitUntil("the patrol's end") { ShadowToast.getTextOfLatestToast() == "已完成巡更任务！" }
        assertEquals("32.06", backend.lastPost("appapi/upload_lonlat")!!.fields["lat"])
    }

    @Test
    fun refusedPatrolSignInKeepsThePointOpen() {
        startBackend(messages("118.8,32.05;").apply {
            // The sign-in post is refused.
            getJSONObject("answers").put("appapi/upload_lonlat", JSONObject().put("status", 0).put("msg", "签到失败"))
        })
        val activity = openPatrol()
        val button = activity.findViewById<Button>(R.id.sign_in)
        waitUntil("the point in reach") { button.visibility == View.VISIBLE }
        button.performClick()
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "签到失败！" }
        // After the refusal the button stays visible, so the same point can be signed again.
        assertEquals(View.VISIBLE, button.visibility)
    }
}
