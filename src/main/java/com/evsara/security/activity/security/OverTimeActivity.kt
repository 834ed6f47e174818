/*
 * Lists companies that have overtime replies, fetched page by page from the server and filtered by
 * the search box text. Every request goes through sendForGetOvertimeReply. It is triggered at
 * start-up, by the keyboard Done action, the search icon, pull-to-refresh and load-more. Each
 * reply replaces or extends the shared list on the UI thread, and the adapter is refreshed from
 * it. The page, load and refresh fields carry the paging state between a request and its reply,
 * and refreshFinish clears the two flags after every reply or failure.
 */
package com.evsara.security.activity.security

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.adapter.OverTimeCompanyAdapter
import com.evsara.security.bean.OverTimeCompanyBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.LoadingDialog
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class OverTimeActivity : AutoLayoutActivity(), View.OnClickListener {
    private val list = ArrayList<OverTimeCompanyBean>()
    private lateinit var myApplication: MyApplication
    private lateinit var loadingDialog: LoadingDialog
    /**
     * Last page merged into the list. A load-more asks for page + 1, and only a successful reply
     * advances it.
     */
    private var page = 1
    /**
     * Set by the load-more gesture. It decides both the page requested and whether the reply
     * appends to the list or replaces it.
     */
    private var load = false
    private var refresh = false
    private lateinit var overTimeCompanyAdapter: OverTimeCompanyAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_over_time)
        myApplication = application as MyApplication
        initView()
        initListener()
    }


    private fun initView() {
        loadingDialog = LoadingDialog(this, OkHttpUtils.getInstance())
        overTimeCompanyAdapter = OverTimeCompanyAdapter(this, list)
        val delayList = findViewById<ListView>(R.id.delay_list)
        delayList.adapter = overTimeCompanyAdapter
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.search_image).setOnClickListener(this)
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener(this)
        // Only the Done action is consumed; returning false leaves other actions to default
        // handling.
        findViewById<EditText>(R.id.search_text).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val manager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                manager.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                sendForGetOvertimeReply()
                true
            } else {
                false
            }
        }
        findViewById<ListView>(R.id.delay_list).setOnItemClickListener { parent, view, position, id ->
            val overTimeCompanyBean = list[position]
            val intent = Intent(this, OverTimeDetailActivity::class.java)
            intent.putExtra("overTimeCompanyBean", overTimeCompanyBean)
            startActivity(intent)
        }

        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                refresh = true
                sendForGetOvertimeReply()
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                load = true
                sendForGetOvertimeReply()
            }
        })
        // Runs after the listeners are set, so the first page loads with whatever the search box
        // holds when the screen opens.
        sendForGetOvertimeReply()
    }

    private fun sendForGetOvertimeReply() {
        // Pull-to-refresh and load-more show their own indicators
        if (!load && !refresh) {
            loadingDialog.setTitle("查询中")
            loadingDialog.show()
        }
        val formBody = FormBody.Builder().add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("page", if (load) (page + 1).toString() else "1")
                .add("company_name", findViewById<EditText>(R.id.search_text).text.toString())
                .build()

        OkHttpUtils.use(Global.WEBSITE + "appapi/get_overtime_reply", formBody, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                ToastUtil.showNetErrorToast(applicationContext, this@OverTimeActivity, loadingDialog)
                // A network failure leaves list and page untouched and only stops the indicators.
                runOnUiThread { refreshFinish() }
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is read on the OkHttp callback thread, before switching to the UI
                // thread. The !! assumes a body is present.
                val string = response.body!!.string()
                // the list that the adapter shows changes on the UI thread only
                runOnUiThread { try {
                    val jsonObject = JSONObject(string)
                    Log.e("11111111111111", jsonObject.toString())
                    ActivityManager.checkIsLogin(this@OverTimeActivity, jsonObject)
                    if (jsonObject.optInt("status") == 1) {
                        val jsonArray = jsonObject.optJSONArray("list")
                        // Saved because load is cleared just below, yet the empty-result message
                        // still needs to know which kind of request this was.
                        val loadMore = load
                        // A first-page reply replaces the list and resets paging; a load-more
                        // reply appends and advances page.
                        if (!load) {
                            refresh = false
                            page = 1
                            list.clear()
                        } else {
                            page++
                            load = false
                        }
                        if (jsonArray == null || jsonArray.length() == 0) {
                            // This already runs on the UI thread, so the nested runOnUiThread
                            // blocks execute at once, in order.
                            runOnUiThread {
                                loadingDialog.dismiss()
                                ToastUtil.showToast(this@OverTimeActivity, if (loadMore) "没有更多了" else "未查询到有关的企业！")
                            }
                        } else {
                            for (i in 0 until jsonArray.length()) {
                                val json = jsonArray.optJSONObject(i)
                                if (json != null) {
                                    list.add(OverTimeCompanyBean(json.optString("company_id"),
                                            json.optString("company_name"),
                                            json.optString("count")))
                                }
                            }
                        }
                        // Also reached on empty results, so the adapter refreshes and the
                        // indicators stop either way. After a cleared first page with no rows, the
                        // list shows empty.
                        runOnUiThread {
                            loadingDialog.dismiss()
                            overTimeCompanyAdapter.refresh(list)
                            refreshFinish()
                        }

                    } else {
                        runOnUiThread {
                            loadingDialog.dismiss()
                            ToastUtil.showToast(this@OverTimeActivity, jsonObject.optString("msg"))
                            refreshFinish()
                        }
                    }
                } catch (e: JSONException) {
                    // On a parse error the list and page stay as they were. refreshFinish clears
                    // the flags, so a retry asks for the same page again.
                    runOnUiThread {
                        ToastUtil.showToast(this@OverTimeActivity, "系统出错，请联系管理员！")
                        refreshFinish()
                    }
                } }

            }
        })

    }

    /**
     * Shared by every outcome, so it stops the dialog and both refresh indicators whichever one
     * started the request.
     */
    private fun refreshFinish() {
        loadingDialog.dismiss()
        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()
        // so that the next request is a new query unless a gesture sets them again
        load = false
        refresh = false
    }

    override fun onClick(v: View?) {
        // One listener serves both views, so the clicked view is compared with each looked-up
        // view.
        if (v == findViewById<View>(R.id.back_imageView)) {
            finish()
        } else if (v == findViewById<View>(R.id.search_image)) {
            sendForGetOvertimeReply()
        }
    }
}
