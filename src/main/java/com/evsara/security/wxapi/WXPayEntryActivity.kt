/*
 * Receives results that the WeChat SDK delivers by intent, whether at creation or when a new
 * intent reaches the running activity. Each intent goes through handleIntent, which calls back
 * onReq or onResp. onResp reacts only to type 5 responses, shows a toast for the listed codes and
 * then finishes.
 */
package com.evsara.security.wxapi

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.evsara.security.utils.ToastUtil
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zhy.autolayout.AutoLayoutActivity

class WXPayEntryActivity : AutoLayoutActivity(), IWXAPIEventHandler {
    private lateinit var api: IWXAPI
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID")
        api.handleIntent(intent, this)
        api.registerApp("YOUR_WECHAT_APP_ID")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Storing the new intent first makes handleIntent and any later getIntent call see this
        // delivery, not the one that created the activity.
        this.intent = intent
        api.handleIntent(this.intent, this)
    }

    override fun onReq(req: BaseReq?) {
        Log.d("onReq", "onPayFinish, errCode = " + req!!.type)
    }

    override fun onResp(resp: BaseResp?) {
        Log.d("onResp", "onPayFinish, errCode = " + resp!!.errCode)

        // Responses of any other type return early and leave the activity open.
        if (resp!!.type != 5)
            return
        // resp.errCode: 0 支付成功, -1 支付错误, -2 用户取消
        when (resp!!.errCode) {
            -1 -> {
                ToastUtil.showToast(this,"支付错误"+resp!!.errCode)
                Log.e("onResp", "onResp: resp.errCode = -1  支付错误")
            }
            0 -> {
                ToastUtil.showToast(this,"支付成功")
                Log.e("onResp", "onResp: resp.errCode = 0   支付成功")
            }
            -2 -> {
                Log.e("onResp", "onResp: resp.errCode = -2  用户取消")
                ToastUtil.showToast(this,"用户取消"+resp!!.errCode)
            }
        }
        // Every type 5 response reaches this line, including codes outside the three cases, which
        // finish without a toast.
        finish()

    }

}
