/*
 * Tests WorkTimeActivity, which shows the duty week stored under "work_time" in prefs instead of
 * fetching it. openWorkTime scripts the week reply, opens the guard's profile screen, and waits
 * until the week is stored. It then follows the work_time link. Each day is one "start,end" entry.
 */
package com.evsara.security.activity

import android.view.View
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.StandInTest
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
class WorkTimeActivityTest : StandInTest() {

    /** The guard's 我的 -> 值班时间, after MainActivity fetched the week ([week] null: no answer). */
    private fun openWorkTime(week: JSONArray?): WorkTimeActivity {
        startBackend(dataSet().apply {
            // With week null, no reply is registered for get_security_worktime.
            if (week != null) getJSONObject("answers").put("appapi/get_security_worktime", JSONObject().put("status", 1).put("work_week", week))
        })
        val info = Robolectric.buildActivity(UserInfoActivity::class.java, openFromMain("guard", "我的")).setup().get()
        // The wait is skipped when there is no reply to store.
        waitUntil("the week") { week == null || prefs.getString("work_time", "") != "" }
        info.findViewById<View>(R.id.work_time).performClick()
        return Robolectric.buildActivity(WorkTimeActivity::class.java, shadowOf(info).nextStartedActivity).setup().get()
    }

    private fun text(activity: WorkTimeActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun theWeekThatMainFetchedIsShownDayByDay() {
        // Index 0 is Sunday and is shown in time7, and indexes 1 to 6 are shown in time1 to time6.
        // "0:00,0:00" reads as a rest day, and "20:00,8:00" has an end earlier than its start, so
        // it ends on the next day.
        val week = JSONArray(listOf("0:00,0:00", "8:00,17:00", "20:00,8:00", "8:00,17:00", "8:00,17:00", "8:00,17:00", "9:00,12:00"))
        val screen = openWorkTime(week)
        assertEquals(week.toString(), prefs.getString("work_time", ""))
        assertEquals("周日休息", text(screen, R.id.time7))
        assertEquals("周一  8:00 - 17:00", text(screen, R.id.time1))
        assertEquals("周二  20:00 -  周三  8:00", text(screen, R.id.time2))
        assertEquals("周六  9:00 - 12:00", text(screen, R.id.time6))
    }

    @Test
    fun noWeekAsksToReopenTheApp() {
        openWorkTime(null)
        // With nothing stored, the toast is already there straight after setup.
        assertEquals("未获取值班时间，请重新打开APP！", ShadowToast.getTextOfLatestToast())
    }
}
