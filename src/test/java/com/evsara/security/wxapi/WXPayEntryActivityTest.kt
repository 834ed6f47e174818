/*
 * Opens a fresh WXPayEntryActivity for each answer and passes the answer to onResp. It then runs
 * the main looper so that any toast and finish posted there take effect before the checks.
 */
package com.evsara.security.wxapi

import android.os.Looper
import com.evsara.security.StandInTest
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** WeChat hands the pay result to this screen: each pay answer is said and the screen closes. */
@RunWith(RobolectricTestRunner::class)
class WXPayEntryActivityTest : StandInTest() {

    private fun answer(resp: BaseResp): WXPayEntryActivity {
        val screen = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        screen.onResp(resp)
        shadowOf(Looper.getMainLooper()).idle()
        return screen
    }

    @Test
    fun eachPayResultIsSaidAndOtherAnswersAreLeft() {
        assertTrue(answer(PayResp().apply { errCode = 0 }).isFinishing)
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast())
        assertTrue(answer(PayResp().apply { errCode = -2 }).isFinishing)
        // Codes other than success are shown with the code appended: -2 as cancelled and -1 as an
        // error.
        assertEquals("用户取消-2", ShadowToast.getTextOfLatestToast())
        assertTrue(answer(PayResp().apply { errCode = -1 }).isFinishing)
        assertEquals("支付错误-1", ShadowToast.getTextOfLatestToast())
        // An answer that is not a PayResp, here a login answer, leaves the screen open.
        assertFalse(answer(SendAuth.Resp()).isFinishing)
    }
}
