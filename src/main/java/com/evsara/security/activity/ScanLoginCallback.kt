/*
 * Every reply that parses is passed to the login check, and then its msg is toasted whatever the
 * status, so success and refusal are shown the same way here; network and parse errors get the
 * shared ToastUtil messages.
 */
package com.evsara.security.activity

import android.app.Activity
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.ToastUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * 扫码登录请求（MainActivity）的回调：提示服务器返回的结果
 */
class ScanLoginCallback(private val activity: Activity) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        ToastUtil.showNetErrorToast(activity)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val json = JSONObject(response.body!!.string())
            ActivityManager.checkIsLogin(activity, json)
            ToastUtil.showToast(activity, json.optString("msg"))
        } catch (e: JSONException) {
            ToastUtil.showJsonErrorToast(activity)
        }
    }
}
