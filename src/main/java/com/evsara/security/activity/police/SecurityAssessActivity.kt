/*
 * Shows the assessment items for one security guard and lets the user tick items and submit them
 * to the server. The guard is read from a JSON "data" intent extra. onCreate wires the views,
 * loads the items with sendForAssess, and hooks the submit button to sendForSubmit. The fields
 * list and check are parallel: index i of check is the tick state of row list[i]. Both are
 * appended together when items load, and the adapter's switch callback updates both at the same
 * index. initView must run before any request is sent, because it sets securityId.
 */
package com.evsara.security.activity.police

import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.adapter.AssessAdapter
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.ToastUtil
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class SecurityAssessActivity : AutoLayoutActivity() {

    /**
     * Rows shown by AssessAdapter, each a map with keys id, content, score and check; it shares
     * its indexes with check.
     */
    private val list = ArrayList<HashMap<String, String>>()
    /**
     * Tick state per row, kept in step with list; sendForSubmit reads only this, not the "check"
     * key in the row maps.
     */
    private val check = ArrayList<Boolean>()
    private lateinit var adapter: AssessAdapter
    private lateinit var myApplication: MyApplication
    /**
     * Guard id taken from the intent JSON; it is empty until initView runs, and it is sent in both
     * requests.
     */
    private var securityId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutID())
        ActivityManager.addActivity(this)
        myApplication = application as MyApplication
        // initView comes first because it sets securityId and creates the adapter that the load
        // reply later notifies.
        initView()
        sendForAssess()
        findViewById<Button>(R.id.submit).setOnClickListener {
            sendForSubmit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
    }

    private fun getLayoutID(): Int {
        return R.layout.activity_assess
    }

    private fun initView() {
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener {
            finish()
        }
        // The adapter holds this same list instance, so rows appended later appear after
        // notifyDataSetChanged without building a new adapter.
        adapter = AssessAdapter(this, list)
        findViewById<ListView>(R.id.assess_list).run {
            adapter = this@SecurityAssessActivity.adapter
        }
        adapter.setOnSwitchClickListener(object : AssessAdapter.OnSwitchClickListener{
            override fun onSwitchClick(position: Int, check: Boolean) {
                // position indexes both check and list; writing the Boolean and the matching "1"
                // or "0" string keeps the two collections in agreement.
                this@SecurityAssessActivity.check[position] = check
                list[position]["check"] = if (check) "1" else "0"
                adapter.notifyDataSetChanged()
            }
        })
        // Requires a "data" string extra holding a JSON object; without the extra the !! throws,
        // and a malformed string makes the JSONObject constructor throw.
        val json = JSONObject(intent.getStringExtra("data")!!)
        securityId = json.optString("id")
        findViewById<TextView>(R.id.security_name).text = json.optString("name")
        findViewById<TextView>(R.id.security_tel).text = json.optString("tel")
        findViewById<TextView>(R.id.security_idCard).text = json.optString("id_card")
        findViewById<TextView>(R.id.security_card).text = json.optString("security_id")
    }

    /**
     * Posts the session values from MyApplication together with securityId as a form; the reply
     * arrives on an OkHttp background thread.
     */
    private fun sendForAssess() {
        val client = OkHttpClient()
        val requestBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("security_id", securityId)
            .build()
        val request = Request.Builder()
            .url(Global.WEBSITE + "appapi/security_examine_list")
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val responseData = response.body!!.string()
                Log.e("11111111111111", responseData)
                // the list that the adapter shows changes on the UI thread only
                runOnUiThread { deal(responseData) }
            }

            override fun onFailure(call: Call, e: IOException) {
                ToastUtil.showNetErrorToast(applicationContext)
            }

            // A status other than "1" shows the server's msg and leaves the rows unchanged.
            // Otherwise each element of security_examine_list becomes one row plus one false tick.
            // For example, two elements append two rows and two false entries, so check.size stays
            // equal to list.size.
            private fun deal(responseData: String) {
                try {
                    val json = JSONObject(responseData)
                    ActivityManager.checkIsLogin(this@SecurityAssessActivity, json)
                    if (json.optString("status") != "1") {
                        runOnUiThread {
                            Toast.makeText(
                                this@SecurityAssessActivity,
                                json.optString("msg"),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        return
                    }
                    val array = json.optJSONArray("security_examine_list")
                    array?.run {
                        for (i in 0 until length()) {
                            // Each element is turned back into text and parsed again as an object;
                            // an element that is not an object throws a JSONException, which the
                            // catch below handles.
                            val data = JSONObject(get(i).toString())
                            val dataMap = hashMapOf(
                                Pair("id", data.optString("id")),
                                Pair("content", data.optString("examine_content")),
                                Pair("score", data.optString("examine_mark")),
                                Pair("check", data.optString("0"))
                            )
                            list.add(dataMap)
                            check.add(false)
                        }
                    }
                    // A missing array and an empty one both give the no-items toast; the refresh
                    // below still runs and fills the last-assessment labels.
                    if (array == null || array.length() == 0) {
                        runOnUiThread {
                            ToastUtil.showToast(this@SecurityAssessActivity, "暂无考核条例")
                        }
                    }
                    runOnUiThread {
                        adapter.notifyDataSetChanged()
                        // optString yields empty text when the last-assessment fields are absent
                        // from the reply.
                        findViewById<TextView>(R.id.tv_last_time).text = json.optString("last_examine_time")
                        findViewById<TextView>(R.id.tv_last_person).text = json.optString("last_examine_name")
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        Toast.makeText(this@SecurityAssessActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }
        })
    }

    /**
     * Sends the ids of the ticked rows; if nothing is ticked, no request is made.
     */
    private fun sendForSubmit() {
        // Comma-separated ids of the checked items
        var examineIds = ""
        // Example: with check [true, false, true] and row ids 5, 6, 7, the loop builds "5,7,".
        for (i in check.indices) {
            if (check[i]) examineIds += list[i]["id"] + ","
        }
        // When no row is ticked the string stays empty, so only the warning toast is shown.
        if (examineIds.isEmpty() || examineIds == ",") {
            Toast.makeText(this, "还未考核！", Toast.LENGTH_SHORT).show()
            return
        }
        // Drops the trailing comma, so "5,7," becomes "5,7" before it is sent as examine_id.
        examineIds = examineIds.substring(0, examineIds.length - 1)
        val client = OkHttpClient()
        val requestBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("security_id", securityId)
            .add("examine_id", examineIds)
            .build()
        val request = Request.Builder()
            .url(Global.WEBSITE + "appapi/security_integral")
            .post(requestBody)
            .build()

        // The reply is only shown as a toast; list and check are not reset, so a second press
        // sends the same ids again.
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                try {
                    val responseData = response.body!!.string()
                    Log.e("111111111111111", responseData)
                    val json = JSONObject(responseData)
                    ActivityManager.checkIsLogin(this@SecurityAssessActivity, json)
                    runOnUiThread {
                        Toast.makeText(
                            this@SecurityAssessActivity,
                            json.optString("msg"),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        Toast.makeText(this@SecurityAssessActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                ToastUtil.showNetErrorToast(applicationContext)
            }
        })
    }
}
