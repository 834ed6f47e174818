/*
 * Shows a date-bounded, paged list of pass records for the mobile number given in the launching
 * intent, fetched by a form POST. onCreate builds the views, wires the listeners and runs the
 * first search. The search button, pull-to-refresh and load-more all call the same request method,
 * which builds its form from shared state: the start and end strings, the load flag and the page
 * counter. The reply handler replaces or appends to the list behind the adapter and moves the page
 * counter, and each outcome calls finishRefresh to close the dialog and indicators and reset the
 * flags. Tapping a row opens the history screen for that row's room.
 */
package com.evsara.security.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.adapter.PassFootAdapter
import com.evsara.security.bean.PassFootBean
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
import kotlinx.android.synthetic.main.activity_pass_foot.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class PassFootActivity : AutoLayoutActivity(), View.OnClickListener {
    private lateinit var loadingDialog: LoadingDialog
    private lateinit var passFootAdapter: PassFootAdapter
    /**
     * Set by the load-more callback. It decides whether the next request asks for page+1 and
     * appends, or asks for page 1 and replaces the list, and finishRefresh clears it.
     */
    private var load = false
    private var refresh = false
    /**
     * The adapter holds this same list, so it is changed in place and then notifyDataSetChanged is
     * called. It is never reassigned.
     */
    private val list = ArrayList<PassFootBean>()
    private var startTime = ""
    private var endTime = ""
    /**
     * Which bound the date picker edits: 1 for start, 2 for end. onClick sets it before
     * showTimePicker.
     */
    private var type = 1
    /**
     * Form values and the picker round-trip both use this one pattern, so showTimePicker can
     * always parse what was stored.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    private lateinit var dateTimePickerDialog: DateTimePickerDialog
    /**
     * Number of the last page loaded. A fresh search requests 1, resets this to 0 and bumps it to
     * 1 if rows came back. Load-more then requests 2 and moves to 2 only if that page is
     * non-empty, so an empty page is asked for again next time.
     */
    private var page = 1

    private lateinit var myApplication: MyApplication


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutID())
        myApplication = application as MyApplication
        ActivityManager.addActivity(this)
        initView()
        initListener()
        sendForNortrafficrecordFoothold()
    }

    private fun initView() {
        loadingDialog = LoadingDialog(this, OkHttpUtils.getInstance())
        passFootAdapter = PassFootAdapter(this, list)
        pass_foot_list.adapter = passFootAdapter
        endTime = sdf.format(Date())
        // The default range is the last 30 days. The 1000L keeps the product a Long, since
        // 2,592,000,000 ms would overflow Int.
        startTime = sdf.format(Date(System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 30))
        tv_start.text = startTime
        tv_end.text = endTime
        dateTimePickerDialog = DateTimePickerDialog(this)
        dateTimePickerDialog.setOkListener(object : DateTimePickerDialog.OnDateTimeOkListener {
            override fun onDateTimeOk(time: Long) {
                val s = sdf.format(Date(time))
                // One picker serves both fields, so the type chosen when it opened decides which
                // bound it writes.
                if (type == 1) {
                    startTime = s
                    tv_start.text = startTime
                } else {
                    endTime = s
                    tv_end.text = endTime
                }
            }
        })
    }

    private fun initListener() {
        tv_start.setOnClickListener(this)
        tv_end.setOnClickListener(this)
        back_imageView.setOnClickListener(this)
        tv_search.setOnClickListener(this)
        pass_foot_list.setOnItemClickListener { parent, view, position, id ->
            val passFootBean = list[position]
            val intent = Intent(this, PassFootHistoryActivity::class.java)
            intent.putExtra("room_id", passFootBean.room_id)
            startActivity(intent)
        }
        refreshLayout.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                refresh = true
                sendForNortrafficrecordFoothold()
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                load = true
                sendForNortrafficrecordFoothold()
            }
        })

    }

    /**
     * The loading dialog is shown first, and finishRefresh on each outcome is what dismisses it.
     */
    private fun sendForNortrafficrecordFoothold() {
        loadingDialog.setTitle("搜索中")
        loadingDialog.show()
        // The mobile extra is required: without it the !! throws before anything is sent. The page
        // is page+1 only during load-more, otherwise 1.
        val formBody = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("page", (if (load) page + 1 else 1).toString())
                .add("mobile", intent.getStringExtra("mobile")!!)
                .add("nortrafficrecord_start_day", startTime)
                .add("nortrafficrecord_end_day", endTime)
                .build()

        OkHttpUtils.use(Global.WEBSITE + "appapi/get_nortrafficrecord_foothold", formBody, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    finishRefresh()
                    ToastUtil.showNetErrorToast(this@PassFootActivity)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the callback's thread before switching to the UI thread, and
                // an OkHttp body can be read only once.
                val s = response.body!!.string()
                Log.e("222222222222", s)
                runOnUiThread { try {
                    val json = JSONObject(s)
                    Log.e("222222222222", json.toString())
                    ActivityManager.checkIsLogin(this@PassFootActivity, json)
                    if (json.optInt("status") == 1) {
                        if (!load) {
                            list.clear()
                            // a fresh search starts counting pages again
                            page = 0
                        }
                        // getJSONArray throws if list is absent, which lands in the JSONException
                        // branch.
                        val jsonArray = json.getJSONArray("list")
                        if (jsonArray.length() != 0) {
                            page++
                        }
                        for (i in 0 until jsonArray.length()) {
                            val item = jsonArray.getJSONObject(i)
                            val pushRecordsId = item.optString("push_records_id")
                            val deviceName = item.optString("device_name")
                            val name = item.optString("name")
                            val createTime = item.optString("create_time")
                            val address = item.optString("address")
                            val roomId = item.optString("room_id")
                            val companyName = item.optString("company_name")
                            val count = item.optString("count")

                            list.add(PassFootBean(pushRecordsId, deviceName, name, createTime, address, roomId, companyName, count))
                        }
                        // This is already on the UI thread, so it runs at once, before the generic
                        // message below. It reads load before finishRefresh clears it, which picks
                        // the no-more text over the no-results text.
                        runOnUiThread {
                            if (jsonArray.length() == 0) {
                                ToastUtil.showToast(this@PassFootActivity, if (load) "没有更多了" else "无通行落脚点")
                            }
                            passFootAdapter.notifyDataSetChanged()
                            finishRefresh()
                        }
                    }
                    // This runs for every parsed reply, whatever its status, and is the step that
                    // closes the loading dialog and the refresh indicators and clears the flags when
                    // the status is not 1.
                    runOnUiThread {
                        // getString throws if msg is missing, which also routes to the JSON error
                        // toast.
                        ToastUtil.showToast(this@PassFootActivity, json.getString("msg"))
                        finishRefresh()
                    }

                } catch (e: JSONException) {
                    // Malformed replies still close the dialog and the indicators.
                    runOnUiThread {
                        finishRefresh()
                        ToastUtil.showJsonErrorToast(this@PassFootActivity)
                    }
                } }
            }
        })
    }

    fun getLayoutID() = R.layout.activity_pass_foot

    override fun onClick(v: View?) {
        if (v == back_imageView) {
            finish()
        } else if (v == tv_start) {
            type = 1
            showTimePicker()
        } else if (v == tv_end) {
            type = 2
            showTimePicker()
        } else if (v == tv_search) {
            sendForNortrafficrecordFoothold()
        }
    }

    private fun showTimePicker() {
        // Seeds the picker with the bound being edited. Both strings come from sdf.format, so the
        // parse succeeds.
        dateTimePickerDialog.setDateTime(if (type == 1) sdf.parse(startTime)!!.time else sdf.parse(endTime)!!.time)
        dateTimePickerDialog.show()
    }

    /**
     * Ends both the refresh and load-more indicators whichever was running, and resets both flags
     * so the next request is a fresh search.
     */
    private fun finishRefresh() {
        loadingDialog.dismiss()
        refreshLayout.finishRefreshing()
        refreshLayout.finishLoadmore()
        load = false
        refresh = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with addActivity in onCreate.
        ActivityManager.removeActivity(this)
    }
}
