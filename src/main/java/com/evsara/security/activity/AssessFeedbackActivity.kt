/*
 * Shows a paged list of rectification feedback entries for the session's company, fetched by
 * posting the session fields and page to get_examine_integral. Pull-to-refresh resets page to 1
 * and load-more increments it. The refresh and load flags record which gesture is pending, so the
 * response handler knows whether to clear the list and which spinner to stop. Tapping a row opens
 * CompanyIntegralActivity for result, and result code 666 marks that row signed.
 */
package com.evsara.security.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.activity.company.CompanyIntegralActivity
import com.evsara.security.adapter.AssesFeedBackAdapter
import com.evsara.security.bean.AssessFeedBackBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.ToastUtil
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.zhy.autolayout.AutoLayoutActivity

import java.io.IOException
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_assess_feedback.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class AssessFeedbackActivity : AutoLayoutActivity() {

    /**
     * This instance is handed to the adapter, so every change must be followed by
     * notifyDataSetChanged to show up.
     */
    private val list = ArrayList<AssessFeedBackBean>()

    /**
     * The page is counted from 1 and is rolled back by finishFailed or by an empty load-more.
     */
    private var page = 1

    /**
     * The page size is sent under the form key pageside.
     */
    private var pagesize = 15

    private var refresh: Boolean = false

    private var load: Boolean = false

    /**
     * Holds the row last tapped, which onActivityResult updates when the detail screen reports a
     * sign.
     */
    private var position: Int = 0

    private lateinit var myApplication: MyApplication

    private lateinit var adapter: AssesFeedBackAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutID())
        // Registered here and removed in onDestroy, so the shared activity list only holds live
        // screens.
        ActivityManager.addActivity(this)
        myApplication = application as MyApplication
        initView()
        initListener()
    }

    private fun initView() {
        title_text.text = "整改反馈"

        adapter = AssesFeedBackAdapter(this, list)

        list_view.adapter = adapter

        // The lambda's position shadows the field, so this.position is needed to store it.
        list_view.setOnItemClickListener { parent, view, position, id ->

            this.position = position
            val intent = Intent(this@AssessFeedbackActivity, CompanyIntegralActivity::class.java)

            intent.putExtra("companyIntegralId", list[position].id)
            intent.putExtra("sign", list[position].is_sign)

            // The request code 1 is matched in onActivityResult.
            startActivityForResult(intent, 1)

        }

    }

    private fun initListener() {

        back_imageView.setOnClickListener {
            finish()
        }

        refreshLayout.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                page = 1
                refresh = true
                sendForGetExamineIntegral()
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                load = true
                page++
                sendForGetExamineIntegral()
            }
        })

        // The first load has neither flag set, so rows are appended to the empty list and no
        // spinner is stopped.
        sendForGetExamineIntegral()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only result 666 for request 1 sets is_sign to 1 on the last tapped row.
        if (requestCode == 1 && resultCode == 666) {

            list[position].is_sign = 1
            adapter.notifyDataSetChanged()

        }
    }

    /**
     * 获取整改反馈
     */
    private fun sendForGetExamineIntegral() {

        val formBody = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("company_id", myApplication.companyId)
                .add("pageside", "$pagesize")
                .add("page", "$page")
                .build()

        Log.e("111111111111111", "$page")

        OkHttpClient()
                .newCall(Request.Builder()
                        .url(Global.WEBSITE + "appapi/get_examine_integral")
                        .post(formBody)
                        .build())
                .enqueue(object : Callback {
                    // Callbacks run on OkHttp's thread, so the toast and spinner handling are
                    // posted to the UI thread.
                    override fun onFailure(call: Call, e: IOException) {

                        runOnUiThread {
                            ToastUtil.showNetErrorToast(this@AssessFeedbackActivity)
                            finishFailed()
                        }

                    }

                    override fun onResponse(call: Call, response: Response) {

                        // The body is read fully on the background thread; only parsing and list
                        // changes move to the UI thread.
                        val string = response.body!!.string()

                        Log.e("111111111111111", string)

                        // the list that the adapter shows changes on the UI thread only
                        runOnUiThread { try {

                            val json = JSONObject(string)

                            ActivityManager.checkIsLogin(this@AssessFeedbackActivity, json)
                            // Any status other than 1 rolls back the pending gesture through
                            // finishFailed, and still shows the server's msg.
                            if (json.optInt("status") == 1) {

                                val rows = json.optJSONArray("list")

                                // An empty page ends the gesture without touching the list; for
                                // example, a load-more that asked for page 3 and got nothing sets
                                // page back to 2.
                                if (rows == null || rows.length() == 0) {
                                    if (load) {
                                        load = false

                                        // This block is already on the UI thread, so runOnUiThread
                                        // runs these actions at once.
                                        runOnUiThread {
                                            showShortToast("没有更多了！")
                                            refreshLayout.finishLoadmore()
                                        }

                                        page--
                                    } else {
                                        refresh = false

                                        runOnUiThread {
                                            showShortToast("暂无违规记录！")
                                            refreshLayout.finishRefreshing()
                                        }
                                    }

                                    // Returning here skips the msg toast below, so only the
                                    // no-more or no-records toast appears.
                                    return@runOnUiThread
                                }

                                // The list is cleared only after a successful non-empty page, so a
                                // failed refresh keeps the old rows.
                                if (refresh) {
                                    list.clear()
                                }

                                (0 until rows.length()).forEach {

                                    // Each element is turned to text and parsed again, so an
                                    // element that is not an object throws JSONException and goes
                                    // to the catch.
                                    val row = JSONObject("${rows[it]}")

                                    list.add(AssessFeedBackBean(
                                            row.optString("id"),
                                            row.optString("company_mark"),
                                            row.optString("mark_date_time"),
                                            row.optInt("is_sign"),
                                            row.optString("examine_title")))
                                }

                                runOnUiThread {

                                    if (refresh) {
                                        refresh = false
                                        refreshLayout.finishRefreshing()
                                    }

                                    if (load) {
                                        load = false
                                        refreshLayout.finishLoadmore()
                                    }

                                    adapter.notifyDataSetChanged()
                                }

                            } else {
                                finishFailed()
                            }

                            // This runs for status 1 with rows and for failed statuses alike.
                            runOnUiThread { showShortToast(json.optString("msg")) }

                        } catch (e: JSONException) {

                            runOnUiThread { ToastUtil.showJsonErrorToast(this@AssessFeedbackActivity) }
                            // the list may have been cleared or partly filled before the bad row
                            adapter.notifyDataSetChanged()
                            finishFailed()

                        } }

                    }
                })
    }

    /**
     * Ends the refresh or load-more of a request that brought no page. A load-more's advance is
     * rolled back, so the next one asks for the same page again.
     */
    private fun finishFailed() {
        // Undoes the page++ from onLoadMore; for example, a failed request for page 4 leaves page
        // at 3 for the next attempt.
        if (load) {
            load = false
            page--
            refreshLayout.finishLoadmore()
        }
        // A refresh had set page to 1, which stays as it is.
        if (refresh) {
            refresh = false
            refreshLayout.finishRefreshing()
        }
    }

    private fun showShortToast(msg: String) {
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
    }

    fun getLayoutID(): Int {
        return R.layout.activity_assess_feedback
    }
}
