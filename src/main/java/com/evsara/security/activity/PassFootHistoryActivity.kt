/*
 * Shows a paged list of pass records for one room between a start and an end time, fetched from
 * the server with a form POST. Opening the screen sets the range to the last 30 days and loads
 * page 1. Pull-to-refresh, load-more and the search button all call the same request, and the load
 * flag decides whether it asks for the next page and appends or asks for page 1 and replaces the
 * list. The date picker writes into startTime or endTime depending on the type field set by the
 * tapped label. Each response path ends in finishRefresh, which hides the indicators and clears
 * the flags.
 */
package com.evsara.security.activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.adapter.PassHistoryAdapter
import com.evsara.security.bean.PassHistoryBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.DateTimePickerDialog
import com.evsara.security.views.LoadingDialog
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.zhy.autolayout.AutoLayoutActivity
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.activity_pass_foot_history.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

//通行记录
class PassFootHistoryActivity : AutoLayoutActivity(), View.OnClickListener {
    private lateinit var myApplication: MyApplication
    private lateinit var loadingDialog: LoadingDialog
    /**
     * The adapter holds this same instance, so it is cleared and appended in place and then
     * followed by notifyDataSetChanged rather than being replaced.
     */
    private val list: ArrayList<PassHistoryBean> = ArrayList()//列表数据
    /**
     * Set only by onLoadMore and cleared by finishRefresh, so a request counts as load-more only
     * until its response is handled.
     */
    private var load = false
    private lateinit var passHistoryAdapter: PassHistoryAdapter
    private var refresh = false
    private lateinit var dateTimePickerDialog: DateTimePickerDialog
    private var startTime = ""
    private var endTime = ""
    /**
     * Shared by onClick, showTimePicker and the picker callback: 1 targets startTime, any other
     * value targets endTime.
     */
    private var type = 1
    /**
     * The same pattern formats the labels and form fields and parses them back in showTimePicker,
     * so both must stay in this format.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    /**
     * Counts the pages already shown: 0 after a replace, then raised by one for each non-empty
     * page.
     */
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutID())
        myApplication = application as MyApplication
        // Registered here and removed in onDestroy.
        ActivityManager.addActivity(this)
        initView()
        initListener()
    }

    private fun initView() {
        loadingDialog = LoadingDialog(this, OkHttpUtils.getInstance())
        passHistoryAdapter = PassHistoryAdapter(this, list, false)
        pass_history_list.adapter = passHistoryAdapter
        endTime = sdf.format(Date())
        // 30 * 24 * 60 * 60 * 1000L is 2,592,000,000 ms; the Long literal keeps the product from
        // overflowing Int.
        startTime = sdf.format(Date(System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L))
        tv_start.text = startTime
        tv_end.text = endTime
        dateTimePickerDialog = DateTimePickerDialog(this)
        dateTimePickerDialog.setOkListener(object : DateTimePickerDialog.OnDateTimeOkListener {
            override fun onDateTimeOk(time: Long) {
                val str = sdf.format(Date(time))
                if (type == 1) {
                    startTime = str
                    tv_start.text = startTime
                } else {
                    endTime = str
                    tv_end.text = endTime
                }
            }
        })
        // Runs after both times are set, because the form sends them.
        sendForNortrafficrecordAddress()
    }

    private fun initListener() {
        tv_start.setOnClickListener(this)
        tv_end.setOnClickListener(this)
        back_imageView.setOnClickListener(this)
        tv_search.setOnClickListener(this)
        refreshLayout.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                refresh = true
                sendForNortrafficrecordAddress()
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                load = true
                sendForNortrafficrecordAddress()
            }
        })
    }

    private fun sendForNortrafficrecordAddress() {
        loadingDialog.setTitle("搜索中")
        loadingDialog.show()
        // Page is page + 1 when loading more, else 1; e.g. with one page shown page is 1, so
        // load-more asks for 2. room_id must be in the launch intent or the !! throws.
        val formBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("page", if (load) "${page + 1}" else "1")
            .add("room_id", intent.getStringExtra("room_id")!!)
            .add("nortrafficrecord_start_day", startTime) //时间
            .add("nortrafficrecord_end_day", endTime) //时间
            .build()
        // OkHttp calls these callbacks off the main thread, so all view and list work is posted
        // with runOnUiThread.
        OkHttpUtils.use(Global.WEBSITE + "appapi/get_nortrafficrecord_address", formBody, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    finishRefresh()
                    ToastUtil.showNetErrorToast(this@PassFootHistoryActivity)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here on the network thread, before the UI post.
                val result = response.body!!.string()
                runOnUiThread { try {
                    val jsonObject = JSONObject(result)
                    Log.e("222222222222", "${jsonObject}")
                    ActivityManager.checkIsLogin(this@PassFootHistoryActivity, jsonObject)
                    if (jsonObject.optInt("status") == 1) {
                        // A replace resets page to 0 so that the increment below makes it 1 for a
                        // non-empty first page.
                        if (!load) {
                            list.clear()
                            page = 0
                        }
                        val array = jsonObject.getJSONArray("list")
                        // An empty page leaves page unchanged, so the next load-more asks for the
                        // same number again.
                        if (array.length() != 0) {
                            page++
                        }
                        for (i in 0 until array.length()) {
                            val data = array.getJSONObject(i)
                            var bitmap: Bitmap? = null
                            // Records without an image keep a null bitmap.
                            if (data.optString("img") != "") {
                                val img = data.optString("img") //人脸图片
                                // Only the text after the first comma is decoded, so img is
                                // expected as a header, a comma, then Base64 data.
                                val bytes = Base64.decode(img.split(",")[1], Base64.DEFAULT)
                                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) //将base64转换成bitmap
                            }
                            val push_records_id = data.optString("push_records_id")   //记录id
                            val device_name = data.optString("device_name")   //设备名称
                            val mobile = data.optString("mobile")   //手机号
                            val name = data.optString("name")   //姓名
                            val create_time = data.optString("create_time")
                            val address = data.optString("address")  //地址
                            // The raw img string is kept alongside the decoded bitmap.
                            val image = data.optString("img")
                            val health_code_photo = data.optString("health_code_photo")
                            val travel_code_photo = data.optString("travel_code_photo")
                            val company_name = data.optString("company_name")
                            list.add(
                                PassHistoryBean(
                                    push_records_id,
                                    device_name,
                                    mobile,
                                    name,
                                    create_time,
                                    address,
                                    image,
                                    health_code_photo,
                                    travel_code_photo,
                                    company_name,
                                    bitmap
                                )
                            )
                        }
                        runOnUiThread {
                            // Picks the toast by mode: nothing more after a load-more, no records
                            // after a fresh search.
                            if (array.length() == 0) {
                                ToastUtil.showToast(
                                    this@PassFootHistoryActivity,
                                    if (load) "没有更多了" else "无通行记录"
                                )
                            }
                            passHistoryAdapter.notifyDataSetChanged()
                            finishRefresh()
                        }
                    }
                    // This runs for every parsed response, status 1 or not, and closes the
                    // indicators of one that is not 1. A missing msg key makes getString throw
                    // JSONException.
                    runOnUiThread {
                        ToastUtil.showToast(this@PassFootHistoryActivity, jsonObject.getString("msg"))
                        finishRefresh()
                    }
                } catch (e: JSONException) {
                    // Catches failures from parsing, from getJSONArray when list is missing and
                    // from getString in the posted block.
                    finishRefresh()
                    ToastUtil.showJsonErrorToast(this@PassFootHistoryActivity)
                } }
            }
        })
    }

    override fun onClick(v: View?) {
        // Matches by view identity against the synthetic view properties.
        when (v) {
            back_imageView -> {
                finish()
            }
            tv_start -> {
                type = 1
                showTimePicker()
            }
            tv_end -> {
                type = 2
                showTimePicker()
            }
            tv_search -> {
                // Uses the current range; load is normally false here, so page 1 is fetched and
                // the list replaced.
                sendForNortrafficrecordAddress()
            }
        }
    }

    /**
     * Opens the picker at the time already shown in the tapped label, parsed back to milliseconds.
     */
    private fun showTimePicker() {
        //展示日期选择框
        val time = if (type == 1) {
            sdf.parse(startTime)!!.time
        } else {
            sdf.parse(endTime)!!.time
        }
        //当前选择时间
        dateTimePickerDialog.setDateTime(time)//设置当前时间
        dateTimePickerDialog.show()
    }

    private fun finishRefresh() {
        loadingDialog.dismiss()
        refreshLayout.finishRefreshing()
        refreshLayout.finishLoadmore()
        // Clearing load makes the next request a page 1 replace unless onLoadMore sets it again.
        load = false
        refresh = false
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
    }

    fun getLayoutID(): Int {
        return R.layout.activity_pass_foot_history
    }
}
