/*
 * Checks the company's labour-demand form against a scripted answer for appapi/add_labor_demand.
 * fillAndSubmit sets that answer, opens JobRequestActivity from the company main menu, fills in
 * the title, salary, unit and phone, and submits. A status 1 answer shows its msg and closes the
 * screen; a status 0 answer shows its msg and keeps the form.
 */
package com.evsara.security.activity

import android.widget.Button
import android.widget.EditText
import com.evsara.security.R
import com.evsara.security.StandInTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class JobRequestActivityTest : StandInTest() {

    /**
     * Starts a fresh backend on each call, so each test has only its own answer for the demand.
     */
    private fun fillAndSubmit(answer: JSONObject): JobRequestActivity {
        startBackend(dataSet().apply { getJSONObject("answers").put("appapi/add_labor_demand", answer) })
        val intent = openFromMain("company", "用工需求")
        assertEquals(JobRequestActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(JobRequestActivity::class.java, intent).setup().get()
        screen.findViewById<EditText>(R.id.title).setText("门岗保安")
        screen.findViewById<EditText>(R.id.salary).setText("4000")
        screen.findViewById<EditText>(R.id.unit).setText("元/月")
        screen.findViewById<EditText>(R.id.telephone).setText("13900000000")
        screen.findViewById<Button>(R.id.submit).performClick()
        return screen
    }

    @Test
    fun sendsTheDemandAndClosesOnSuccess() {
        val screen = fillAndSubmit(JSONObject().put("status", 1).put("msg", "发布成功"))
        waitUntil("the answer") { screen.isFinishing }
        val post = backend.lastPost("appapi/add_labor_demand")!!.fields
        assertEquals("门岗保安", post["title"])
        assertEquals("元/月", post["salary_unit"])
        assertEquals("13900000000", post["telephone"])
        // company_id 10 is not typed into the form; it comes with the logged-in company account.
        assertEquals("10", post["company_id"])
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aRefusedDemandKeepsTheForm() {
        val screen = fillAndSubmit(JSONObject().put("status", 0).put("msg", "请填写岗位描述"))
        waitUntil("the answer") { ShadowToast.getTextOfLatestToast() == "请填写岗位描述" }
        assertFalse(screen.isFinishing)
        // The refusal came from the server: the post was sent, so no local check stopped it.
        assertTrue(backend.lastPost("appapi/add_labor_demand") != null)
    }
}
