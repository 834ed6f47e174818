/*
 * Lets a signed-in user create a temporary team, first loading their profile and then posting the
 * form. onCreate loads the profile through sendForUserInfo. A status-1 reply fills the start time
 * with the current device time and the leader with the user's name, then shows the form and submit
 * button. Submit checks two required fields, then sendForCreateGroup posts them with the prefilled
 * time and leader. Both requests carry the session uid, token and roleType held in MyApplication.
 */
package com.evsara.security.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.global.Global
import com.zhy.autolayout.AutoLayoutActivity
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.activity_create_group.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class CreateGroupActivity : AutoLayoutActivity() {
    /**
     * Set in onCreate before sendForUserInfo is called, because both requests read the session
     * fields from it while building their form bodies.
     */
    private lateinit var myApplication: MyApplication
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutID)
        myApplication = application as MyApplication
        sendForUserInfo()
        back_imageView.setOnClickListener { finish() }
        group_submit.setOnClickListener {
            // The checks run in this order, so with both fields blank only the task-content prompt
            // appears; text made only of spaces passes both checks.
            if (mission_content.text.toString() == "") {
                Toast.makeText(this, "请填写任务内容！", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else if (group_name.text.toString() == "") {
                Toast.makeText(this, "请填写班组名称！", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else {
                sendForCreateGroup()
            }
        }
    }
    private fun sendForCreateGroup() {
        var client = OkHttpClient()
        var requestBody = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("team_name", group_name.text.toString())
                .add("team_date_time", start_time.text.toString())
                .add("team_task_content", mission_content.text.toString())
                .add("team_headman_name", group_leader.text.toString())
                .build()
        // enqueue runs the call on OkHttp's background threads, so the callbacks below switch to
        // the main thread with runOnUiThread before closing the screen or showing a Toast.
        client.newCall(Request.Builder().post(requestBody).url(Global.WEBSITE + "appapi/create_temporary_team").build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                var responseData = response.body!!.string()
                try {
                    var jsonObject = JSONObject(responseData)
                    Log.e("11111111111", responseData)
                    // Status 1 closes the screen, while the server's msg is toasted for every
                    // reply that parses as JSON, so a rejection reason also reaches the user.
                    if (jsonObject.optInt("status") == 1) {
                        runOnUiThread { finish() }

                    }
                    runOnUiThread { Toast.makeText(this@CreateGroupActivity, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show() }


                } catch (e: JSONException) {
                }


            }
        })
    }

    private fun sendForUserInfo() {
        var client = OkHttpClient()
        var requestBody = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .build()
        // Sends only the session fields; the reply supplies the leader name used to prefill the
        // form.
        client.newCall(Request.Builder().post(requestBody).url(Global.WEBSITE + "appapi/get_security_info").build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

            }

            override fun onResponse(call: Call, response: Response) {
                var responseData = response.body!!.string()
                deal(responseData)
            }

            private fun deal(responseData: String) {
                try {
                    var jsonObject = JSONObject(responseData)
                    if (jsonObject.optInt("status") == 1) {
                        // optString returns a nested object's JSON text, so this parse works
                        // whether user_detail arrives as an object or as a string holding JSON.
                        var userDetail = JSONObject(jsonObject.optString("user_detail"))
                        runOnUiThread {
                            var simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            // Start time comes from the device clock when the reply arrives, in
                            // 24-hour form with seconds, and is later sent unchanged as
                            // team_date_time.
                            start_time.text = simpleDateFormat.format(Date(System.currentTimeMillis()))
                            group_leader.text = userDetail.optString("name")
                            // The form and submit button are set visible only here; a failed,
                            // non-JSON or non-1 reply leaves them as the layout defines them.
                            content_layout.visibility = View.VISIBLE
                            group_submit.visibility = View.VISIBLE
                        }
                    }

                } catch (e: JSONException) {

                }
            }
        })
    }

    private val layoutID: Int
        get() = R.layout.activity_create_group
}
