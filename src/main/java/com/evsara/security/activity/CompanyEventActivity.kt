/*
 * Shows a paged list of one company's security events between two chosen days, and lets role "1"
 * users pick the company by keyword search or QR scan. onCreate builds views and listeners, then
 * fetches at once when the company is already known from the user's own account or an intent
 * extra. Every company choice and every pull gesture ends in sendForCompanyEvent, which posts the
 * company, the date range and a page number to appapi/company_event, then rebuilds or extends the
 * list the adapter displays. The fields companyID, startTime, endTime, page and load are the state
 * each request reads, and finishRefresh closes the loading dialog and spinners and clears the
 * flags after each fetch.
 */
package com.evsara.security.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.adapter.CompanyEventAdapter
import com.evsara.security.adapter.RemarkCompanyAdapter
import com.evsara.security.bean.CompanyEventBean
import com.evsara.security.bean.CompanyInfoBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.DateTimePickerDialog
import com.evsara.security.views.LoadingDialog
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout
import com.zhy.autolayout.AutoRelativeLayout
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class CompanyEventActivity : AutoLayoutActivity(), View.OnClickListener {
    /**
     * Built in initView on the same list instance, so changes to list show up after
     * notifyDataSetChanged.
     */
    private lateinit var companyEventAdapter : CompanyEventAdapter //企业事件Adapter
    private lateinit var loadingDialog: LoadingDialog
    /**
     * Empty means no company chosen yet, and the query button refuses to fetch then; "0" makes
     * sendForCompanyEvent show a toast and send nothing.
     */
    private var companyID = ""
    /**
     * Holds the rows of the current query: a first-page fetch replaces its contents, a load-more
     * appends to them. It is only changed on the UI thread.
     */
    private val list = ArrayList<CompanyEventBean>() //企业事件的list集合
    /**
     * Both bounds are yyyy-MM-dd strings from sdf, sent as the range and parsed back by
     * showTimePicker.
     */
    private var startTime = ""
    private var endTime = ""
    private lateinit var dateTimePickerDialog: DateTimePickerDialog
    /**
     * Which end of the range the picker edits: 1 for start, any other value (onClick uses 2) for
     * end.
     */
    private var type = 1 //默认开始时间
    /**
     * Last page merged into list; a load-more asks for page + 1 and only advances page once a
     * reply with an event array arrives.
     */
    private var page = 1 //默认打开第1页
    /**
     * Set by pull-up before the request so sendForCompanyEvent asks for the next page and appends;
     * finishRefresh clears it.
     */
    private var load = false
    /**
     * Set by pull-down and cleared by finishRefresh; nothing shown here reads it.
     */
    private var refresh = false
    private val sdf = SimpleDateFormat("yyyy-MM-dd")

    private lateinit var myApplication: MyApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_event)
        ActivityManager.addActivity(this)
        // Must be assigned before initView, which reads roleType.
        myApplication = application as MyApplication
        initView()
        initListener()
        // Users whose role isn't "1" are bound to their own company and get its events at once;
        // role "1" users must search, scan or arrive with an extra.
        if (myApplication.roleType != "1") {
            companyID = myApplication.companyId
            sendForCompanyEvent()
        }
        // An extra overrides the own-company id; when both apply, two requests go out and the
        // second uses the extra's id.
        if (intent.getStringExtra("companyID") != null)
        {
            companyID = intent.getStringExtra("companyID")!!
            sendForCompanyEvent()
        }

    }

    private fun initView() {
        loadingDialog = LoadingDialog(this, OkHttpUtils.getInstance())

        companyEventAdapter = CompanyEventAdapter(this, list)
        findViewById<ListView>(R.id.event_list).adapter = companyEventAdapter
        // The search box and scan button are only made visible for role "1".
        if (myApplication.roleType == "1") {
            findViewById<AutoRelativeLayout>(R.id.ll_search).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.qr_scan).visibility = View.VISIBLE
        }

        //初始化事件显示的开始结束事件
        endTime = sdf.format(Date())
        // Default range is the last 30 days, since 2592000000 ms = 30 × 24 × 3600 × 1000.
        startTime = sdf.format(Date(System.currentTimeMillis() - 2592000000L))
        findViewById<TextView>(R.id.tv_start).text = startTime
        findViewById<TextView>(R.id.tv_end).text = endTime

        //创建时间选取器，设置监听器，回调显示的事件
        dateTimePickerDialog = DateTimePickerDialog(this)
        dateTimePickerDialog.goneTime()
        // The picker returns milliseconds and only the day survives formatting. Picking a date
        // does not fetch; the user must press the query button.
        dateTimePickerDialog.setOkListener { time ->
            val date = sdf.format(Date(time))
            if (type == 1) {
                startTime = date
                findViewById<TextView>(R.id.tv_start).text = startTime
            } else {
                endTime = date
                findViewById<TextView>(R.id.tv_end).text = endTime
            }
        }

        //下拉刷新，上拉加载更多
        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object : RefreshListenerAdapter() {
            // Pull-down reloads page 1 with the current range, replacing the list.
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                refresh = true
                sendForCompanyEvent()
            }

            // load must be true before the call so the request asks for page + 1 and the reply is
            // appended.
            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                load = true
                sendForCompanyEvent()
            }
        })
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.qr_scan).setOnClickListener(this)                      //扫描二维码
        findViewById<TextView>(R.id.tv_start).setOnClickListener(this)                      //选择开始事件
        findViewById<TextView>(R.id.tv_end).setOnClickListener(this)                        //选择结束时间
        findViewById<ImageView>(R.id.search_image).setOnClickListener(this)                 //搜索企业
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener(this)        //返回
        findViewById<TextView>(R.id.tv_search).setOnClickListener(this)                     //查询企业事件


        // Only the Done action hides the keyboard and searches; other actions return false so
        // default handling goes on.
        findViewById<EditText>(R.id.search_text).setOnEditorActionListener{ v, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    val mInputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    mInputManager.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                    sendForSearchCompany(v.text.toString())
                    true
                }
                else -> false
            }
        }

        //item点击事件回调，根据itemPosition获取companyEventBean对象，传递给详情Activity
        findViewById<ListView>(R.id.event_list).setOnItemClickListener { _, _, position, _ ->
            val companyEventBean = list[position]
            // list[position] is valid because the adapter displays this same list.
            val intent = Intent(this, EventDetailActivity::class.java)
            intent.putExtra("companyEventBean", companyEventBean)
            Log.e("12312312",companyEventBean.toString())
            startActivity(intent)
        }
    }

    /**
     * Asks appapi/search_remark_company for companies matching the keyword and shows them in a
     * dialog; choosing one sets companyID and fetches its events with the current range.
     */
    private fun sendForSearchCompany(keyWord: String) {
        loadingDialog.setTitle("查询中")
        loadingDialog.show()

        val requestBody = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("keyword", keyWord)
                .build()
        OkHttpUtils.use(Global.WEBSITE + "appapi/search_remark_company", requestBody, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                ToastUtil.showNetErrorToast(applicationContext, this@CompanyEventActivity, loadingDialog)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // Runs on OkHttp's background thread, so every UI change below is wrapped in
                // runOnUiThread.
                val result = response.body!!.string()
                try {
                    val jsonObject = JSONObject(result)
                    ActivityManager.checkIsLogin(this@CompanyEventActivity, jsonObject)
                    val status = jsonObject.optInt("status")
                    if (status == 1) {
                        val companyList = jsonObject.optJSONArray("company_list")
                        // A missing or empty array dismisses the loading dialog and shows a
                        // no-match toast instead of opening the picker.
                        if (companyList == null || companyList.length() == 0) {
                            runOnUiThread {
                                loadingDialog.dismiss()
                                ToastUtil.showToast(this@CompanyEventActivity, "未查询到有关的企业！")
                            }
                            return
                        }
                        // This local list shadows the field, so a search never touches the
                        // displayed events.
                        val list = ArrayList<CompanyInfoBean>()
                        for (i in 0 until companyList.length()) {
                            // Each element is reparsed from its string form; optString yields an
                            // empty string for absent keys, so missing fields don't throw here.
                            val company = JSONObject(companyList[i].toString())
                            val id = company.optString("company_id")
                            val person_liable = company.optString("person_liable")
                            val householder_tel = company.optString("householder_tel")
                            val company_name = company.optString("company_name")
                            val address = company.optString("address")
                            val companyInfoBean = CompanyInfoBean(id, person_liable, householder_tel, company_name, address)
                            list.add(companyInfoBean)
                        }
                        runOnUiThread {
                            loadingDialog.dismiss()
                            val listView = ListView(this@CompanyEventActivity)
                            listView.adapter = RemarkCompanyAdapter(this@CompanyEventActivity, list)
                            val dialog = AlertDialog.Builder(this@CompanyEventActivity)
                                    .setView(listView)
                                    .create()
                            dialog.show()
                            // Tapping a row reads the picker's own list, so the position maps to
                            // the company shown in that row.
                            listView.setOnItemClickListener { _, _, position, _ ->
                                companyID = list[position].id
                                sendForCompanyEvent()
                                dialog.dismiss()
                            }
                        }

                    } else {
                        runOnUiThread {
                            loadingDialog.dismiss()
                            ToastUtil.showToast(this@CompanyEventActivity, jsonObject.optString("msg"))
                        }
                    }
                } catch (e: JSONException) {
                    ToastUtil.showJsonErrorToast(applicationContext, this@CompanyEventActivity, loadingDialog)
                }
            }
        })

    }

    /**
     * 选择好时间和企业后发起请求
     */
    private fun sendForCompanyEvent() {
        //no company id
        if (companyID == "0") {
            // For the id "0" no request is sent and the loading dialog is not shown.
            ToastUtil.showToast(this, "该账号未分配企业")
            return
        }
        loadingDialog.setTitle("获取中")
        loadingDialog.show()
        // Page is "1" unless load is set; e.g. with page = 2 a pull-up sends "3".
        val requestBody = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("company_id", companyID)
                .add("event_start_day", startTime)
                .add("event_end_day", endTime)
                .add("page", if (!load) "1" else (page + 1).toString()) //默认要请求第一个界面
                .build()
        OkHttpUtils.use(Global.WEBSITE + "appapi/company_event", requestBody, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    ToastUtil.showNetErrorToast(applicationContext)
                    finishRefresh()
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // The body is read on the background thread; parsing and list changes then run
                // together on the UI thread.
                val result = response.body!!.string()
                Log.e("222222222222",result)

                // the list that the adapter shows changes on the UI thread only
                runOnUiThread { try {
                    val jsonObject = JSONObject(result)
                    Log.e("222222222222",jsonObject.toString())
                    ActivityManager.checkIsLogin(this@CompanyEventActivity, jsonObject)
                    val status = jsonObject.optInt("status")
                    // Any status other than 1 leaves the list unchanged and only ends the refresh,
                    // with no message.
                    if (status == 1) {
                        //获取返回的所有事件list集合
                        val allEventList = jsonObject.optJSONArray("all_event_list")
                        if (allEventList != null) {
                            // Page moves only when the reply holds an array: with page 2 and load
                            // set it becomes 3, while any other fetch resets it to 1 and empties
                            // list before adding.
                            if (load) {
                                page += 1 //加载更多成功，页码加一
                            } else {
                                page = 1 //非加载更多，回到第一页
                                list.clear()
                            }

                            //循环获取所有事件的信息
                            for (i in 0 until allEventList.length()) {
                                // optJSONObject gives null for entries that aren't objects, and
                                // those are skipped.
                                val eachJsonObject = allEventList.optJSONObject(i)
                                //检查是否为空，如果不为空继续执行
                                eachJsonObject?.let {
                                    // getString throws JSONException on a missing key, which stops
                                    // the loop with the list partly filled; the catch then redraws
                                    // what was added.
                                    val id = it.getString("id")
                                    val security_name = it.getString("security_name")
                                    val event_content = it.getString("event_content")
                                    val event_time = it.getString("event_time")
                                    val event_address = it.getString("event_address")
                                    val event_voice = it.getString("event_voice")
                                    val event_vedio = it.getString("event_vedio")
                                    val event_vedio_img = it.getString("event_vedio_img")
                                    val is_reading = it.getString("is_reading")
                                    val status_text = it.getString("status_text")
                                    val event_type_text = it.getString("event_type_text")
                                    val event_img1 = it.getString("event_img1")
                                    val event_img2 = it.getString("event_img2")
                                    val event_img3 = it.getString("event_img3")
                                    val teamGroupName = it.getString("team_group_name")
                                    val companyName = it.getString("company_name")
                                    val companyEventBean = CompanyEventBean(id, security_name, event_content, event_time, event_address,
                                            event_voice, event_vedio, event_vedio_img, is_reading, status_text, event_type_text,
                                            event_img1, event_img2, event_img3, teamGroupName, companyName)
                                    list.add(companyEventBean)
                                }
                            }
                        }
                        // This code already runs on the UI thread, so this block and the one below
                        // run at once, in order.
                        runOnUiThread {
                            // An empty list after the update, on any status-1 reply, shows a
                            // no-events toast.
                            if (list.size == 0) {
                                ToastUtil.showToast(this@CompanyEventActivity, "暂无事件")
                            }
                            companyEventAdapter.notifyDataSetChanged()
                        }
                    }
                    runOnUiThread {
                        finishRefresh()
                    }
                } catch (e: JSONException) {
                    // the list may have been cleared or partly filled before the missing key
                    companyEventAdapter.notifyDataSetChanged()
                    finishRefresh()
                    ToastUtil.showJsonErrorToast(this@CompanyEventActivity)
                } }
            }
        })
    }

    /**
     * Reached at the end of every fetch, whether it succeeded, failed on the network or failed to
     * parse, so the next pull starts with load false.
     */
    private fun finishRefresh() {
        loadingDialog.dismiss()
        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()
        load = false
        refresh = false
    }



    /**
     * 扫描带回企业id
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results from the scan screen with the success code are handled; everything else
        // goes straight to super.
        if (requestCode == Global.SCAN_REQUEST && resultCode == Global.SCAN_RESULT) {
            // A SCAN_RESULT must carry SCAN_DATA, because a null here throws.
            companyID = data?.getStringExtra("SCAN_DATA")!!
            try {
                // The parsed value is discarded; the parse only checks that the scanned text is an
                // integer before fetching.
                companyID.toInt()
                sendForCompanyEvent()
            } catch (e: NumberFormatException) {
                ToastUtil.showToast(this, "请扫描正确的二维码！")
            }

        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onClick(v: View?) {
        // Matches the clicked view by identity against each looked-up view.
        when (v) {
            findViewById<ImageView>(R.id.qr_scan) -> { //扫一扫二维码
                val intent = Intent(this@CompanyEventActivity, ScanActivity::class.java)
                startActivityForResult(intent, Global.SCAN_REQUEST)
            }
            findViewById<AutoLinearLayout>(R.id.back_imageView) -> { //退出当前页面
                finish()
            }
            findViewById<ImageView>(R.id.search_image) -> { //搜索备案企业
                val key = findViewById<EditText>(R.id.search_text).text.toString()
                sendForSearchCompany(key)
            }
            findViewById<TextView>(R.id.tv_start) -> {
                type = 1
                showTimePicker()
            }
            findViewById<TextView>(R.id.tv_end) -> {
                type = 2
                showTimePicker()
            }
            findViewById<TextView>(R.id.tv_search) -> {
                // Needs a chosen company; the range sent is whatever the two pickers currently
                // hold.
                if (companyID != "") sendForCompanyEvent()
                else ToastUtil.showToast(this, "请先选择企业")
            }
        }
    }

    private fun showTimePicker() {
        // Both strings come from sdf, so parsing them back works; the picker opens on the day
        // being edited.
        val time = if (type == 1) sdf.parse(startTime)!!.time else sdf.parse(endTime)!!.time
        dateTimePickerDialog.setDateTime(time)
        dateTimePickerDialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the addActivity made in onCreate.
        ActivityManager.removeActivity(this)
    }
}
