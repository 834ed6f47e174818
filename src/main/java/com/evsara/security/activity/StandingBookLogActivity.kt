/*
 * Shows one company's standing-book log records for a chosen date range and record type, and the
 * company's contact details. In onCreate the company id comes from the user's role or from an
 * intent extra, and sendForAccountType then fills the type spinner. The spinner's selection
 * listener calls sendForGetAllAccountord, which loads the records into the list and the company
 * header. Role "1" users can choose a company by keyword search or QR scan. The request builders
 * read shared state (companyID, typeId, startTime, endTime, polymerize), and each OkHttp callback
 * moves UI work back through runOnUiThread.
 */
package com.evsara.security.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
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
import com.evsara.security.adapter.BookLogAdapter
import com.evsara.security.adapter.RemarkCompanyAdapter
import com.evsara.security.bean.BookLogBean
import com.evsara.security.bean.BookLogDetailBean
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
import okhttp3.FormBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The activity is its own click listener, so a single onClick handles every tap by comparing the
 * clicked view with views looked up by id.
 */
class StandingBookLogActivity : AutoLayoutActivity(), View.OnClickListener {

    /**
     * Backs the type spinner over typeList by reference, so it only needs notifyDataSetChanged
     * after typeList is cleared or refilled.
     */
    private lateinit var arrayAdapter: ArrayAdapter<String>

    private lateinit var loadingDialog: LoadingDialog
    private lateinit var bookLogAdapter: BookLogAdapter
    /**
     * Shared with BookLogAdapter. The fetch callback clears and refills it on a background thread,
     * and the adapter is refreshed afterwards on the UI thread.
     */
    private val list = ArrayList<BookLogBean>()
    /**
     * An empty string means no company has been chosen yet; tv_search and tv_polymerize refuse to
     * fetch while it is empty.
     */
    private var companyID = ""
    private lateinit var myApplication: MyApplication
    private lateinit var dateTimePickerDialog: DateTimePickerDialog
    /**
     * startTime and endTime hold yyyy-MM-dd strings that are sent as the first and last day of the
     * query.
     */
    private var startTime = ""
    private var endTime = ""
    /**
     * Says which date the picker edits: 1 means the start date, any other value means the end
     * date. onClick sets it before showTimePicker, and the ok listener reads it.
     */
    private var type = 1
    /**
     * "0" is the all-types filter and matches the first entry that sendForAccountType always puts
     * in typeIdList.
     */
    private var typeId = "0"
    /**
     * typeList (names shown in the spinner) and typeIdList (ids sent to the server) are parallel:
     * index i in one matches index i in the other.
     */
    private val typeList = ArrayList<String>()
    private val typeIdList = ArrayList<String>()
    /**
     * Is "0" or "1". tv_search sets "0" and tv_polymerize sets "1" just before the fetch that
     * sends it.
     */
    private var polymerize = "0"

    /**
     * Date-only pattern. showTimePicker parses startTime and endTime back with this same
     * formatter, so both must stay in this format.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_standing_book_log)
        // Registers with ActivityManager here; onDestroy removes it again.
        ActivityManager.addActivity(this)
        myApplication = application as MyApplication
        arrayAdapter = ArrayAdapter(this, R.layout.my_simple_spinner_item, typeList)
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // initView must run before any request, because it creates loadingDialog and sets the
        // default dates that sendForGetAllAccountord sends.
        initView()
        initListener()
        val spStandingType = findViewById<Spinner>(R.id.sp_standing_type)
        spStandingType.adapter = arrayAdapter

        // Users whose role is not "1" are tied to their own company, so its account types load at
        // once. Role "1" users start with no company until an intent extra, a search or a scan
        // sets one.
        if (myApplication.roleType != "1") {
            companyID = myApplication.companyId
            sendForAccountType()
        }

        // A companyID extra replaces the company set above. If both branches apply,
        // sendForAccountType runs twice and the second request uses the extra's id.
        if (intent.getStringExtra("companyID") != null) {
            companyID = intent.getStringExtra("companyID")!!
            sendForAccountType()
        }
    }

    private fun initView() {
        loadingDialog = LoadingDialog(this, OkHttpUtils.getInstance())
        bookLogAdapter = BookLogAdapter(this, list)
        val logListView = findViewById<ListView>(R.id.log_list)
        logListView.adapter = bookLogAdapter
        // Only role "1" users get the search bar, the scan button and the company info panel.
        if (myApplication.roleType=="1"){
            findViewById<AutoRelativeLayout>(R.id.ll_search).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.qr_scan).visibility = View.VISIBLE
            findViewById<AutoLinearLayout>(R.id.ll_company_info).visibility = View.VISIBLE
        }
        // The default range covers the last 30 days. 30 * 24 * 60 * 60 * 1000L = 2,592,000,000 ms;
        // the L suffix keeps the product a Long, because that value is larger than Int.MAX_VALUE
        // (2,147,483,647).
        endTime = sdf.format(Date())
        startTime = sdf.format(Date(System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L))
        findViewById<TextView>(R.id.tv_start).text = startTime
        findViewById<TextView>(R.id.tv_end).text = endTime
        dateTimePickerDialog = DateTimePickerDialog(this)
        dateTimePickerDialog.goneTime()
        dateTimePickerDialog.setOkListener(object : DateTimePickerDialog.OnDateTimeOkListener {
            // Writes the chosen day into the field that type selects and shows it in its label. It
            // does not refetch; the user must tap search or polymerize to apply the new range.
            override fun onDateTimeOk(time: Long) {
                val format = sdf.format(Date(time))
                if (type == 1) {
                    startTime = format
                    findViewById<TextView>(R.id.tv_start).text = startTime
                } else {
                    endTime = format
                    findViewById<TextView>(R.id.tv_end).text = endTime
                }
            }
        })
    }

    /**
     * Asks the server for the account types of companyID and rebuilds the two parallel spinner
     * lists from the result.
     */
    private fun sendForAccountType() {
        val formBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("company_id", companyID)
            .build()
        OkHttpUtils.use(
            Global.WEBSITE + "appapi/get_account_type",
            formBody,
            object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException) {
                    ToastUtil.showNetErrorToast(applicationContext)
                }

                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    // The body can be read only once, so it is kept as a string for both logging
                    // and parsing.
                    val responseJson = response.body!!.string()
                    Log.e("sendForAccountType", responseJson)
                    try {
                        val jsonObject = JSONObject(responseJson)
                        // The parsed response goes to ActivityManager.checkIsLogin before its
                        // status is read.
                        ActivityManager.checkIsLogin(this@StandingBookLogActivity, jsonObject)
                        // The lists are reset and seeded with the all-types entry (id "0")
                        // whatever the status is, so the spinner always has at least that entry.
                        // They are changed here on the callback thread, and the adapter is told on
                        // the UI thread.
                        typeList.clear()
                        typeIdList.clear()
                        typeList.add("所有类型")
                        typeIdList.add("0")
                        if (jsonObject.optInt("status") == 1) {
                            val jsonArray = jsonObject.optJSONArray("account_title_list")
                            if (jsonArray != null) {
                                // Each entry adds its id and its name at the same index, which
                                // keeps typeIdList and typeList aligned.
                                for (i in 0 until jsonArray.length()) {
                                    val obj = jsonArray.getJSONObject(i)
                                    typeIdList.add(obj.optString("id"))
                                    typeList.add(obj.optString("account_type_name"))
                                }
                            }
                        }
                        // notifyDataSetChanged has to run on the UI thread. Selecting position 0
                        // puts the filter back to all types after a company change.
                        runOnUiThread {
                            arrayAdapter.notifyDataSetChanged()
                            if (typeIdList.size != 0)
                                findViewById<Spinner>(R.id.sp_standing_type).setSelection(0)
                        }
                    } catch (e: JSONException) {
                        // No loading dialog is open during this request, so only a toast is shown.
                        ToastUtil.showJsonErrorToast(applicationContext)
                    }
                }
            }
        )
    }

    private fun initListener() {
        // Every tappable view below routes to onClick, which tells them apart by identity.
        findViewById<ImageView>(R.id.qr_scan).setOnClickListener(this)

        findViewById<TextView>(R.id.tv_start).setOnClickListener(this)

        findViewById<TextView>(R.id.tv_end).setOnClickListener(this)

        findViewById<ImageView>(R.id.search_image).setOnClickListener(this)

        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener(this)

        findViewById<TextView>(R.id.tv_search).setOnClickListener(this)

        findViewById<TextView>(R.id.tv_polymerize).setOnClickListener(this)

        findViewById<EditText>(R.id.search_text).setOnEditorActionListener(object :
            TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Only the keyboard's Done action starts a search. The keyboard is hidden first,
                // and returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val imm: InputMethodManager =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                    sendForSearchCompany(v.text.toString())
                    return true
                }
                return false
            }
        })
        val logListView = findViewById<ListView>(R.id.log_list)

        // A row position is used directly as an index into list, because BookLogAdapter was built
        // over that same list.
        logListView.setOnItemClickListener { _, _, position, _ ->
            val bookLogBean = list[position]
            val intent = Intent(this, StandingBookLogDetailActivity::class.java)
            // The bean is passed under the key "bookLogBean" as a Serializable.
            intent.putExtra("bookLogBean", bookLogBean)
            startActivity(intent)
        }
        val spStandingType = findViewById<Spinner>(R.id.sp_standing_type)
        spStandingType.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The selected position indexes typeIdList, which relies on it staying
                    // parallel to the typeList shown in the spinner. Every selection triggers a
                    // new fetch.
                    typeId = typeIdList[findViewById<Spinner>(R.id.sp_standing_type).selectedItemPosition]
                    sendForGetAllAccountord()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
    }

    /**
     * Posts the keyword to search_remark_company while the loading dialog is shown. On matches it
     * opens a pick-list dialog; otherwise it shows a toast.
     */
    private fun sendForSearchCompany(keyword: String) {

        loadingDialog.setTitle("查询中")
        loadingDialog.show()
        val formBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("keyword", keyword)
            .build()
        OkHttpUtils.use(
            Global.WEBSITE + "appapi/search_remark_company",
            formBody,
            object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException) {
                    // Passes loadingDialog to ToastUtil together with the activity on failure.
                    ToastUtil.showNetErrorToast(applicationContext, this@StandingBookLogActivity, loadingDialog)
                }

                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    val responseBody = response.body!!.string()
                    try {
                        val jsonObject = JSONObject(responseBody)
                        ActivityManager.checkIsLogin(this@StandingBookLogActivity, jsonObject)
                        if (jsonObject.optInt("status") == 1) {
                            val jsonArray: JSONArray? = jsonObject.optJSONArray("company_list")
                            // A missing or empty company_list ends the search early with a toast,
                            // after the loading dialog is dismissed.
                            if (jsonArray == null || jsonArray.length() == 0) {
                                runOnUiThread {
                                    loadingDialog.dismiss()
                                    ToastUtil.showToast(this@StandingBookLogActivity, "未查询到有关的企业！")
                                }
                                return
                            }
                            val remarkCompanyList = ArrayList<CompanyInfoBean>()
                            for (i in 0 until jsonArray.length()) {
                                // Each element is turned back into text and re-parsed as a
                                // JSONObject before its fields are read into a CompanyInfoBean.
                                val remarkCompanyJson = JSONObject(jsonArray[i].toString())
                                remarkCompanyList.add(
                                    CompanyInfoBean(
                                        remarkCompanyJson.optString("company_id"),
                                        remarkCompanyJson.optString("person_liable"),
                                        remarkCompanyJson.optString("householder_tel"),
                                        remarkCompanyJson.optString("company_name"),
                                        remarkCompanyJson.optString("address")
                                    )
                                )
                            }
                            runOnUiThread {
                                Log.e("1111111111111", remarkCompanyList.toString())
                                loadingDialog.dismiss()
                                // The result list is built in code, a ListView with
                                // RemarkCompanyAdapter placed inside an AlertDialog, and is not
                                // inflated from a layout.
                                val listView = ListView(this@StandingBookLogActivity)
                                listView.adapter =
                                    RemarkCompanyAdapter(this@StandingBookLogActivity, remarkCompanyList)
                                val dialog = AlertDialog.Builder(this@StandingBookLogActivity)
                                    .setView(listView)
                                    .create()
                                dialog.show()
                                // Picking a company sets companyID and resets typeId to "0", then
                                // reloads the account types. The records are then fetched through
                                // the spinner's selection listener.
                                listView.setOnItemClickListener { _, _, i, _ ->
                                    companyID = remarkCompanyList[i].id
                                    typeId = "0"
                                    sendForAccountType()
                                    dialog.dismiss()

                                }
                            }
                        } else {
                            runOnUiThread {
                                loadingDialog.dismiss()
                                ToastUtil.showToast(
                                    this@StandingBookLogActivity,
                                    jsonObject.optString("msg")
                                )
                            }
                        }
                    } catch (e: JSONException) {
                        ToastUtil.showJsonErrorToast(applicationContext, this@StandingBookLogActivity, loadingDialog)
                    }
                }
            }
        )
    }

    /**
     * 获取企业的台账记录
     */
    private fun sendForGetAllAccountord() {
        // A company id of "0" stops here with a toast, and no request is sent.
        if (companyID == "0"){
            ToastUtil.showToast(this,"该账号未分配企业")
            return
        }
        loadingDialog.setTitle("获取中")
        loadingDialog.show()
        // This request carries all the shared filter state: company, date bounds, type id and the
        // polymerize flag.
        val formBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("company_id", companyID)
            .add("accountord_start_day", startTime)
            .add("accountord_end_day", endTime)
            .add("search_accountord_type", typeId)
            .add("polymerize", polymerize)
            .build()
        OkHttpUtils.use(
            Global.WEBSITE + "appapi/get_all_accountord",
            formBody,
            object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException) {
                    ToastUtil.showNetErrorToast(applicationContext, this@StandingBookLogActivity, loadingDialog)
                }

                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    val responseBody = response.body!!.string()
                    Log.e("222222222222", responseBody)
                    try {
                        val jsonObject = JSONObject(responseBody)
                        Log.e("222222222222", jsonObject.toString())
                        ActivityManager.checkIsLogin(this@StandingBookLogActivity, jsonObject)
                        if (jsonObject.optInt("status") == 1) {
                            val jsonArray: JSONArray? = jsonObject.optJSONArray("list")
                            // Old records are dropped before parsing, so a successful response
                            // with no "list" leaves the list empty.
                            list.clear()
                            if (jsonArray != null) {
                                for (i in 0 until jsonArray.length()) {
                                    val obj = jsonArray.optJSONObject(i)
                                    // Elements that are not objects, or that have no account_list
                                    // array, are skipped and do not show as rows.
                                    if (obj != null) {
                                        val accountArray = obj.optJSONArray("account_list")
                                        if (accountArray != null) {
                                            val bookLogDetailList = ArrayList<BookLogDetailBean>()
                                            for (j in 0 until accountArray.length()) {
                                                val contentObj=accountArray.optJSONObject(j)
                                                // Non-object entries inside account_list are
                                                // skipped. Each remaining entry becomes one
                                                // BookLogDetailBean attached to its parent record.
                                                if (contentObj!=null){
                                                    bookLogDetailList.add(
                                                        BookLogDetailBean(
                                                            contentObj.optString("id"),
                                                            contentObj.optString("company_account_id"),
                                                            contentObj.optString("account_ord_id"),
                                                            contentObj.optString("account_content_type"),
                                                            contentObj.optString("ordinance_content"),
                                                            contentObj.optString("account_content")
                                                        )
                                                    )
                                                    Log.e("account", bookLogDetailList.toString())
                                                }

                                            }
                                            list.add(
                                                BookLogBean(
                                                    obj.optString("id"),
                                                    obj.optString("security_id"),
                                                    obj.optString("role_type"),
                                                    obj.optString("company_id"),
                                                    obj.optString("account_type_id"),
                                                    obj.optString("account_strot_time"),
                                                    obj.optString("account_date_time"),
                                                    obj.optString("account_type_name"),
                                                    obj.optString("security_name"),
                                                    bookLogDetailList
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                            // Back on the UI thread, the adapter gets the rebuilt list and the
                            // company header is filled from company_detail.
                            runOnUiThread {
                                if (list.size == 0)
                                    ToastUtil.showToast(this@StandingBookLogActivity, "暂无日志")
                                bookLogAdapter.refresh(list)

                                val companyJson = jsonObject.optJSONObject("company_detail")!!
                                // company_color selects the name colour: "1" gives color_green,
                                // "2" color_origin, "3" color_red, and any other value
                                // color_black.
                                findViewById<TextView>(R.id.company_name).setTextColor(
                                    resources.getColor(when (companyJson.optString("company_color")) {
                                        "1" ->{
                                            R.color.color_green
                                        }
                                        "2" ->{
                                            R.color.color_origin
                                        }
                                        "3" ->{
                                            R.color.color_red
                                        }
                                        else ->{
                                        R.color.color_black
                                        }
                                    })
                                )
                                findViewById<TextView>(R.id.company_name).text =
                                    companyJson.optString("company_name")
                                findViewById<TextView>(R.id.company_address).text =
                                    companyJson.optString("address")
                                findViewById<TextView>(R.id.name).text =
                                    companyJson.optString("person_liable")
                                findViewById<TextView>(R.id.tel).text =
                                    companyJson.optString("householder_tel")

                            }
                        }
                        // Runs for every response that parses, including status 1: it dismisses
                        // the loading dialog and shows the server's msg.
                        runOnUiThread {
                            loadingDialog.dismiss()
                            ToastUtil.showToast(this@StandingBookLogActivity, jsonObject.optString("msg"))
                        }
                    } catch (e: JSONException) {
                        // A parse failure dismisses the loading dialog before the error toast is
                        // shown.
                        runOnUiThread {
                            loadingDialog.dismiss()
                            ToastUtil.showJsonErrorToast(this@StandingBookLogActivity)
                        }
                    }
                }
            }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == Global.SCAN_REQUEST && resultCode == Global.SCAN_RESULT) {
            // The scanned text becomes the company id. Only text that parses as an Int triggers a
            // fetch. For example, "123" loads the log and "abc" shows the error toast. SCAN_REQUEST
            // matches the scan started in onClick, and SCAN_RESULT is the only result handled.
            companyID = data?.getStringExtra("SCAN_DATA")!!

            try {
                Integer.parseInt(companyID)
                sendForGetAllAccountord()
            } catch (e: NumberFormatException) {
                ToastUtil.showToast(this, "请扫描正确的二维码！")
            }
        }
        // The superclass call runs for every request and result code, including ones not handled
        // above.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onClick(v: View?) {
        // Each branch calls findViewById and compares the result with v, so a match means it is
        // the same view instance.
        when (v) {
            /**
             * 二维码扫描
             */
            findViewById<ImageView>(R.id.qr_scan) -> {
                // Opens ScanActivity for a result; onActivityResult handles what comes back under
                // Global.SCAN_REQUEST.
                val intent = Intent(this, ScanActivity::class.java)
                startActivityForResult(intent, Global.SCAN_REQUEST)
            }
            findViewById<AutoLinearLayout>(R.id.back_imageView) -> {
                finish()
            }
            findViewById<ImageView>(R.id.search_image) -> {
                sendForSearchCompany(findViewById<EditText>(R.id.search_text).text.toString())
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
                // tv_search and tv_polymerize differ only in the polymerize value they send.
                if (companyID != ""){
                    polymerize = "0"
                    sendForGetAllAccountord()
                }else
                    ToastUtil.showToast(this,"请先选择企业")
            }
            findViewById<TextView>(R.id.tv_polymerize) -> {
                if (companyID != ""){
                    polymerize = "1"
                    sendForGetAllAccountord()
                }else
                    ToastUtil.showToast(this,"请先选择企业")

            }

        }
    }

    /**
     * Parses the currently chosen date string back to milliseconds so the dialog opens on that
     * date. This needs startTime and endTime to still match the sdf pattern.
     */
    private fun showTimePicker() {
        val time = if (type == 1) {
            sdf.parse(startTime)!!.time
        } else {
            sdf.parse(endTime)!!.time
        }
        dateTimePickerDialog.setDateTime(time)
        dateTimePickerDialog.show()
    }


    override fun onDestroy() {
        super.onDestroy()
        // Removes the activity from ActivityManager, matching the addActivity call in onCreate.
        ActivityManager.removeActivity(this)
    }
}
