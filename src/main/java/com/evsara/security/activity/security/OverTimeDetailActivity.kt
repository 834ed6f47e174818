/*
 * Shows the records for one company in a paged, pull-to-refresh list, and opens a detail screen
 * when a row is tapped. onCreate reads the company bean from the intent, binds the adapter to the
 * shared list, wires the refresh layout and sends the first request. A pull-down resets page to 1
 * and sets refresh; a pull-up steps page forward and sets load. sendForGetCorpOvertimereply posts
 * the session fields, the company id and the paging values, then parses the reply on the UI
 * thread. There it appends rows, closes the indicator that the flags mark and notifies the
 * adapter, and finishFailedPull rolls that state back when the request or its parsing fails.
 */
package com.evsara.security.activity.security

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ListView
import android.widget.TextView
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.adapter.OverTimeDetailAdapter
import com.evsara.security.bean.AssessFeedBackBean
import com.evsara.security.bean.OverTimeCompanyBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.ToastUtil
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class OverTimeDetailActivity : AutoLayoutActivity() {


    private lateinit var adapter: OverTimeDetailAdapter
    private lateinit var myApplication: MyApplication

    private lateinit var overTimeCompanyBean: OverTimeCompanyBean

    private val list = ArrayList<AssessFeedBackBean>()                          //返回的数据
    /**
     * The refresh handler sets this; the response handler reads it to clear the list before adding
     * rows and to close the pull-down indicator.
     */
    private var refresh = false
    /**
     * The load-more handler sets this; the response handler reads it to close the pull-up
     * indicator, and a failed or empty page reads it to undo the page step.
     */
    private var load = false
    private var page = 1
    /**
     * Rows asked for per page, sent as the pageside field.
     */
    private var perSize = 15
    /**
     * The index of the row tapped last, set by the item click handler.
     */
    private var position = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_over_time_detail)
        ActivityManager.addActivity(this)

        myApplication = application as MyApplication

        findViewById<TextView>(R.id.title_text).text = "超期整改"

        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener {
            finish()
        }
        // The adapter holds this same list instance, so rows added later show once
        // notifyDataSetChanged runs.
        adapter = OverTimeDetailAdapter(this,list)
        // The caller must put an OverTimeCompanyBean under this key; a missing extra gives null
        // and the cast throws, so the screen fails to open.
        overTimeCompanyBean = intent.getSerializableExtra("overTimeCompanyBean") as OverTimeCompanyBean
        findViewById<ListView>(R.id.list_view).adapter = adapter
        // Opens the detail screen with the tapped row's id, using request code 1.
        findViewById<ListView>(R.id.list_view).setOnItemClickListener { parent, view, position, id ->
            this.position = position
            val intent = Intent(this, OverTimeIntegralActivity::class.java)
            intent.putExtra("companyIntegralId",list[position].id)
            startActivityForResult(intent,1)
        }
        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                // A refresh starts over from page 1, and its rows replace the old ones because
                // refresh makes the response handler clear the list first.
                page = 1
                refresh = true
                sendForGetCorpOvertimereply()
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                load = true
                // page moves forward before the send; an empty or failed answer steps it back,
                // e.g. page 3 yields nothing, page returns to 2, and the next pull-up asks for 3
                // again.
                page += 1
                sendForGetCorpOvertimereply()
            }
        })
        // The first load runs with both flags false, so its rows are appended to the empty list
        // and no indicator is closed.
        sendForGetCorpOvertimereply()
    }
    /**
     * 网络请求，获取数据
     */
    private fun sendForGetCorpOvertimereply() {
        val client = OkHttpClient()
        val body = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("company_id",overTimeCompanyBean.company_id)
            .add("pageside", perSize.toString())
            .add("page", page.toString())
            .build()
        val request = Request.Builder()
            .url("${Global.WEBSITE}appapi/get_corp_overtimereply")
            .post(body)
            .build()
        // OkHttp runs these callbacks on a background thread, so toasts, view calls and list
        // changes are posted with runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread{
                    ToastUtil.showNetErrorToast(this@OverTimeDetailActivity)
                    finishFailedPull()
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // The body can be read only once, so it is kept as a string for logging and
                // parsing.
                val string = response.body!!.string()
                Log.e("111111111111111", string)
                // the list that the adapter shows changes on the UI thread only
                runOnUiThread { try {
                    val jsonObject = JSONObject(string)
                    ActivityManager.checkIsLogin(this@OverTimeDetailActivity,jsonObject)
                    // Only status 1 counts as a page of data; any other value, or a missing
                    // status, which optInt reads as 0, takes the else branch.
                    if (jsonObject.optInt("status") == 1) {
                        val jsonArray = jsonObject.optJSONArray("list")
                        // A missing or empty list marks the end of the data: a pull-up gets the
                        // no-more notice and its page step undone, anything else gets the empty
                        // notice and the refresh indicator closed.
                        if (jsonArray == null || jsonArray.length() == 0) {
                            if (load) {
                                load = false
                                runOnUiThread {
                                    ToastUtil.showToast(this@OverTimeDetailActivity, "没有更多了！")
                                    findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()
                                }
                                page -= 1
                            } else {
                                refresh = false
                                runOnUiThread {
                                    ToastUtil.showToast(this@OverTimeDetailActivity, "暂无违规记录！")
                                    findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
                                }
                            }
                            // Returns from the outer UI-thread block, so neither the list nor the
                            // adapter is touched.
                            return@runOnUiThread
                        }
                        if (refresh) {
                            list.clear()
                        }
                        var length = jsonArray.length()
                        for (i in 0.until(length)) {
                            // Each entry is parsed again from its text; the opt readers turn
                            // missing keys into empty strings, and a missing is_sign into 0.
                            var item =JSONObject( jsonArray[i].toString())

                            var id = item.optString("id")
                            var company_mark = item.optString("company_mark")
                            var time = item.optString("mark_date_time")
                            var is_sign = item.optInt("is_sign")
                            var examine_title = item.optString("examine_title")
                            list.add(AssessFeedBackBean(id, company_mark, time, is_sign,examine_title))
                        }
                        // The indicators are closed after the rows are in the list, and the
                        // adapter is notified last.
                        runOnUiThread {
                            if (refresh) {
                                refresh = false
                                findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
                            }
                            if (load) {
                                load = false
                                findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()
                            }
                            adapter.notifyDataSetChanged()
                        }
                    } else {
                        // A refused page ends the pull as a failed request does and shows the
                        // server's msg.
                        runOnUiThread{
                            finishFailedPull()
                            ToastUtil.showToast(this@OverTimeDetailActivity, jsonObject.optString("msg"))
                        }
                    }
                    } catch (e: JSONException) {
                        // Malformed JSON ends the pull the same way a network failure does, then
                        // shows the JSON error toast.
                        runOnUiThread{
                            finishFailedPull()
                            ToastUtil.showJsonErrorToast(this@OverTimeDetailActivity)
                        }
                    } }
            }
        })
    }

    /**
     * Ends a refresh or load-more that failed: closes its indicator, clears its flag and undoes
     * the page step of onLoadMore, so the next pull-up asks for the same page again.
     */
    private fun finishFailedPull() {
        if (refresh) {
            refresh = false
            findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
        }
        if (load) {
            load = false
            page -= 1
            findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()
        }
    }

}
