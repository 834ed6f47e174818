/*
 * Shows the documents filed for one company, fetched from the server page by page and filtered by
 * file name and a start and end day. Role "1" users must first pick the company by keyword search
 * or QR scan. Every load goes through sendForGetCompanyFile, whose request and handling of the
 * reply depend on the shared refresh and load flags and the page counter. finishRefresh clears
 * both flags, so a caller sets the flag it needs just before each request. One date picker serves
 * both date fields, and type records which field it writes.
 */
package com.evsara.security.activity.police

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ListView
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.activity.ScanActivity
import com.evsara.security.adapter.CompanyFileAdapter
import com.evsara.security.adapter.RemarkCompanyAdapter
import com.evsara.security.bean.CompanyFileBean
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
import kotlinx.android.synthetic.main.activity_company_file.*
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CompanyFileActivity : AutoLayoutActivity(), View.OnClickListener {

    private lateinit var dateTimePickerDialog: DateTimePickerDialog
    /**
     * When true, the next successful reply resets page to 1 and empties list before adding rows,
     * so the results replace the old ones instead of following them.
     */
    private var refresh = false
    /**
     * When true, the request asks for page + 1, and a successful reply moves page up by one. A
     * failed load leaves page alone, so the next load asks for the same page again.
     */
    private var load = false
    private lateinit var loadingDialog: LoadingDialog
    /**
     * An empty value means no company is chosen yet. tv_search and tv_upload refuse to act on it,
     * but the pull-to-refresh callbacks send it as it is.
     */
    private var companyID = ""
    /**
     * The adapter holds this same list, so row positions in file_list match indexes here.
     */
    private val list = ArrayList<CompanyFileBean>()
    private lateinit var companyFileAdapter: CompanyFileAdapter
    /**
     * The last page added to list. Plain requests always send "1", and only loads send page + 1.
     */
    private var page = 1
    private var startTime = ""
    private var endTime = ""
    /**
     * 1 makes the picker edit the start day. Any other value, which onClick sets to 2, makes it
     * edit the end day.
     */
    private var type = 1
    /**
     * The picker, both date labels and the request all use this day-only pattern, and
     * showTimePicker parses the same strings back.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd")
    private lateinit var myApplication: MyApplication
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_file)
        ActivityManager.addActivity(this)
        myApplication = application as MyApplication
        initView()
        initListener()
        // Users whose role is not "1" are bound to their own company and load at once. Role "1"
        // loads nothing until a company is searched, scanned or passed in. A companyID extra
        // replaces the own company, which is then not loaded.
        if(myApplication.roleType != "1" && intent.getStringExtra("companyID") == null){
            companyID = myApplication.companyId
            sendForGetCompanyFile()
        }
        if(intent.getStringExtra("companyID")!=null){
            companyID = intent.getStringExtra("companyID")!!
            sendForGetCompanyFile()
        }
    }


    private fun initView() {
        loadingDialog = LoadingDialog(this, OkHttpUtils.getInstance())
        companyFileAdapter = CompanyFileAdapter(this, list)
        file_list.adapter = companyFileAdapter

        // Only role "1" makes the search bar, the scan button and the company header visible here.
        if (myApplication.roleType == "1") {
            ll_search.visibility = View.VISIBLE
            qr_scan.visibility = View.VISIBLE
            ll_company_info.visibility = View.VISIBLE
        }

        endTime = sdf.format(Date())

        // The offset is 30 × 24 × 3,600,000 = 2,592,000,000 ms, or 30 days. This is larger than
        // Int.MAX_VALUE (2,147,483,647), so the Long literal keeps the product from overflowing.
        startTime = sdf.format(Date(System.currentTimeMillis() - (30 * 24 * 3600000L)))

        tv_start.text = startTime
        tv_end.text = endTime
        dateTimePickerDialog = DateTimePickerDialog(this)
        dateTimePickerDialog.goneTime()
        // The picked timestamp is cut down to its day. The result goes to the start or end field
        // according to type, which onClick sets before it opens the picker.
        dateTimePickerDialog.setOkListener { timeStamp ->
            val time = sdf.format(Date(timeStamp))
            if (type == 1) {
                startTime = time
                tv_start.text = startTime
            } else {
                endTime = time
                tv_end.text = endTime
            }
        }

    }

    private fun initListener() {
        qr_scan.setOnClickListener(this)
        tv_start.setOnClickListener(this)
        tv_end.setOnClickListener(this)
        search_image.setOnClickListener(this)
        back_imageView.setOnClickListener(this)
        tv_search.setOnClickListener(this)
        tv_upload.setOnClickListener(this)
        // Only the Done action hides the keyboard and runs the keyword search, and returning true
        // consumes it. Any other action returns false and is left to the default handling.
        search_text.setOnEditorActionListener { v, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(v!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                    sendForSearchCompany()
                    true
                }
                else -> {
                    false
                }
            }
        }
        file_list.setOnItemClickListener { _, _, position, _ ->
            val intent = Intent(this, CompanyFileDetailActivity::class.java)
            intent.putExtra("companyFileBean", list[position])
            startActivity(intent)
        }

        // Pulling down sets refresh, which reloads page 1 in place of the list. Pulling up sets
        // load, which adds the next page to the end. Neither checks that a company is chosen.
        refreshLayout.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                refresh = true
                sendForGetCompanyFile()
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                load = true
                sendForGetCompanyFile()
            }
        })


    }

    /**
     * Posts the typed keyword. On status 1 with a non-empty company_list, it shows the matches in
     * a dialog, and tapping one sets companyID and reloads that company's files from page 1. An
     * empty or missing array shows a not-found toast instead.
     */
    private fun sendForSearchCompany() {
        loadingDialog.setTitle("查询中")
        loadingDialog.show()
        val body = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("keyword", search_text.text.toString())
                .build()

        OkHttpUtils.use("${Global.WEBSITE}appapi/search_remark_company", body, object : okhttp3.Callback {
            override fun onResponse(call: Call, response: Response) {
                val json = response.body!!.string()
                try {
                    val jsonObject = JSONObject(json)
                    ActivityManager.checkIsLogin(this@CompanyFileActivity, jsonObject)
                    // A status other than 1 dismisses the dialog and shows the server's msg text.
                    if (jsonObject.optInt("status") == 1) {
                        val array: JSONArray? = jsonObject.optJSONArray("company_list")
                        if (array == null || array.length() == 0) {
                            runOnUiThread {
                                loadingDialog.dismiss()
                                ToastUtil.showToast(this@CompanyFileActivity, "未查询到有关的企业！")
                            }
                            return
                        }
                        val companyList = ArrayList<CompanyInfoBean>()
                        for (i in 0 until array.length()) {
                            // Each element is turned back into a JSONObject from its string form
                            // before its fields are read.
                            val jo = JSONObject(array[i].toString())
                            companyList.add(CompanyInfoBean(jo.optString("company_id"),
                                    jo.optString("person_liable"),
                                    jo.optString("householder_tel"),
                                    jo.optString("company_name"),
                                    jo.optString("address")))
                        }
                        runOnUiThread {
                            Log.e("1111111111111", companyList.toString())
                            loadingDialog.dismiss()
                            val listView = ListView(this@CompanyFileActivity)
                            listView.adapter = RemarkCompanyAdapter(this@CompanyFileActivity, companyList)
                            val customDialog = AlertDialog.Builder(this@CompanyFileActivity)
                                    .setView(listView)
                                    .create()
                            customDialog.show()
                            // The chosen row's id replaces companyID, and refresh makes the new
                            // company's files replace the old company's rows.
                            listView.setOnItemClickListener { _, _, i, _ ->
                                companyID = companyList[i].id
                                refresh = true
                                sendForGetCompanyFile()
                                customDialog.dismiss()
                            }
                        }
                    } else {
                        runOnUiThread {
                            loadingDialog.dismiss()
                            ToastUtil.showToast(this@CompanyFileActivity, jsonObject.optString("msg"))
                        }
                    }
                } catch (e: JSONException) {
                    ToastUtil.showJsonErrorToast(applicationContext, this@CompanyFileActivity, loadingDialog)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                ToastUtil.showNetErrorToast(applicationContext, this@CompanyFileActivity, loadingDialog)
            }
        })
    }

    /**
     * 提交服务器数据
     */
    private fun sendForGetCompanyFile() {
        // Sends the current filters. The file name and both days are read from the views, which
        // always hold the same strings as startTime and endTime because the picker writes both
        // together.
        loadingDialog.setTitle("获取中")
        loadingDialog.show()
        val body = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("page", if (load) (page + 1).toString() else "1")
                .add("company_id", companyID)
                .add("file_name", et_file_name.text.toString())
                .add("file_start_day", tv_start.text.toString())
                .add("file_end_day", tv_end.text.toString())
                .build()

        OkHttpUtils.use("${Global.WEBSITE}appapi/get_company_file", body, object : okhttp3.Callback {
            override fun onResponse(call: Call, response: Response) {
                val json = response.body!!.string()
                // the list that the adapter shows changes on the UI thread only
                runOnUiThread { try {
                    val jsonObject = JSONObject(json)
                    Log.e("222222222222", jsonObject.toString())
                    ActivityManager.checkIsLogin(this@CompanyFileActivity, jsonObject)
                    if (jsonObject.optInt("status") == 1) {
                        // Example: with page 3 and load set, the request asks for "4" and page
                        // becomes 4 here. With refresh set, page returns to 1 and list is emptied
                        // before the new rows go in.
                        if (refresh) {
                            // 刷新时，清空数组
                            page = 1
                            list.clear()
                        }
                        if (load) {
                            page++
                        }
                        // A missing "list" adds nothing, so after a refresh the screen ends up
                        // empty. Null elements are skipped.
                        val array: JSONArray? = jsonObject.optJSONArray("list")
                        if (array != null) {
                            for (i in 0 until array.length()) {
                                val jo = array.optJSONObject(i)
                                if (jo != null) {
                                    list.add(CompanyFileBean(jo.optString("file_name"),
                                            jo.optString("file_json"),
                                            jo.optString("create_time")))
                                }
                            }
                        }
                        runOnUiThread {
                            val companyInfo: JSONObject? = jsonObject.optJSONObject("company_detail")
                            // company_color "1" maps to green, "2" to orange, "3" to red, and any
                            // other value, including an empty one, to black.
                            company_name.setTextColor(
                                    resources.getColor(
                                            when (companyInfo!!.optString("company_color")) {
                                                "1" -> {
                                                    R.color.color_green
                                                }
                                                "2" -> {
                                                    R.color.color_origin
                                                }
                                                "3" -> {
                                                    R.color.color_red
                                                }
                                                else -> {
                                                    R.color.color_black
                                                }
                                            }))
                            company_name.text = companyInfo.optString("company_name")
                            company_address.text = companyInfo.optString("address")
                            name.text = companyInfo.optString("person_liable")
                            tel.text = companyInfo.optString("householder_tel")
                        }
                    }
                    // This runs for every reply that parses, whatever its status. It ends the
                    // spinners and redraws even when nothing changed.
                    runOnUiThread {
                        finishRefresh()
                        Log.e("1111111111", list.toString())
                        companyFileAdapter.notifyDataSetChanged()
                    }
                } catch (e: JSONException) {
                    // A reply that is not valid JSON leaves list as it was, ends the spinners and
                    // shows the JSON error toast.
                    runOnUiThread {
                        finishRefresh()
                        ToastUtil.showJsonErrorToast(this@CompanyFileActivity)
                    }
                } }
            }

            // A network failure only ends the spinners and the dialog. It shows no message and
            // leaves list as it was.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    finishRefresh()
                }
            }
        })
    }

    override fun onClick(v: View?) {
        // Clicks are matched by view identity, so each view registered in initListener runs one
        // branch.
        if (v == qr_scan) {
            startActivityForResult(Intent(this, ScanActivity::class.java), Global.SCAN_REQUEST)
        } else if (v == back_imageView) {
            finish()
        } else if (v == search_image) {
            sendForSearchCompany()
        } else if (v == tv_start) {
            type = 1
            showTimePicker()
        } else if (v == tv_end) {
            type = 2
            showTimePicker()
        } else if (v == tv_search) {
            // This forces a fresh first page and cancels any pending load mode, so the request
            // sends page "1".
            if (companyID != "") {
                refresh = true
                load = false
                sendForGetCompanyFile()
            } else {
                ToastUtil.showToast(this, "请先选择企业")
            }
        } else if (v == tv_upload) {
            // The upload screen gets the chosen company through the same "companyID" extra that
            // onCreate reads.
            if (companyID != "") {
                val intent = Intent(this, UploadCompanyFileActivity::class.java)
                intent.putExtra("companyID", companyID)
                startActivity(intent)
            } else {
                ToastUtil.showToast(this, "请先选择企业")
            }
        }
    }

    /**
     * Parses the stored day string back to a timestamp at midnight and uses it to preset the
     * picker. The string always comes from sdf, so it matches the pattern.
     */
    private fun showTimePicker() {
        val timeStamp = if (type == 1) {
            sdf.parse(startTime)!!.time
        } else {
            sdf.parse(endTime)!!.time
        }
        dateTimePickerDialog.setDateTime(timeStamp)
        dateTimePickerDialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // SCAN_REQUEST is the scan started from qr_scan, and SCAN_RESULT is the code this
        // screen expects from ScanActivity.
        if (requestCode == Global.SCAN_REQUEST && resultCode == Global.SCAN_RESULT) {
            try {
                val scanned = intent?.getStringExtra("SCAN_DATA")!!
                // The parsed value is discarded. It only checks that the scan is numeric; anything
                // else raises NumberFormatException and shows the toast, keeping the last company.
                Integer.parseInt(scanned)
                // The scanned text is kept exactly as it was read. For example, "0042" passes the
                // numeric check and is sent as "0042", not as "42".
                companyID = scanned
                // refresh makes the scanned company's files replace whatever was shown before.
                refresh = true
                sendForGetCompanyFile()
            } catch (e: NumberFormatException) {
                ToastUtil.showToast(this, "请扫描正确的二维码！")
            }
        }
        // The parent handler runs for every result, including results this screen ignores.
        super.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the ActivityManager.addActivity registration done in onCreate.
        ActivityManager.removeActivity(this)
    }

    /**
     * Every request path ends here. It dismisses the dialog, stops both pull indicators, and
     * clears both mode flags so the next request starts as a plain page-1 fetch unless its caller
     * sets a flag.
     */
    private fun finishRefresh() {
        loadingDialog.dismiss()
        refreshLayout.finishRefreshing()
        refreshLayout.finishLoadmore()
        load = false
        refresh = false
    }
}
