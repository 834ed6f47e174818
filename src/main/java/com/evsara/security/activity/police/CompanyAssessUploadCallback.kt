/*
 * Handles the server's reply to one file upload for the company assessment. The local file is
 * deleted whatever the outcome. A status of 1 passes this upload's position to the activity's
 * handler, which marks that slot and submits once every slot is done. A network failure or any
 * other status dismisses the wait dialog and shows a toast. A reply that fails JSON parsing only
 * shows a toast.
 */
package com.evsara.security.activity.police

import android.util.Log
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
 * position must be a valid index into the activity's checkList, because the handler writes to that
 * slot.
 */
class CompanyAssessUploadCallback(val filePath: String,val activity:CompanyAssessActivity,private val position:Int) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        File(filePath).delete()
        // OkHttp runs this callback off the main thread, so dialog and toast work is posted with
        // runOnUiThread.
        activity.runOnUiThread {
            activity.waitDialog.dismiss()
            Toast.makeText(activity.applicationContext, "网络出错！", Toast.LENGTH_SHORT)
                .show()
        }
    }
    override fun onResponse(call: Call, response: Response) {
        try {
            File(filePath).delete()
            // string() reads and closes the whole body.
            val strMsg: String = response.body!!.string()
            Log.e("upload",strMsg+position.toString())
            val jsonObject = JSONObject(strMsg)
            ActivityManager.checkIsLogin(activity, jsonObject)
            if (jsonObject.optInt("status")==1) {
                // Hands the handler this upload's slot; it sets it on the main thread and submits
                // once every slot is true.
                activity.handler.sendEmptyMessage(position)
            } else {
                activity.runOnUiThread {
                    activity.waitDialog.dismiss()
                    Toast.makeText(
                        activity.applicationContext,
                        "上传失败！",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }catch (e:JSONException){
            activity.runOnUiThread {
                Toast.makeText(activity.applicationContext, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show()
            }
        }

    }
}
