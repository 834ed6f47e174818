/*
 * Shows the security guards registered under one company and lets the user choose that company in
 * three ways: a companyID extra in the starting intent, a keyword search whose matches appear in a
 * picker dialog, or a scanned QR code. Each path ends by setting companyID and calling
 * sendForEmployee, which posts it to the server, refills employeeList and tells the adapter to
 * redraw. OkHttp delivers replies on background threads, so the callbacks pass their view and
 * toast changes to runOnUiThread. initView must run before any search, because it builds the
 * loading dialog that sendForSearchCompany shows.
 */
package com.evsara.security.activity.police

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.app.AlertDialog
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.activity.AssessLogActivity
import com.evsara.security.activity.ScanActivity
import com.evsara.security.activity.SecurityInfoActivity
import com.evsara.security.adapter.EmployeeAdapter
import com.evsara.security.adapter.RemarkCompanyAdapter
import com.evsara.security.bean.CompanyInfoBean
import com.evsara.security.bean.EmployeeBean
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

class CompanyEmployeeActivity : AutoLayoutActivity(),View.OnClickListener {

    /**
     * Built in onCreate over employeeList, which the employee callback changes in place before
     * calling notifyDataSetChanged.
     */
    private lateinit var adapter: EmployeeAdapter
    private lateinit var myApplication: MyApplication
    /**
     * Created in initView and shown by sendForSearchCompany; the search callbacks dismiss it on
     * network failure, on an empty result, after a reply and on bad JSON.
     */
    private lateinit var searchDialog : AlertDialog
    /**
     * Empty until a company is chosen; sendForEmployee posts whatever it holds as company_id, and
     * a scan that fails the numeric check can leave it holding non-numeric text.
     */
    private var companyID = ""
    private val employeeList:ArrayList<EmployeeBean> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_employee)
        myApplication = application as MyApplication
        ActivityManager.addActivity(this)
        initView()
        // initView has already run here, so the views exist; the adapter gets the same rules and
        // roleType that are tested just below.
        adapter = EmployeeAdapter(employeeList,this,false,myApplication.rules,myApplication.roleType)

        // Hides the tv_operate header unless the role has one of two rules: role "1" needs "14" or
        // "15", role "2" needs "21" or "22". For example, role "1" whose rules hold only "21"
        // hides it; any other roleType leaves it shown.
        when(myApplication.roleType){
            "1"->{
                if(!myApplication.rules.contains("14") && !myApplication.rules.contains("15")){
                    findViewById<TextView>(R.id.tv_operate).visibility = View.GONE
                }
            }
            "2"->{
                if(!myApplication.rules.contains("21") && !myApplication.rules.contains("22")){
                    findViewById<TextView>(R.id.tv_operate).visibility = View.GONE
                }
            }
        }

        // Both row callbacks get a row position, read the guard's id from employeeList at that
        // position and hand it on as the "id" extra.
        adapter.setInfoClickListener(object : EmployeeAdapter.OnInfoClickListener {
            override fun infoClickListener(position: Int) {
                var intent = Intent(this@CompanyEmployeeActivity, SecurityInfoActivity::class.java)
                intent.putExtra("id",employeeList[position].id)
                startActivity(intent)
            }

        })

        adapter.setOnLogClickListener(object :EmployeeAdapter.OnLogClickListener{
            override fun logClickListener(position: Int) {
                var intent = Intent(this@CompanyEmployeeActivity, AssessLogActivity::class.java)
                intent.putExtra("id",employeeList[position].id)
                startActivity(intent)
            }
        })
        findViewById<ListView>(R.id.lv_employee).adapter = adapter
        //如果有传值，则直接显示
        if(intent.getStringExtra("companyID")!=null){
            // With the extra the list loads at once; without it the list stays empty until a
            // search or scan picks a company.
            companyID = intent.getStringExtra("companyID")!!
            sendForEmployee()
        }

    }

    private fun initView(){
        findViewById<AutoLinearLayout>(R.id.iv_back).setOnClickListener (this)
        findViewById<ImageView>(R.id.iv_qr_scan).setOnClickListener (this)
        findViewById<ImageView>(R.id.search_image).setOnClickListener (this)
        // Only the Done key starts a search; it hides the keyboard first and returns true so the
        // key is consumed, while other actions return false and keep their default handling.
        findViewById<EditText>(R.id.search_text).setOnEditorActionListener { v, actionId, event ->
            if(actionId == EditorInfo.IME_ACTION_DONE){
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                sendForSearchCompany(v.text.toString())
                true
            }else{
                false
            }
        }
        //加载dialog的加载框
        searchDialog = AlertDialog.Builder(this).setView(ProgressBar(this)).setTitle("查询中").create()
    }


    /**
     * Asks the server for companies matching key and lets the user pick one in a dialog; that pick
     * feeds sendForEmployee.
     */
    private fun sendForSearchCompany(key:String){
        searchDialog.show()
        // A new client is made per call; enqueue runs the request off the main thread and calls
        // back on a background thread.
        val okHttpClient = OkHttpClient()
        val formBody = FormBody.Builder().add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type",myApplication.roleType)
            .add("keyword",key).build()
        val request = Request.Builder().post(formBody).url(Global.WEBSITE +"appapi/search_remark_company").build()
        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    searchDialog.dismiss()
                    ToastUtil.showNetErrorToast(this@CompanyEmployeeActivity)
                }
            }
            override fun onResponse(call: Call, response: Response) {
                try {
                    val jsonObject = JSONObject(response.body!!.string())
                    //检查是否已经在其它地方登录
                    ActivityManager.checkIsLogin(this@CompanyEmployeeActivity,jsonObject)
                    // With status 1, an empty or missing company_list returns early after one
                    // toast; with matches, the picker is posted and control then falls through to
                    // the shared tail below.
                    if (jsonObject.optInt("status")== 1){
                        val companyList = jsonObject.optJSONArray("company_list")
                        if (companyList == null || companyList.length()==0){
                            runOnUiThread {
                                searchDialog.dismiss()
                                ToastUtil.showToast(this@CompanyEmployeeActivity,"未查询到有关的企业！")
                            }
                            return
                        }else{
                            val infoList : ArrayList<CompanyInfoBean> = ArrayList()
                            for (i in 0 until companyList.length()) {
                                val companyJson = JSONObject(companyList.get(i).toString())
                                // Each entry is re-parsed from its string form and mapped field by
                                // field; infoList keeps the server's order, so a picker position
                                // indexes it directly.
                                infoList.add(
                                    CompanyInfoBean(
                                        companyJson.optString("company_id"),
                                        companyJson.optString("person_liable"),
                                        companyJson.optString("householder_tel"),
                                        companyJson.optString("company_name"),
                                        companyJson.optString("address"))
                                )
                            }
                            runOnUiThread {
                                val listView = ListView(this@CompanyEmployeeActivity)
                                listView.adapter = RemarkCompanyAdapter(this@CompanyEmployeeActivity,infoList)
                                val dialog = AlertDialog.Builder(this@CompanyEmployeeActivity).setView(listView).create()
                                //选择其一
                                dialog.show()
                                // The listener is attached after show(); a tap copies that row's
                                // company id into companyID before the employee request starts.
                                listView.onItemClickListener =
                                    AdapterView.OnItemClickListener { _, _, position, _ ->
                                        companyID = infoList[position].id
                                        sendForEmployee()
                                        //dismiss dialog
                                        dialog.dismiss()
                                    }
                            }
                        }
                    }
                    // Reached for any status, including after the picker is posted: it closes the
                    // loading dialog and shows the server's msg text.
                    runOnUiThread {
                        searchDialog.dismiss()
                        ToastUtil.showToast(this@CompanyEmployeeActivity,jsonObject.optString("msg"))
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        searchDialog.dismiss()
                        ToastUtil.showJsonErrorToast(this@CompanyEmployeeActivity)
                    }
                }
            }
        })
    }

    //查询该企业下的不同保安
    private fun sendForEmployee(){
        // Posts companyID; a status-1 reply replaces employeeList, but an absent
        // company_security_list leaves the list untouched.
        val okHttpClient = OkHttpClient()
        val formBody = FormBody.Builder().add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type",myApplication.roleType)
                .add("company_id",companyID).build()
        val request = Request.Builder().post(formBody).url(Global.WEBSITE +"appapi/get_company_security").build()
        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    ToastUtil.showNetErrorToast(this@CompanyEmployeeActivity)
                }
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is read here on the callback thread; only the finished string goes to
                // the UI thread for parsing.
                val responseString = response.body!!.string()
                // the answer holds ID card and phone numbers: only its HTTP status is logged
                Log.e("111111111111", response.code.toString())

                // the list that the adapter shows changes on the UI thread only
                runOnUiThread { try {
                    val jsonObject = JSONObject(responseString)
                    //检查是否已经在其它地方登录
                    ActivityManager.checkIsLogin(this@CompanyEmployeeActivity,jsonObject)
                    // Any status other than 1 keeps the old list on screen and shows a failure
                    // toast.
                    if (jsonObject.optInt("status")== 1){
                        val employeeArray = jsonObject.optJSONArray("company_security_list") ?: return@runOnUiThread
                        // the new company's guards replace the last one's, also when it has none
                        employeeList.clear()
                        if (employeeArray.length()==0){
                            // This code already runs on the UI thread, so runOnUiThread runs the
                            // block at once instead of queuing it.
                            runOnUiThread {
                                adapter.notifyDataSetChanged()
                                Toast.makeText(this@CompanyEmployeeActivity,"该企业下暂无保安！",Toast.LENGTH_SHORT).show()
                            }
                        }else{
                            for (i in 0 until employeeArray.length()) {
                                val securityJson = JSONObject(employeeArray.get(i).toString())
                                val isAuth = securityJson.optString("is_auth")
                                // Display strings are built here: a name whose is_auth is not "1"
                                // gets the 未审核 suffix, so "A" with is_auth "0" shows "A(未审核)". sex
                                // "0" maps to 未知, "1" to 男, and any other value, including a
                                // missing one, to 女.
                                employeeList.add(EmployeeBean(
                                        securityJson.optString("security_id"),
                                        if(isAuth == "1") securityJson.optString("name") else securityJson.optString("name")+"(未审核)",
                                        if(securityJson.optString("sex")=="0")"未知" else if( securityJson.optString("sex")=="1")"男" else "女",
                                        securityJson.optString("id_card"),
                                        securityJson.optString("telephone"),
                                        securityJson.optString("security_card"),
                                        isAuth,
                                        securityJson.optString("security_type_text"),
                                        securityJson.optString("child_security_type_text"),
                                        securityJson.optInt("security_color")))
                            }
                            runOnUiThread {
                                // 更新listview
                                adapter.notifyDataSetChanged()
                            }
                        }
                    }else{

                        runOnUiThread {
                            ToastUtil.showToast(this@CompanyEmployeeActivity,"获取失败！")
                        }
                    }

                } catch (e: JSONException) {
                    runOnUiThread {
                        ToastUtil.showJsonErrorToast(this@CompanyEmployeeActivity)
                    }
                } }
            }
        })
    }


    override fun onClick(v: View?) {
        // Matches the clicked view against each lookup by reference; findViewById returns the same
        // instance that got this listener in initView.
        when(v){
            findViewById<AutoLinearLayout>(R.id.iv_back)->{
                this.finish()
            }
            findViewById<ImageView>(R.id.iv_qr_scan)->{
                // The scan's answer comes back through onActivityResult under Global.SCAN_REQUEST.
                startActivityForResult(Intent(this, ScanActivity::class.java),Global.SCAN_REQUEST)
            }
            findViewById<ImageView>(R.id.search_image)->{
                // Runs the same search as the keyboard Done action, using the field's current
                // text.
                sendForSearchCompany(findViewById<EditText>(R.id.search_text).text.toString())
            }

        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only SCAN_RESULT for SCAN_REQUEST, the scan started from onClick, is handled; any other
        // result leaves companyID unchanged.
        if(resultCode==Global.SCAN_RESULT){
            if(requestCode==Global.SCAN_REQUEST){
                // The scanned text becomes the company id before it is checked.
                companyID = data?.getStringExtra("SCAN_DATA")!!
                try{
                    // Only text that parses as an Int is sent: "12345" passes, while "abc" or
                    // "99999999999" (beyond Int range) throws and shows a toast instead, with
                    // companyID already overwritten.
                    Integer.parseInt(companyID)
                    sendForEmployee()
                }catch (e: NumberFormatException){
                    ToastUtil.showToast(this,"请扫描正确的二维码！")
                }
            }
        }

    }



    override fun onDestroy() {
        super.onDestroy()
        // Pairs with addActivity in onCreate, so ActivityManager drops this instance once it is
        // destroyed.
        ActivityManager.removeActivity(this)
    }


}
