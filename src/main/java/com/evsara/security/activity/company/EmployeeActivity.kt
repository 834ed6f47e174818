/*
 * Shows a company's security guards in a list filled from the server, and lets the user approve or
 * delete a guard or open the guard's details or log. onCreate sets the layout and builds the
 * adapter over employeeList in initView, then sendForEmployee posts the session fields and company
 * id and fills that list from the JSON reply. Row taps come back through adapter callbacks.
 * Approve and delete taps go to sendForOperateEmployee, which posts the guard's id and updates the
 * same list when the server reports success. OkHttp delivers replies on background threads, so
 * list, adapter and toast work is moved onto the UI thread.
 */
package com.evsara.security.activity.company

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.activity.AssessLogActivity
import com.evsara.security.activity.SecurityInfoActivity
import com.evsara.security.adapter.EmployeeAdapter
import com.evsara.security.bean.EmployeeBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout
import java.io.IOException
import java.util.ArrayList
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class EmployeeActivity : AutoLayoutActivity() {

    /**
     * The same list object is handed to EmployeeAdapter. Rows are appended by sendForEmployee and
     * renamed or removed by sendForOperateEmployee, and each of these changes is followed by
     * notifyDataSetChanged.
     */
    private val employeeList = ArrayList<EmployeeBean>()
    /**
     * Assigned in onCreate before initView. initView and both requests read uid, token, roleType,
     * rules and companyId from it, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var myApplication: MyApplication
    private lateinit var adapter: EmployeeAdapter

    private fun initView() {
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener {
            finish()
        }

        adapter = EmployeeAdapter(
            employeeList, this, true,
            myApplication.rules, myApplication.roleType
        )
        findViewById<ListView>(R.id.employee_list).apply {
            // Inside apply, a bare adapter would resolve to the ListView's own property, so the
            // activity's field is named explicitly.
            adapter = this@EmployeeActivity.adapter
        }

        adapter.setCheckListener(object : EmployeeAdapter.CheckItem {
            override fun check(position: Int) {
                // auth holds the reply's is_auth value. A row that is already approved only gets a
                // toast, and no request is sent.
                if (employeeList[position].auth == "1") {
                    Toast.makeText(this@EmployeeActivity, "已审核！", Toast.LENGTH_SHORT).show()
                } else {
                    sendForOperateEmployee(position, 0)
                }
            }
        })
        adapter.setDeleteListener(object : EmployeeAdapter.DeleteItem {
            override fun delete(position: Int) {
                sendForOperateEmployee(position, 2)
            }
        })

        // Hides the operate column header when a role-1 user has neither rule 14 nor 15. Role 2 is
        // checked against 21 and 22, and any other roleType leaves the header visible.
        if (myApplication.roleType == "1") {
            if (!myApplication.rules.contains("14") && !myApplication.rules.contains("15")) {
                findViewById<TextView>(R.id.tv_operate).visibility = View.GONE
            }
        }
        if (myApplication.roleType == "2") {
            if (!myApplication.rules.contains("21") && !myApplication.rules.contains("22")) {
                findViewById<TextView>(R.id.tv_operate).visibility = View.GONE
            }
        }
        adapter.setInfoClickListener(object : EmployeeAdapter.OnInfoClickListener {
            override fun infoClickListener(position: Int) {
                var intent = Intent(this@EmployeeActivity, SecurityInfoActivity::class.java)
                // The id is the security_id taken from the list reply, passed under the key id.
                // AssessLogActivity below receives it the same way.
                intent.putExtra("id", employeeList.get(position).id)
                startActivity(intent)
            }

        })
        adapter.setOnLogClickListener(object : EmployeeAdapter.OnLogClickListener {
            override fun logClickListener(position: Int) {
                var intent = Intent(this@EmployeeActivity, AssessLogActivity::class.java)
                intent.putExtra("id", employeeList.get(position).id)
                startActivity(intent)
            }


        })
    }

    // type 0 approves the guard, any other value deletes it
    private fun sendForOperateEmployee(position: Int, type: Int) {
        val client = OkHttpClient()
        val body = FormBody.Builder().add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("security_id", employeeList[position].id)
            .build()
        // For example, type 0 posts to Global.WEBSITE plus appapi/change_security_auth, while the
        // delete callback's type 2 posts to appapi/del_security. Both requests send the same four
        // form fields.
        var url = Global.WEBSITE + if (type == 0) "appapi/change_security_auth" else "appapi/del_security"
        var request = Request.Builder().post(body)
            .url(url).build()
        // the tapped guard, not its index: another reply may remove a row first
        val employee = employeeList[position]
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@EmployeeActivity, "操作失败！", Toast.LENGTH_SHORT).show() }
            }

            // OkHttp calls this on a background thread, so the reply is read here and the list,
            // the adapter and toasts are only touched through runOnUiThread.
            override fun onResponse(call: Call, response: Response) {
                // The body is read into a string here, off the UI thread, and only the string is
                // handed to the UI-thread block.
                val string = response.body!!.string()
                runOnUiThread { try {
                    val jsonObject = JSONObject(string)
                    ActivityManager.checkIsLogin(this@EmployeeActivity, jsonObject)
                    // The row changes locally only when the server reports status 1; the
                    // server's msg toast reports the outcome.
                    if (jsonObject.optInt("status") == 1) {
                        if (type == 0) {
                            // Strips the unapproved marker that sendForEmployee appends to the
                            // name, so the row reads like an approved guard without reloading the
                            // list.
                            employee.name = employee.name.replace("(未审核)", "")
                        } else {
                            // Removal is by object, so if that guard is no longer in the list,
                            // remove just returns false and nothing else changes.
                            employeeList.remove(employee)
                        }
                    }
                    // Runs whatever the status is, followed by a toast with the server's msg text.
                    runOnUiThread { adapter.notifyDataSetChanged() }
                    runOnUiThread {
                        Toast.makeText(
                            this@EmployeeActivity, jsonObject.optString("msg"),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                } catch (e: JSONException) {
                    // A reply that is not valid JSON ends here, and the list is left untouched.
                    runOnUiThread { Toast.makeText(this@EmployeeActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show() }
                } }

            }

        })
    }

    private fun sendForEmployee() {
        val client = OkHttpClient()
        val body = FormBody.Builder().add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("company_id", myApplication.companyId)
            .build()
        val request = Request.Builder().post(body)
            .url(Global.WEBSITE + "appapi/get_company_security").build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@EmployeeActivity, "获取失败！", Toast.LENGTH_SHORT).show() }
            }

            override fun onResponse(call: Call, response: Response) {
                var string = response.body!!.string()
                // the list that the adapter shows changes on the UI thread only
                runOnUiThread { try {
                    var jsonObject = JSONObject(string)
                    // the list holds ID card and phone numbers: only the status is logged
                    Log.e("111111111111", "status=" + jsonObject.optInt("status") + " msg=" + jsonObject.optString("msg"))
                    ActivityManager.checkIsLogin(this@EmployeeActivity, jsonObject)
                    if (jsonObject.optInt("status") == 1) {
                        // If the status is 1 but the array is missing, the block ends with no
                        // toast and no list change.
                        val securityArray = jsonObject.optJSONArray("company_security_list") ?: return@runOnUiThread
                        // An empty array shows the no-guards toast and leaves the list as it was.
                        if (securityArray.length() == 0) {
                            runOnUiThread { Toast.makeText(this@EmployeeActivity, "旗下暂无保安！", Toast.LENGTH_SHORT).show() }
                            return@runOnUiThread
                        }
                        // Rows are appended in the order the server sends them.
                        for (i in 0 until securityArray.length()) {
                            // Each element is rebuilt as a JSONObject from its string form before
                            // its fields are read. optString gives an empty string for missing
                            // fields, and optInt gives 0 for a missing security_color.
                            val securityJson = JSONObject(securityArray.get(i).toString())
                            val auth = securityJson.optString("is_auth")
                            // The name gets the unapproved suffix unless is_auth is 1. For sex, 0
                            // maps to the unknown label and 1 to the male label. Any other value,
                            // including a missing one, maps to the female label.
                            employeeList.add(
                                EmployeeBean(
                                    securityJson.optString("security_id"),
                                    if (auth == "1") securityJson.optString("name") else securityJson.optString("name") + "(未审核)",
                                    if (securityJson.optString("sex")
                                            == "0"
                                    ) "未知" else if (securityJson.optString("sex") == "1") "男" else "女",
                                    securityJson.optString("id_card"),
                                    securityJson.optString("telephone"),
                                    securityJson.optString("security_card"),
                                    auth,
                                    securityJson.optString("security_type_text"),
                                    securityJson.optString("child_security_type_text"),
                                    securityJson.optInt("security_color")
                                )
                            )
                        }
                        // A single refresh after the whole array is added, instead of one per row.
                        runOnUiThread { adapter.notifyDataSetChanged() }
                    } else {
                        // Any status other than 1 shows a generic failure toast rather than the
                        // server's msg.
                        runOnUiThread { Toast.makeText(this@EmployeeActivity, "获取失败！", Toast.LENGTH_SHORT).show() }
                    }
                } catch (e: JSONException) {
                    runOnUiThread { Toast.makeText(this@EmployeeActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show() }
                } }
            }
        })
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before initView, whose findViewById calls need the inflated layout.
        setContentView(layoutId)
        // Registers the activity with ActivityManager. onDestroy removes it again.
        ActivityManager.addActivity(this)
        myApplication = application as MyApplication
        initView()
        // Called after initView so that adapter is assigned before the reply's
        // notifyDataSetChanged can run.
        sendForEmployee()
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
    }

    /**
     * The layout resource that onCreate passes to setContentView.
     */
    private val layoutId: Int
        get() = R.layout.activity_employee

}
