/*
 * Lists the rows that belong to one record id passed in by the caller, with the same paging and
 * pull-to-refresh scheme as OverTimeDetailActivity, which opens it. onCreate reads
 * companyIntegralId from the intent, binds IntegralAdapter to the shared list, wires pull-down
 * (page 1, refresh) and pull-up (next page, load), sends the first request and may show a sign-off
 * notice. sendForCompanyIntegral posts the session fields, the id and the paging values, then on
 * the UI thread parses arr_company_integral into IntegralBean rows, closes the indicator that the
 * flags mark and notifies the adapter. finishFailedPull rolls the flags and the page back on
 * failure, and onDestroy removes the screen from ActivityManager to pair with the add in onCreate.
 */
package com.evsara.security.activity.security

import android.os.Bundle
import android.util.Log
import android.widget.ListView
import android.widget.TextView
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.adapter.IntegralAdapter
import com.evsara.security.bean.IntegralBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.LoadingDialog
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

class OverTimeIntegralActivity: AutoLayoutActivity() {


    private lateinit var myApplication: MyApplication               //全局变量
    private lateinit var adapter: IntegralAdapter
    /**
     * The adapter shows this list; it is changed only inside runOnUiThread blocks, and
     * notifyDataSetChanged follows each change.
     */
    private val list = ArrayList<IntegralBean>()

    private var refresh=false                                        //下拉刷新状态
    private var load=false                                           //上拉加载状态
    private var page=1                                               //页码
    private var perSize=15                                            //一页多少条

    private lateinit var loadingDialog : LoadingDialog
    /**
     * The value "0" stays only until onCreate overwrites it from the intent.
     */
    private var companyIntegralId="0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_over_time_integral)
        ActivityManager.addActivity(this)
        myApplication = application as MyApplication
        findViewById<TextView>(R.id.title_text).text = "违规记录"
        loadingDialog = LoadingDialog(this,OkHttpUtils.getInstance())
        // The !! throws when the extra is missing, so callers must pass the id;
        // OverTimeDetailActivity passes the tapped row's id.
        companyIntegralId = intent.getStringExtra("companyIntegralId")!!


        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener {
            finish()
        }
        adapter = IntegralAdapter(this,list)
        findViewById<ListView>(R.id.list_view).adapter = adapter

        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                // A refresh restarts at page 1, and the refresh flag makes the response handler
                // clear the list before it adds the new rows.
                page=1
                refresh=true
                sendForCompanyIntegral()
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                load=true
                // page moves forward before the send; an empty or failed page steps it back, e.g.
                // 4 to 3, so the next pull-up asks for 4 again.
                page+=1
                sendForCompanyIntegral()
            }
        })
        // The first request runs with both flags false, so its rows are appended and no indicator
        // is closed.
        sendForCompanyIntegral()


        // getIntExtra falls back to 0, so the notice shows when sign is absent or 0 and roleType
        // is "2"; OverTimeDetailActivity puts no sign extra, so from there only the role decides.
        if (intent.getIntExtra("sign",0) == 0 && myApplication.roleType == "2"){
           ToastUtil.showToast(this,"此检查记录还没签收，请点击右上角签名按钮进行签收！")
        }


    }



    /**
     * Posts one page request for companyIntegralId, with page and perSize as the paging fields;
     * the reply handler reads refresh and load to decide how the rows are merged and which
     * indicator is closed.
     */
    private fun sendForCompanyIntegral() {
        var client = OkHttpClient()
        val requestBody = FormBody.Builder()
                .add("uid",myApplication.uid)
                .add("token",myApplication.token)
                .add("role_type",myApplication.roleType)
                .add("company_integral_id",companyIntegralId)
                .add("pageside",perSize.toString())
                .add("page",page.toString())
                .build()
        val request = Request.Builder()
                .url("${Global.WEBSITE}appapi/get_corpovertimereply_integral")
                .post(requestBody)
                .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                ToastUtil.showNetErrorToast(applicationContext)
                // The rollback runs on the UI thread because it touches the refresh layout and the
                // paging state.
                runOnUiThread { finishFailedPull() }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // The body is read once and kept as a string, because a response body can be
                // consumed only one time.
                var string = response.body!!.string()
                Log.e("111111111111111",string)
                // the list that the adapter shows changes on the UI thread only
                runOnUiThread { try {
                    var jsonObject = JSONObject(string)
                    ActivityManager.checkIsLogin(this@OverTimeIntegralActivity,jsonObject)
                    // Only status 1 is treated as data; any other status, including a missing one
                    // that optInt reads as 0, shows the server's msg instead.
                    if (jsonObject.optInt("status") == 1){
                        var jsonArray = jsonObject.optJSONArray("arr_company_integral")
                        // A missing or empty array ends the pull: after a pull-up the page step is
                        // undone with the no-more notice, otherwise the refresh closes with the
                        // empty notice.
                        if (jsonArray == null || jsonArray.length() == 0){
                            if (load){
                                load=false
                                runOnUiThread {                                 //提示没有更多了
                                    ToastUtil.showToast(this@OverTimeIntegralActivity,"没有更多了！")
                                    findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()
                                }
                                page-=1
                            }else{
                                refresh=false                                   //暂时没有新数据
                                runOnUiThread {                                 //提示暂无违规记录
                                    ToastUtil.showToast(this@OverTimeIntegralActivity,"暂无违规记录！")
                                    findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
                                }
                            }
                            // Leaves the outer UI-thread block early, so the list and the adapter
                            // stay as they were.
                            return@runOnUiThread
                        }
                        // Only a pull-down clears the list, so pull-up pages and the first load
                        // append to the rows already shown.
                        if (refresh) {
                            list.clear()                                        //清空原有数据
                        }
                        var length = jsonArray.length()
                        for (i in 0.until(length)){
                            // Each array entry is parsed again from its text; the optString
                            // readers give an empty string for any missing key.
                            var item = JSONObject(jsonArray[i].toString())
                            var cpintegral_id = item.optString("cpintegral_id")
                            var company_examine_content = item.optString("company_examine_content")
                            var company_examine_mark = item.optString("company_examine_mark")
                            var examine_text = item.optString("examine_text")
                            var examine_photo = item.optString("examine_photo")
                            var examine_vedio = item.optString("examine_vedio")
                            var examine_vedio_img = item.optString("examine_vedio_img")
                            // reply_result is true only for the exact string "1"; "0", a missing
                            // key (an empty string) or any other value gives false.
                            var reply_result = item.optString("reply_result") == "1"
                            list.add(IntegralBean(cpintegral_id,company_examine_content,company_examine_mark,examine_text,examine_photo,examine_vedio,examine_vedio_img,reply_result))
                        }
                        // The indicators close only after every row of the page has been added,
                        // and the adapter is notified last.
                        runOnUiThread {
                            if (refresh) {
                                refresh=false
                                findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
                            }
                            if (load) {
                                load=false
                                findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()
                            }
                            adapter.notifyDataSetChanged()
                        }


                    } else {
                        // A refused page ends the pull as a failed request does and shows the
                        // server's msg.
                        runOnUiThread {
                            finishFailedPull()
                            ToastUtil.showToast(this@OverTimeIntegralActivity,jsonObject.optString("msg"))
                        }
                    }

                }catch (e:JSONException){
                    // This already runs on the UI thread, since the try sits inside runOnUiThread,
                    // so the rollback and the toast need no further posting.
                    finishFailedPull()
                    ToastUtil.showJsonErrorToast(applicationContext)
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





    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the addActivity call in onCreate, so ActivityManager stops tracking the
        // screen once it is destroyed.
        ActivityManager.removeActivity(this)
    }




}
