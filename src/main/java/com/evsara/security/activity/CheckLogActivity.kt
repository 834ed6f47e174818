/*
 * Shows the check-log records of one company between two dates, optionally filtered by an
 * inspection title chosen in a spinner. The company comes from the logged-in account, from an
 * intent extra, from a QR scan, or from a name search whose results appear in a dialog. The scan
 * and search paths first load that company's titles with sendForExamineTitle, which then calls
 * sendForGetCompanyExamine. Every request is a form post carrying the uid, token and role type
 * held by MyApplication. The shared state is companyID, the date bounds startTime and endTime, and
 * the two parallel title lists, where the spinner position picks the title ID that is sent.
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
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.adapter.CheckLogAdapter
import com.evsara.security.adapter.RemarkCompanyAdapter
import com.evsara.security.bean.CheckLogBean
import com.evsara.security.bean.CheckLogDetailBean
import com.evsara.security.bean.CompanyInfoBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.DateTimePickerDialog
import com.evsara.security.views.LoadingDialog
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout
import com.zhy.autolayout.AutoRelativeLayout
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Handles its own clicks through onClick, which tells views apart by comparing them with
 * findViewById results.
 */
class CheckLogActivity : AutoLayoutActivity(), View.OnClickListener {
    /**
     * Empty until a company is known, and the search button refuses to fetch while it is empty;
     * the value "0" makes sendForGetCompanyExamine stop with a toast that the account has no
     * company.
     */
    private var companyID: String = ""
    /**
     * The same list instance the adapter was built with; it is cleared and refilled on each
     * successful fetch and then passed to refresh, and item clicks index into it by position.
     */
    private val list = ArrayList<CheckLogBean>()
    private lateinit var checkLogAdapter: CheckLogAdapter
    private lateinit var loadingDialog: LoadingDialog

    /**
     * Both bounds are yyyy-MM-dd strings from sdf, shown in tv_start and tv_end and sent as
     * integral_start_day and integral_end_day.
     */
    private var startTime = ""
    private var endTime = ""
    /**
     * 1 means the date picker edits startTime, and any other value means it edits endTime; onClick
     * sets 1 or 2 before opening the picker.
     */
    private var type = 1
    private lateinit var dateTimePickerDialog: DateTimePickerDialog
    private lateinit var myApplication: MyApplication
    /**
     * titleList and titleIdList are kept at equal length and in the same order, so the spinner
     * position i in titleList maps to the ID at titleIdList[i].
     */
    private var titleList = ArrayList<String>()//检查标题
    private var titleIdList = ArrayList<String>()//检查标题ID
    private lateinit var titleAdapter: ArrayAdapter<String>
    /**
     * One pattern serves display, the request parameters and the parsing in showTimePicker, so
     * changing it changes what the server receives.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutID())
        myApplication = application as MyApplication
        initView()
        initListener()

        //如果进去该页面角色为普通管理员或者员工的话，可以直接执行sendForGetCompanyExamine()方法
        if (myApplication.roleType != "1") {
            companyID = myApplication.companyId
            sendForGetCompanyExamine()
        }
        //由意图传入企业ID
        if (intent.getStringExtra("companyID") != null) {
            // When both sources apply, the intent's ID replaces the account's and a second request
            // is sent; both requests use the default 30-day range and title ID "0", because no
            // titles are loaded yet.
            companyID = intent.getStringExtra("companyID")!!
            sendForGetCompanyExamine()
        }
    }

    /**
     * 初始化视图
     */
    private fun initView() {
        // Built before anything else because every request method shows it and dismisses it.
        loadingDialog = LoadingDialog(this, OkHttpUtils.getInstance())

        checkLogAdapter = CheckLogAdapter(this, list)
        findViewById<ListView>(R.id.log_list).adapter = checkLogAdapter
        // Other roles keep the layout's own visibility for these views; the ones shown here are
        // how role "1" picks a company.
        if (myApplication.roleType == "1") {
            findViewById<AutoRelativeLayout>(R.id.ll_search).visibility = View.VISIBLE//顶部增加搜索框
            findViewById<ImageView>(R.id.qr_scan).visibility = View.VISIBLE
            findViewById<AutoLinearLayout>(R.id.ll_company_info).visibility = View.VISIBLE//下方增加详细框
        }
        endTime = sdf.format(Date())
        // 2592000000 ms is 30 × 86,400,000 ms, so startTime starts out as the date 30 days before
        // today and endTime as today.
        startTime = sdf.format(Date(System.currentTimeMillis() - 2592000000L))
        findViewById<TextView>(R.id.tv_start).text = startTime
        findViewById<TextView>(R.id.tv_end).text = endTime
        // One dialog serves both bounds; type, set in onClick before show, decides which field the
        // picked date goes into.
        dateTimePickerDialog = DateTimePickerDialog(this).apply {
            this.goneTime()
            this.setOkListener(object : DateTimePickerDialog.OnDateTimeOkListener{
                override fun onDateTimeOk(time: Long) {
                    // Only the date part survives the format, so the time of day that the picker
                    // returns is dropped.
                    val date = sdf.format(Date(time))
                    if (type == 1) {
                        startTime = date
                        findViewById<TextView>(R.id.tv_start).text = startTime
                    } else{
                        endTime = date
                        findViewById<TextView>(R.id.tv_end).text = endTime
                    }
                }
            })
        }

        // The adapter is backed by titleList itself, so sendForExamineTitle edits that list and
        // calls notifyDataSetChanged instead of building a new adapter.
        titleAdapter = ArrayAdapter(this, R.layout.spinner_white_item, titleList)
        titleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        (findViewById<Spinner>(R.id.sp_examine_title)).adapter = titleAdapter
        //点击事件
        findViewById<Spinner>(R.id.sp_examine_title).onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            // Every selection change re-runs the log query with the ID of the selected title.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                sendForGetCompanyExamine()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

        }
    }

    /**
     * 初始化点击监听
     */
    private fun initListener() {
        findViewById<ImageView>(R.id.qr_scan).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_start).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_end).setOnClickListener(this)
        findViewById<ImageView>(R.id.search_image).setOnClickListener(this)
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_search).setOnClickListener(this)
        findViewById<EditText>(R.id.search_text).setOnEditorActionListener { v, actionId, event ->
            //actionID==6        完成
            if(actionId == EditorInfo.IME_ACTION_DONE){
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
                imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

                sendForSearchCompany(v.text.toString())
                true
            }else{
                false
            }
        }

        findViewById<ListView>(R.id.log_list).setOnItemClickListener { parent, view, position, id ->
            val checkLogBean = list[position]

            val intent = Intent(this, CheckLogDetailActivity::class.java)
            intent.putExtra("checkLogBean", checkLogBean)

            startActivity(intent)
        }
    }


    /**
     * 发送给服务器查询公司检查记录
     */
    private fun sendForGetCompanyExamine() {
        // No request is sent for this ID, and the loading dialog is not shown.
        if (companyID == "0") {
            ToastUtil.showToast(this, "该账号未分配企业")
            return
        }
        loadingDialog.setTitle("获取中")
        loadingDialog.show()
        val body = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("company_id", companyID)
                .add("integral_start_day", startTime)
                .add("integral_end_day", endTime)
                .add("examine_title_id", if (titleIdList.size == 0) "0" else titleIdList[findViewById<Spinner>(R.id.sp_examine_title).selectedItemPosition])
                .build()

        OkHttpUtils.use(Global.WEBSITE + "appapi/get_company_examine", body, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Network failure is reported through ToastUtil, which is handed the loading
                // dialog.
                ToastUtil.showNetErrorToast(applicationContext, this@CheckLogActivity, loadingDialog)
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is read to a string before posting, so the UI-thread block below only
                // parses text.
                val responseText = response.body!!.string()
                Log.e("222222222222", responseText)
                // the list that the adapter shows changes on the UI thread only
                runOnUiThread { try {
                    val jsonObject = JSONObject(responseText)
                    Log.e("222222222222", jsonObject.toString())
                    // 检查登录状态
                    ActivityManager.checkIsLogin(this@CheckLogActivity, jsonObject)

                    // Any status other than 1 leaves the previous records on screen and only
                    // dismisses the loading dialog.
                    if (jsonObject.optInt("status") == 1) {
                        val integralList = jsonObject.optJSONArray("integral_list")
                        // Cleared before parsing, so a successful reply with no records empties
                        // the view.
                        list.clear()
                        if (integralList != null) {
                            for (i in 0 until integralList.length()) {
                                val integralObject = integralList.optJSONObject(i)
                                if (integralObject != null) {
                                    val integralImgs = integralObject.optJSONArray("dd_integral_imgs")
                                    // A record is added only when both dd_integral_imgs and
                                    // detail_list are arrays; a record missing either is dropped
                                    // without notice.
                                    if (integralImgs != null) {
                                        val ddIntegralImgs = ArrayList<String>()
                                        for (i in 0 until integralImgs.length()) {
                                            ddIntegralImgs.add(integralImgs.getString(i))
                                        }
                                        //积分明细
                                        val detailArray = integralObject.optJSONArray("detail_list")
                                        if(detailArray != null){
                                            val detailList = ArrayList<CheckLogDetailBean>()
                                            for(k in 0 until detailArray.length()){
                                                val detailObject = detailArray.optJSONObject(k)
                                                // Non-object entries in detail_list are skipped, and
                                                // the rest of the record is kept.
                                                if(detailObject == null){
                                                    continue
                                                }
                                                detailList.add(CheckLogDetailBean(detailObject.optString("id"), detailObject.optString("company_integral_id"), detailObject
                                                        .optString("company_examine_id"), detailObject
                                                        .optString("company_examine_content"), detailObject.optString("company_examine_mark"), detailObject
                                                        .optString("examine_text"), detailObject.optString("examine_photo"), detailObject.optString("examine_vedio"), detailObject
                                                        .optString("examine_vedio_img"), detailObject.optString("reply_text"), detailObject
                                                        .optString("reply_photo"), detailObject.optString("reply_vedio"), detailObject.optString("reply_vedio_img"), detailObject
                                                        .optString("is_dding"), detailObject.optString("examine_time"), detailObject.optString("reply_time")))

                                            }

                                            // mark_strot_time is read as a long and is_sign as an
                                            // int; everything else is read as a string, and
                                            // optString gives "" for an absent key.
                                            list.add(CheckLogBean(integralObject.optString("id"), integralObject
                                                    .optString("user_id"), integralObject.optString("username"), integralObject.optString("telphone"), integralObject
                                                    .optString("company_id"), integralObject.optString("company_name"), integralObject.optString("company_mark"), integralObject
                                                    .optLong("mark_strot_time"), integralObject.optString("mark_date_time"), integralObject.optString("is_files"), integralObject
                                                    .optString("files_reason"), integralObject.optString("integral_imgs"), integralObject.optString("is_dding"), detailList,
                                                    ddIntegralImgs, integralObject.optInt("is_sign"), integralObject.optString("sign_img")))
                                        }

                                    }
                                }
                            }
                        }


                        // This block already runs on the UI thread, so runOnUiThread runs it at
                        // once, before the dismiss below.
                        runOnUiThread {

                            if (list.size == 0) {
                                ToastUtil.showToast(this@CheckLogActivity, "暂无记录")
                            }
                            val companyDetail = jsonObject.optJSONObject("company_detail")!!

                            // company_color "1", "2" and "3" pick green, origin and red; any other
                            // value, including an absent one, gives black.
                            findViewById<TextView>(R.id.company_name).setTextColor(resources.getColor(when (companyDetail.optString("company_color")) {
                                "1" -> R.color.color_green
                                "2" -> R.color.color_origin
                                "3" -> R.color.color_red
                                else -> R.color.color_black
                            }))
                            findViewById<TextView>(R.id.company_name).text = companyDetail.optString("company_name")
                            findViewById<TextView>(R.id.company_address).text = companyDetail.optString("address")
                            findViewById<TextView>(R.id.name).text = companyDetail.optString("person_liable")
                            findViewById<TextView>(R.id.tel).text = companyDetail.optString("householder_tel")
                            // refresh receives the same list the adapter already holds.
                            checkLogAdapter.refresh(list)

                        }
                    }
                    // Reached for any status, so the dialog closes whether or not records were
                    // loaded.
                    runOnUiThread { loadingDialog.dismiss() }
                } catch (e: JSONException) {
                    // A malformed reply skips the dismiss above, so the dialog is closed here.
                    loadingDialog.dismiss()
                    ToastUtil.showJsonErrorToast(this@CheckLogActivity)
                } }

            }
        })
    }

    /**
     * 扫码回调
     *
     * @param requestCode requestCode
     * @param resultCode  resultCode
     * @param data        Intent data
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The scan started in onClick. Only ScanActivity's SCAN_RESULT is read as a scan carrying
        // SCAN_DATA.
        if (requestCode == Global.SCAN_REQUEST && resultCode == Global.SCAN_RESULT) {
            companyID = data?.getStringExtra("SCAN_DATA")!!
            try {
                // The result is thrown away; the call only checks that the text parses as an Int.
                // "123" passes, while "abc" or a number beyond Int range throws and shows the
                // toast.
                companyID.toInt()   // 判断扫码有是否是数字
                // as after a search pick: the new company's titles, then its log
                sendForExamineTitle()
            } catch (e: NumberFormatException) {
                ToastUtil.showToast(this, "请扫描正确的二维码！")
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun getLayoutID(): Int {
        return R.layout.activity_check_log
    }

    override fun onClick(v: View?) {
        // Each branch compares v with a fresh findViewById lookup, so a view with no branch here
        // does nothing.
        if (v == findViewById<ImageView>(R.id.qr_scan)) {
            //打开扫码页面
            val intent = Intent(this, ScanActivity::class.java)
            startActivityForResult(intent, Global.SCAN_REQUEST)
        } else if (v == findViewById<AutoLinearLayout>(R.id.back_imageView)) {
            finish()
        } else if (v == findViewById<ImageView>(R.id.search_image)) {
            sendForSearchCompany(findViewById<EditText>(R.id.search_text).text.toString())
        } else if (v == findViewById<TextView>(R.id.tv_start)) {
            type = 1
            showTimePicker()
        } else if (v == findViewById<TextView>(R.id.tv_end)) {
            type = 2
            showTimePicker()
        } else if (v == findViewById<TextView>(R.id.tv_search)) {
            // An empty companyID means no company has been chosen yet, so the button only shows a
            // toast.
            if (companyID != "") {
                sendForGetCompanyExamine()
            }else{
                ToastUtil.showToast(this, "请先选择企业")
            }
        }
    }

    /**
     * Searches companies by keyword and lets the user pick one in a dialog; the pick loads that
     * company's titles, which in turn loads its log.
     */
    private fun sendForSearchCompany(companyName: String) {
        loadingDialog.setTitle("查询中")
        loadingDialog.show()

        val body = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("keyword", companyName)
                .build()

        OkHttpUtils.use(Global.WEBSITE + "appapi/search_remark_company", body, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                ToastUtil.showNetErrorToast(applicationContext, this@CheckLogActivity, loadingDialog)
            }

            override fun onResponse(call: Call, response: Response) {
                val string = response.body!!.string()
                try {
                    val jsonObject = JSONObject(string)
                    // 检查登录状态
                    ActivityManager.checkIsLogin(this@CheckLogActivity, jsonObject)

                    if (jsonObject.optInt("status") == 1) {
                        val companyList = jsonObject.optJSONArray("company_list")
                        // An absent or empty company_list ends here with a "no matching company"
                        // toast and no dialog.
                        if (companyList == null || companyList.length() == 0) {
                            runOnUiThread {
                                loadingDialog.dismiss()
                                ToastUtil.showToast(this@CheckLogActivity, "未查询到有关的企业！")
                            }
                            return
                        }

                        val companies = ArrayList<CompanyInfoBean>()
                        for (i in 0 until companyList.length()) {
                            // Each element is turned back into text and parsed again, so a
                            // non-object element throws JSONException and ends in the JSON error
                            // toast.
                            val company = JSONObject(companyList.get(i).toString())
                            val id = company.optString("company_id")
                            val personLiable = company.optString("person_liable")
                            val company_phone = company.optString("householder_tel")
                            val company_name = company.optString("company_name")
                            val company_address = company.optString("address")

                            companies.add(CompanyInfoBean(id, personLiable, company_phone, company_name, company_address))
                        }

                        runOnUiThread {
                            loadingDialog.dismiss()
                            // The ListView is created in code and used as the whole content of the
                            // dialog.
                            val listView = ListView(this@CheckLogActivity)
                            listView.adapter = RemarkCompanyAdapter(this@CheckLogActivity, companies)
                            val alertDialog = (AlertDialog.Builder(this@CheckLogActivity).setView(listView)).create()
                            alertDialog.show()
                            listView.setOnItemClickListener { parent, view, position, id ->
                                companyID = companies[position].id
                                sendForExamineTitle()
                                alertDialog.dismiss()
                            }
                        }
                    } else {
                        runOnUiThread {
                            loadingDialog.dismiss()
                            // Non-success replies show the server's msg text.
                            ToastUtil.showToast(this@CheckLogActivity, jsonObject.optString("msg"))
                        }
                    }
                } catch (e: JSONException) {
                    ToastUtil.showJsonErrorToast(applicationContext, this@CheckLogActivity, loadingDialog)
                }
            }
        })
    }

    /**
     * Loads the current company's inspection titles into the spinner and then fetches the log; no
     * loading dialog is shown for this request.
     */
    private fun sendForExamineTitle() {
        val body = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("company_id", companyID)
                .build()
        OkHttpUtils.use(Global.WEBSITE + "appapi/get_examine_title", body, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { ToastUtil.showNetErrorToast(this@CheckLogActivity) }
            }

            override fun onResponse(call: Call, response: Response) {
                val responseText = response.body!!.string()
                try {
                    val jsonObject = JSONObject(responseText)
                    Log.e("3333333333333333", jsonObject.toString())
                    // A status other than 1 changes nothing and shows no message.
                    if (jsonObject.optInt("status") == 1) {
                        titleList.clear()
                        titleIdList.clear()
                        // Index 0 is always "全部" with ID "0". Titles A (id 7) and B (id 9) give
                        // [全部, A, B] and [0, 7, 9].
                        titleList.add("全部")
                        titleIdList.add("0")
                        val titleArray = jsonObject.optJSONArray("examine_title_list")
                        if (titleArray != null) {
                            for (i in 0 until titleArray.length()) {
                                // getJSONObject throws on a non-object element, which lands in the
                                // catch below, and the titles added before it stay in the lists.
                                val title = titleArray.getJSONObject(i)
                                titleIdList.add(title.optString("id"))
                                titleList.add(title.optString("examine_title"))
                            }
                        }
                        runOnUiThread {
                            titleAdapter.notifyDataSetChanged()
                            findViewById<Spinner>(R.id.sp_examine_title).visibility = View.VISIBLE
                            // Resetting to position 0 makes the next request send ID "0".
                            // sendForGetCompanyExamine is then also called directly.
                            findViewById<Spinner>(R.id.sp_examine_title).setSelection(0)
                            sendForGetCompanyExamine()
                        }
                    }
                } catch (e: JSONException) {
                    runOnUiThread { ToastUtil.showJsonErrorToast(this@CheckLogActivity) }
                }
            }
        })
    }

    /**
     * Opens the shared picker on the date held by the bound that type selects; parse uses sdf, so
     * both strings must stay in yyyy-MM-dd form.
     */
    private fun showTimePicker() {
        dateTimePickerDialog.setDateTime(if (type == 1) {
            sdf.parse(startTime)!!.time
        } else sdf.parse(endTime)!!.time)
        dateTimePickerDialog.show()
    }
}
