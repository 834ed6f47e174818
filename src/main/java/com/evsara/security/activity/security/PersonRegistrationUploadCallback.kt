/*
 * Handles the result of one photo upload. The local file at filePath is deleted first on every
 * path. A reply with status 1 passes position on to activity.handler. A network failure, any other
 * status, or a reply that is not valid JSON each reset the upload state, close the loading dialog
 * and show a toast on the UI thread.
 */
package com.evsara.security.activity.security

import android.util.Log

import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.ToastUtil

import java.io.File
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Answer to one photo upload of PersonRegistrationActivity: tells the handler its slot, or stops
 * the whole registration on failure.
 */
class PersonRegistrationUploadCallback(private val filePath: String, private val activity: PersonRegistrationActivity,
                                       private val position: Int) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        File(filePath).delete()
        activity.runOnUiThread {
            activity.resetUploadFile()
            activity.loadingDialog.dismiss()
            ToastUtil.showToast(activity, "网络出错，请稍后重试！")
        }
    }

    /**
     * OkHttp calls this on a background thread, so the failure branches post their UI work through
     * runOnUiThread.
     */
    override fun onResponse(call: Call, response: Response) {
        try {
            File(filePath).delete()
            val json = response.body!!.string()
            Log.e("upload_visitor_car", json + position)
            val jsonObject = JSONObject(json)
            ActivityManager.checkIsLogin(activity, jsonObject)
            if (jsonObject.optInt("status") == 1) {
                // The message's what is the slot index. The handler marks that slot done and
                // submits only once checkUpload finds every slot done.
                activity.handler.sendEmptyMessage(position)
            } else {
                activity.runOnUiThread {
                    activity.resetUploadFile()
                    // Only a rejected upload also calls cancelAllClient; the network-failure and
                    // JSON-error paths do not.
                    activity.cancelAllClient()
                    activity.loadingDialog.dismiss()
                    ToastUtil.showToast(activity, "上传失败！")
                }
            }
        } catch (e: JSONException) {
            activity.runOnUiThread {
                activity.resetUploadFile()
                activity.loadingDialog.dismiss()
                ToastUtil.showToast(activity, "系统出错，请联系管理员！")
            }
        }
    }
}
