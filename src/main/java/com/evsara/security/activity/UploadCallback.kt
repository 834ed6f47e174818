/*
 * Reports one PeopleActivity photo upload. Status 1 sends slot as the message what to
 * activity.handler, and PeopleHandler sets check[slot] and calls sendForSubmit once checkUpload is
 * true. Any other status, or a network failure, dismisses uploadDialog and resets the upload
 * files.
 */
package com.evsara.security.activity

import android.widget.Toast

import com.evsara.security.utils.ActivityManager

import java.io.File
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Result of one photo upload of PeopleActivity; slot is the photo's slot in activity.check.
 */
class UploadCallback(val filePath: String, val activity: PeopleActivity, private val slot: Int) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        File(filePath).delete()
        activity.runOnUiThread {
            activity.uploadDialog.dismiss()
            Toast.makeText(activity.applicationContext, "网络访问出错，请稍后重试！", Toast.LENGTH_SHORT).show()
            activity.resetUploadFile()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // Deleting before the body is read means the local copy is removed even when parsing
            // then fails.
            File(filePath).delete()
            val jsonObject = JSONObject(response.body!!.string())
            ActivityManager.checkIsLogin(activity, jsonObject)
            if (jsonObject.optInt("status") == 1) {
                activity.handler.sendEmptyMessage(slot)
            } else {
                activity.runOnUiThread {
                    activity.uploadDialog.dismiss()
                    activity.resetUploadFile()
                    activity.cancelAllClient()
                    Toast.makeText(activity.applicationContext, "照片上传失败！", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: JSONException) {
            // A malformed body only shows a toast; uploadDialog and the upload files are left as
            // they are.
            activity.runOnUiThread {
                Toast.makeText(activity.applicationContext, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
