/*
 * Tests the company's annual fee payment, opened from 我的 → 设置 → 年费支付. The fee answer sets 300 per
 * year. Choosing a term multiplies that fee to give the amount, and paying posts company_fee_order
 * with the method, years, amount and company id. Alipay is the method used unless WeChat is
 * tapped, and each test checks the pay_method posted for its method.
 */
package com.evsara.security.activity.company

import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.activity.setting.SettingActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FeePayActivityTest : StandInTest() {

    /** The company's 设置 -> 年费支付, with the fee answered. */
    private fun openFeePay(order: JSONObject): FeePayActivity {
        // Every test gets the same fee answer (300 a year, unpaid), and only the order answer
        // differs.
        startBackend(dataSet().apply {
            getJSONObject("answers").put("appapi/company_fee_order", order)
                .put("appapi/get_company_fee", JSONObject().put("status", 1).put("annual_fee", 300).put("annual_fee_status", "0").put("fee_due_time", "2027-01-01"))
        })
        openFromMain("company", "我的")
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // Taps the fee row in settings and builds FeePayActivity from the intent that tap started.
        setting.findViewById<View>(R.id.ll_company_fee).performClick()
        return Robolectric.buildActivity(FeePayActivity::class.java, shadowOf(setting).nextStartedActivity).setup().get()
    }

    private fun text(activity: FeePayActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun threeYearsByAlipayAnswerUnpaid() {
        val pay = openFeePay(JSONObject().put("status", 1).put("order_pay_info", "alipay-order"))
        waitUntil("the fee") { text(pay, R.id.tv_indate) == "有效期至：2027-01-01" }
        assertEquals("300.0元/年", text(pay, R.id.tv_per_year))
        // Spinner position 2 is a three-year term. The main looper has to run idle before the
        // selection's change reaches the amount: 300.0 × 3 = 900.0元.
        pay.findViewById<Spinner>(R.id.sp_year_limit).setSelection(2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("900.0元", text(pay, R.id.tv_amount))

        pay.findViewById<View>(R.id.bt_right_now_pay_money).performClick()
        waitUntil("支付未完成") { ShadowToast.getTextOfLatestToast() == "支付未完成" }
        val order = backend.lastPost("appapi/company_fee_order")!!.fields
        // The default method sends pay_method 2, the term sends annual_year 3, and pay_money 900.0
        // matches the shown amount.
        assertEquals("2", order["pay_method"])
        assertEquals("3", order["annual_year"])
        assertEquals("900.0", order["pay_money"])
        assertEquals("10", order["company_id"])
    }

    @Test
    fun weChatIsAskedWithTheOrdersPayRequest() {
        // Here order_pay_info is an object, and tapping ll_wechat before paying switches the
        // posted pay_method to 1.
        val pay = openFeePay(JSONObject().put("status", 1).put("order_pay_info", JSONObject().put("appid", "wx1").put("prepayid", "p1")))
        waitUntil("the fee") { text(pay, R.id.tv_per_year) == "300.0元/年" }
        pay.findViewById<View>(R.id.ll_wechat).performClick()
        pay.findViewById<View>(R.id.bt_right_now_pay_money).performClick()
        waitUntil("the order") { backend.lastPost("appapi/company_fee_order") != null }
        assertEquals("1", backend.lastPost("appapi/company_fee_order")!!.fields["pay_method"])
    }
}
