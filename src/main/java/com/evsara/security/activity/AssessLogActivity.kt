/*
 * Shows the assessment log records of one security person between a start and an end day, and lets
 * the user pick that person by intent extra, QR scan or name search. Each way of picking sets
 * securityId and then calls sendForGetSecurityExamine, which posts the login fields with the
 * person id and the two days, rebuilds the shared list from integral_list and refreshes the
 * adapter. The date pickers write startTime or endTime depending on type, and tv_search reruns the
 * request with the current days. initView must run before any request because the request uses
 * loadingDialog, the adapter and both days.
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
import com.evsara.security.adapter.AssessLogAdapter
import com.evsara.security.adapter.SecurityInfoAdapter
import com.evsara.security.bean.AssessLogBean
import com.evsara.security.bean.AssessLogDetailBean
import com.evsara.security.bean.SecurityInfoBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.DateTimePickerDialog
import com.evsara.security.views.LoadingDialog
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class AssessLogActivity : AutoLayoutActivity(), View.OnClickListener {
    private lateinit var myApplication: MyApplication
    /**
     * Empty means no person is chosen yet; the tv_search click checks this before it sends a
     * request.
     */
    private var securityId = ""
    private lateinit var assessLogAdapter: AssessLogAdapter
    private lateinit var loadingDialog: LoadingDialog
    /**
     * The same instance is given to the adapter in initView, refilled by the examine response and
     * indexed by the log item click, so it must not be replaced by a new list.
     */
    private val list = ArrayList<AssessLogBean>()
    /**
     * Both days are kept as yyyy-MM-dd text because they are sent as is and parsed back by
     * showTimePicker.
     */
    private var startTime = ""
    private var endTime = ""
    /**
     * 1 means the picker edits startTime; the tv_end click sets 2, and any value other than 1
     * edits endTime.
     */
    private var type = 1
    /**
     * The pattern has no time part, so a picked moment is cut down to its calendar day in the
     * default time zone.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd")
    private lateinit var dateTimePickerDialog: DateTimePickerDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assess_log)
        myApplication = this.application as MyApplication
        // initView comes first because sendForGetSecurityExamine below needs loadingDialog, the
        // adapter and the default days.
        initView()
        initListener()
        // Without the extra, nothing is loaded until the user scans or searches.
        if (intent.getStringExtra("id") != null) {
            securityId = intent.getStringExtra("id")!!
            sendForGetSecurityExamine()
        }
    }

    private fun initView() {
        loadingDialog = LoadingDialog(this, OkHttpUtils.getInstance())
        assessLogAdapter = AssessLogAdapter(this, list)
        findViewById<ListView>(R.id.log_list).adapter = assessLogAdapter
        endTime = sdf.format(Date())
        // 30 * 24 * 60 * 60 is 2,592,000 as an Int, and multiplying by 1000L gives 2,592,000,000
        // ms as a Long, so the default range starts 30 days before today.
        startTime = sdf.format(Date(System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L))
        findViewById<TextView>(R.id.tv_start).text = startTime
        findViewById<TextView>(R.id.tv_end).text = endTime
        dateTimePickerDialog = DateTimePickerDialog(this)
        dateTimePickerDialog.goneTime()
        // The picked time arrives in milliseconds, is formatted to a day and goes to the field
        // chosen by type; no request is sent until tv_search is tapped.
        dateTimePickerDialog.setOkListener { time ->
            val s = sdf.format(Date(time))
            if (type == 1) {
                startTime = s
                findViewById<TextView>(R.id.tv_start).text = startTime
            } else {
                endTime = s
                findViewById<TextView>(R.id.tv_end).text = endTime
            }
        }
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.qr_scan).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_start).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_end).setOnClickListener(this)
        findViewById<ImageView>(R.id.search_image).setOnClickListener(this)
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_search).setOnClickListener(this)
        // Only the Done key hides the keyboard and starts a search; returning false for other
        // actions leaves them to the default handling.
        findViewById<EditText>(R.id.search_text).setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val systemService = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                systemService.hideSoftInputFromWindow(
                    v.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS
                )
                sendForGetSearchSecurity(v.text.toString())
                return@setOnEditorActionListener true
            }
            false
        }
        // position indexes the field list the adapter shows; putExtra with a bean needs
        // AssessLogBean to be Serializable or Parcelable.
        findViewById<ListView>(R.id.log_list).setOnItemClickListener { _, _, position, _ ->
            val bean = list[position]
            val intent = Intent(this, AssessLogDetailActivity::class.java)
            intent.putExtra("assessLogBean", bean)
            startActivity(intent)
        }
    }

    //查询人员
    private fun sendForGetSearchSecurity(searchText: String) {
        // Sends the typed text as searchse_security_name and shows the matches in a dialog; the
        // log list is not touched here.
        loadingDialog.setTitle("查询中")
        loadingDialog.show()
        val formBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("searchse_security_name", searchText)
            .build()
        // The UI work in these callbacks is wrapped in runOnUiThread; ToastUtil receives
        // loadingDialog so it can close it on failure.
        OkHttpUtils.use(Global.WEBSITE + "appapi/get_search_security", formBody, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                ToastUtil.showNetErrorToast(applicationContext, this@AssessLogActivity, loadingDialog)
            }

            override fun onResponse(call: Call, response: Response) {
                // The body can be read only once, so it is kept as a string before parsing.
                val json = response.body!!.string()
                try {
                    val jsonObject = JSONObject(json)
                    Log.e("get_search_security", jsonObject.toString())
                    ActivityManager.checkIsLogin(this@AssessLogActivity, jsonObject)
                    if (jsonObject.optInt("status") == 1) {
                        val all_security_list = jsonObject.optJSONArray("all_security_list")
                        // A missing array and an empty one are treated alike: the loading dialog
                        // closes and a no-match toast is shown.
                        if (all_security_list == null || all_security_list.length() == 0) {
                            runOnUiThread {
                                loadingDialog.dismiss()
                                ToastUtil.showToast(this@AssessLogActivity, "未查询到有关的人员！")
                            }
                            return
                        }
                        // This local list shadows the field list, so search results never end up
                        // in the log adapter.
                        val list = ArrayList<SecurityInfoBean>()
                        for (i in 0 until all_security_list.length()) {
                            // Each element is rebuilt from its string form, which throws
                            // JSONException if it is not an object; the catch below handles that.
                            val security = JSONObject(all_security_list[i].toString())
                            list.add(
                                SecurityInfoBean(
                                    security.optString("id"),
                                    security.optString("name"),
                                    security.optString("company_name")
                                )
                            )
                        }
                        runOnUiThread {
                            loadingDialog.dismiss()
                            // The match list is built in code and used as the whole content of a
                            // plain AlertDialog.
                            val listView = ListView(this@AssessLogActivity)
                            listView.adapter = (SecurityInfoAdapter(this@AssessLogActivity, list))
                            val dialog =
                                AlertDialog.Builder(this@AssessLogActivity).setView(listView)
                                    .create()
                            dialog.show()
                            // Choosing a match loads that person's log right away with the current
                            // days and then closes the dialog.
                            listView.setOnItemClickListener { _, _, position, _ ->
                                securityId = list[position].id
                                sendForGetSecurityExamine()
                                dialog.dismiss()
                            }
                        }
                    } else {
                        // Any status other than 1 shows the server's msg text.
                        runOnUiThread {
                            loadingDialog.dismiss()
                            ToastUtil.showToast(
                                this@AssessLogActivity,
                                jsonObject.optString("msg")
                            )
                        }
                    }
                } catch (e: JSONException) {
                    ToastUtil.showJsonErrorToast(applicationContext, this@AssessLogActivity, loadingDialog)
                }
            }
        })
    }

    /**
     * Loads the records for securityId between startTime and endTime; it is called from onCreate,
     * the search dialog, a scan result and tv_search.
     */
    private fun sendForGetSecurityExamine() {
        loadingDialog.setTitle("获取中")
        loadingDialog.show()
        val formBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("security_id", securityId)
            .add("integral_start_day", startTime)
            .add("integral_end_day", endTime)
            .build()
        OkHttpUtils.use(Global.WEBSITE + "appapi/get_security_examine", formBody, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                ToastUtil.showNetErrorToast(applicationContext, this@AssessLogActivity, loadingDialog)
            }

            override fun onResponse(call: Call, response: Response) {
                val json = response.body!!.string()
                // the list that the adapter shows changes on the UI thread only
                runOnUiThread { try {
                    val jsonObject = JSONObject(json)
                    Log.e("222222222222", jsonObject.toString())
                    ActivityManager.checkIsLogin(this@AssessLogActivity, jsonObject)
                    // The list is cleared only when status is 1, so on another status the earlier
                    // records stay on screen.
                    if (jsonObject.optInt("status") == 1) {
                        val integralList = jsonObject.optJSONArray("integral_list")
                        list.clear()
                        // A missing integral_list leaves the list empty, which leads to the
                        // no-records toast below.
                        if (integralList != null) {
                            for (i in 0 until integralList.length()) {
                                val integralObject = integralList.optJSONObject(i)
                                // Entries that are not objects, and entries without a detail_list
                                // array, are skipped and add no row.
                                if (integralObject != null) {
                                    val detailList = integralObject.optJSONArray("detail_list")
                                    if (detailList != null) {
                                        val detailBeans = ArrayList<AssessLogDetailBean>()
                                        for (k in 0 until detailList.length()) {
                                            // Detail items that are not objects are dropped, while
                                            // the parent row is still added.
                                            val detail = detailList.optJSONObject(k)
                                            if (detail != null) {
                                                detailBeans.add(
                                                    AssessLogDetailBean(
                                                        detail.optString("id"),
                                                        detail.optString("security_integral_id"),
                                                        detail.optString("security_examine_id"),
                                                        detail.optString("security_examine_content"),
                                                        detail.optString("security_examine_mark")
                                                    )
                                                )
                                            }
                                        }
                                        // Each row carries its own details, so the detail screen
                                        // opened from a click needs no request of its own.
                                        list.add(
                                            AssessLogBean(
                                                integralObject.optString("id"),
                                                integralObject.optString("user_id"),
                                                integralObject.optString("username"),
                                                integralObject.optString("telphone"),
                                                integralObject.optString("security_id"),
                                                integralObject.optString("security_name"),
                                                integralObject.optString("security_phone"),
                                                integralObject.optString("company_id"),
                                                integralObject.optString("company_name"),
                                                integralObject.optString("security_mark"),
                                                integralObject.optString("mark_strot_time"),
                                                integralObject.optString("mark_date_time"),
                                                detailBeans
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                    runOnUiThread {
                        loadingDialog.dismiss()
                        // The empty toast depends only on the list size, so with a non-1 status it
                        // shows only if no earlier records were kept.
                        if (list.size == 0) ToastUtil.showToast(
                            this@AssessLogActivity,
                            "暂无考核记录"
                        )
                        // getString throws JSONException when name or company_name is missing,
                        // which sends control to the catch below.
                        if (jsonObject.optInt("status") == 1) {
                            findViewById<TextView>(R.id.security_name).text =
                                jsonObject.getString("name")
                            findViewById<TextView>(R.id.company_name).text =
                                jsonObject.getString("company_name")
                        }
                        // The adapter gets the same list instance it already holds.
                        assessLogAdapter.refresh(list)
                    }
                } catch (e: JSONException) {
                    // the list may have been refilled before the missing key
                    assessLogAdapter.refresh(list)
                    loadingDialog.dismiss()
                    ToastUtil.showJsonErrorToast(this@AssessLogActivity)
                } }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The scan started from qr_scan in onClick. Only ScanActivity's SCAN_RESULT is treated as
        // a scan result.
        if (requestCode == Global.SCAN_REQUEST && resultCode == Global.SCAN_RESULT) {
            // The check only looks for the text security_id anywhere in the content, while the id
            // itself is read from the id key of the parsed object.
            val content = data!!.getStringExtra("SCAN_DATA")
            if (!content!!.contains("security_id")) {
                ToastUtil.showToast(this, "请扫描正确的二维码")
                return
            }
            try {
                val jsonObject = JSONObject(content)
                // optString gives an empty string when id is missing, and the request is still
                // sent with that empty id.
                securityId = jsonObject.optString("id")
                sendForGetSecurityExamine()
            } catch (e: JSONException) {
                ToastUtil.showToast(this, "请扫描正确的二维码")
                return
            }
        }
        // super is reached for all other results and for a handled scan, but not after the two
        // early returns.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Each branch looks the view up again and compares by identity, so only the views that
     * initListener registered match.
     */
    override fun onClick(v: View?) {
        when {
            v === findViewById<View>(R.id.qr_scan) -> {
                val intent = Intent(this, ScanActivity::class.java)
                startActivityForResult(intent, Global.SCAN_REQUEST)
            }
            v === findViewById<View>(R.id.back_imageView) -> finish()
            v === findViewById<View>(R.id.search_image) -> {
                val tv = findViewById<EditText>(R.id.search_text)
                sendForGetSearchSecurity(tv.text.toString())
            }
            // type must be set before showTimePicker, because the picker preset and the OK
            // listener both read it.
            v === findViewById<View>(R.id.tv_start) -> {
                type = 1
                showTimePicker()
            }
            v === findViewById<View>(R.id.tv_end) -> {
                type = 2
                showTimePicker()
            }
            // A search needs a chosen person; only the days can be changed without one.
            v === findViewById<View>(R.id.tv_search) -> {
                if (securityId != "") {
                    sendForGetSecurityExamine()
                } else {
                    ToastUtil.showToast(this, "请先选择人员")
                }
            }
        }
    }

    /**
     * The picker opens on the current value of the chosen field, parsed back with the same pattern
     * that produced it.
     */
    private fun showTimePicker() {
        dateTimePickerDialog.setDateTime(if (type == 1) sdf.parse(startTime)!!.time else sdf.parse(
            endTime
        )!!.time)
        dateTimePickerDialog.show()
    }
}
