/*
 * Shows the user's order list with three filter tabs, pull-to-refresh and load-more, and opens an
 * order's detail screen on click. sendForOrders posts uid and token, parses each entry of
 * "order_list" into an OrderBean and appends it to orderAllList. It also copies the order into
 * orderList when it matches the tab stored in type. orderList is the list MissionAdapter displays,
 * so tab switches and responses change it in place and then call notifyDataSetChanged. Clicking an
 * order with status "0" chains sendForUserInfo into sendForReadMission, which sets that order's
 * status to "-1"; the detail screen's result also writes the clicked order's status through the
 * stored position.
 */
package com.evsara.security.activity.security

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Toast
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.adapter.MissionAdapter
import com.evsara.security.bean.OrderBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.ToastUtil
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.zhy.autolayout.AutoLayoutActivity
import kotlinx.android.synthetic.main.activity_mission.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class MissionActivity : AutoLayoutActivity(), AdapterView.OnItemClickListener, View.OnClickListener {

    private lateinit var myApplication: MyApplication
    /**
     * Filtered subset of orderAllList, handed to MissionAdapter by reference; it is only cleared
     * and refilled, never reassigned, so the adapter keeps seeing the same instance.
     */
    private val orderList = ArrayList<OrderBean>()
    private lateinit var adapter: MissionAdapter

    /**
     * Every click first clears the tab highlights and orderList, then rebuilds orderList from
     * orderAllList for the chosen tab. For example, with statuses "0", "-1" and "2", show_done
     * keeps the last two and show_none keeps only the first. The back image only finishes the
     * activity.
     */
    override fun onClick(v: View?) {

        resetView()
        orderList.clear()
        if (v === back_imageView) {
            this@MissionActivity.finish()
        } else if (v === show_all) {
            // type is remembered so that orders arriving later through sendForOrders are filtered
            // by the same tab.
            type = 0
            show_all.background = resources.getDrawable(R.drawable.text_bg)
            show_all.setTextColor(resources.getColor(R.color.text_color))
            orderList.addAll(orderAllList)
        } else if (v === show_done) {
            type = 1
            show_done.background = resources.getDrawable(R.drawable.text_bg)
            show_done.setTextColor(resources.getColor(R.color.text_color))
            for (orderAll in orderAllList) {
                if (orderAll.status != "0")
                    orderList.add(orderAll)
            }
        } else if (v === show_none) {
            type = 2
            show_none.background = resources.getDrawable(R.drawable.text_bg)
            show_none.setTextColor(resources.getColor(R.color.text_color))
            for (orderAll in orderAllList) {
                if (orderAll.status == "0")
                    orderList.add(orderAll)
            }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Removes the background and sets white text on all three tab views, so only the tab styled
     * afterwards in onClick stands out.
     */
    private fun resetView() {
        show_all.background = null
        show_all.setTextColor(Color.WHITE)
        show_done.background = null
        show_done.setTextColor(Color.WHITE)
        show_none.background = null
        show_none.setTextColor(Color.WHITE)

    }

    /**
     * Every order received since the last refresh, unfiltered; switching tabs rebuilds orderList
     * from it without another request.
     */
    private val orderAllList = ArrayList<OrderBean>()

    /**
     * currentPage and maxPage gate load-more; refresh tells the callbacks of sendForOrders whether
     * to close the refresh or the load-more indicator.
     */
    private var currentPage = 1
    private var maxPage = 1
    private var refresh = true
    private fun initView() {

        adapter = MissionAdapter(this, orderList)
        mission_list.adapter = adapter
        mission_list.setOnItemClickListener(this)

        back_imageView.setOnClickListener(this)
        show_all.setOnClickListener(this)
        show_none.setOnClickListener(this)
        show_done.setOnClickListener(this)

        refreshLayout.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                super.onLoadMore(refreshLayout)
                // When currentPage equals maxPage no request is made and the load-more indicator
                // is closed at once.
                if (currentPage == maxPage) {
                    Toast.makeText(this@MissionActivity, "没有更多了！", Toast.LENGTH_SHORT).show()
                    refreshLayout.finishLoadmore()
                    return
                }
                // The page is advanced before the request; onFailure steps it back, so a retry
                // asks for the same page again.
                currentPage++
                refresh = false
                sendForOrders()
            }

            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                super.onRefresh(refreshLayout)
                refresh = true
                currentPage = 1
                // Both lists are emptied and the adapter notified before the request goes out, so
                // old orders disappear at once and the response is not appended to stale ones.
                orderAllList.clear()
                orderList.clear()
                adapter.notifyDataSetChanged()
                sendForOrders()

            }
        })

    }

    /**
     * Assigned in sendForUserInfo's response and read by sendForReadMission; as lateinit
     * properties they must be set before that request is built, which the call chain ensures.
     */
    private lateinit var name: String
    private lateinit var tel: String
    /**
     * Index into orderList of the last clicked order, read later by sendForReadMission and
     * onActivityResult.
     */
    private var position = 0

    /**
     * The order goes to MissionDetailActivity as a Serializable inside a bundle under "data".
     * Request code 666 is matched in onActivityResult. Only orders whose status is "0" also start
     * the user info request that leads to marking them "-1".
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

        val intent = Intent(this, MissionDetailActivity::class.java)
        val bundle = Bundle()
        this.position = position
        bundle.putSerializable("data", orderList[position])

        intent.putExtra("data", bundle)
        startActivityForResult(intent, 666)

        if (orderList[position].status == "0")
            sendForUserInfo()
    }

    /**
     * 获取保安个人信息
     */
    private fun sendForUserInfo() {

        val okHttpClient = OkHttpClient()
        val body = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .build()
        val request = Request.Builder()
                .url(Global.WEBSITE + "appapi/get_security_info")
                .post(body)
                .build()
        // enqueue runs these callbacks on OkHttp's worker thread, so UI work such as toasts goes
        // through runOnUiThread. A status other than 1 ends the chain without feedback, and
        // network failures are ignored.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {

                val json = response.body!!.string()
                try {
                    val jsonObject = JSONObject(json)

                    ActivityManager.checkIsLogin(this@MissionActivity, jsonObject)
                    val status = jsonObject.optInt("status")
                    if (status == 1) {
                        // user_detail is read as a string and parsed again as its own JSON object.
                        val jo = JSONObject(jsonObject.optString("user_detail"))
                        name = jo.optString("name")
                        tel = jo.optString("telephone")
                        sendForReadMission()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    runOnUiThread {
                        Toast.makeText(this@MissionActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show()
                    }
                }

            }

            override fun onFailure(call: Call, e: IOException) {

            }
        })

    }

    /**
     * 已读取任务
     */
    private fun sendForReadMission() {

        // handle_time is the current clock formatted with this pattern in the device's default
        // time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val okHttpClient = OkHttpClient()
        val body = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("order_id", orderList[position].order_id)
                .add("handle_time", sdf.format(Date(System.currentTimeMillis())))
                .add("handle_username", name)
                .add("handle_telephone", tel)
                .add("status", "-1")
                .build()

        val request = Request.Builder()
                .url(Global.WEBSITE + "appapi/order_handle")
                .post(body)
                .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            // After the response is parsed, the clicked order's status is set to "-1" on the UI
            // thread, which puts it under show_done and out of show_none the next time orderList
            // is rebuilt. Any exception, including malformed JSON, shows the error toast instead.
            override fun onResponse(call: Call, response: Response) {
                try {

                    val json = response.body!!.string()
                    val jo = JSONObject(json)
                    ActivityManager.checkIsLogin(this@MissionActivity, jo)
                    runOnUiThread {
                        Toast.makeText(this@MissionActivity, "已读取该任务！", Toast.LENGTH_SHORT).show()
                    }
                    runOnUiThread {
                        orderList[position].status = "-1"
                        adapter.notifyDataSetChanged()

                    }
                } catch (e: Exception) {
                    runOnUiThread { Toast.makeText(this@MissionActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show() }
                }

            }

            override fun onFailure(call: Call, e: IOException) {

            }
        })

    }

    /**
     * 接收处理返回值
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for request 666 changes anything: the detail screen's "value" extra
        // replaces the status of the order at the stored position.
        if (resultCode == Activity.RESULT_OK)
            if (requestCode == 666) {
                orderList[position].status = data!!.getStringExtra("value")!!
            }
    }

    /**
     * 获取指定保安或用户的订单列表
     */
    private fun sendForOrders() {

        // Each call appends to orderAllList and orderList; only onRefresh clears them, so calling
        // this without clearing first adds the returned orders again.
        val okHttpClient = OkHttpClient()
        val body = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .build()

        val request = Request.Builder()
                .url(Global.WEBSITE + "appapi/get_order_list")
                .post(body)
                .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val json = response.body!!.string()
                // the lists that the adapter shows change on the UI thread only
                runOnUiThread { try {
                    val jsonObject = JSONObject(json)
                    Log.e("111111111111", json)
                    ActivityManager.checkIsLogin(this@MissionActivity, jsonObject)
                    val status = jsonObject.optInt("status")
                    // A status of 0 shows the server's msg and returns before any list change or
                    // indicator reset.
                    if (status == 0) {
                        runOnUiThread { Toast.makeText(this@MissionActivity, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show() }
                        return@runOnUiThread
                    }

                    val jsonArray = jsonObject.optJSONArray("order_list")
                    // A missing order_list array shows a toast and returns, also without closing
                    // the refresh indicator.
                    if (jsonArray == null) {
                        runOnUiThread { Toast.makeText(this@MissionActivity, "暂无任务", Toast.LENGTH_SHORT).show() }
                        return@runOnUiThread
                    }
                    val length = jsonArray.length()
                    var order: OrderBean
                    for (i in 0 until length) {
                        val jsonObject = JSONObject(jsonArray.get(i).toString())

                        val order_id = jsonObject.optString("order_id")
                        val event_type_code = jsonObject.optString("event_type")
                        val event_type: String?
                        if (event_type_code == "1") {
                            event_type = "一般事件"
                        } else if (event_type_code == "2") {
                            event_type = "报警事件"
                        } else {
                            event_type = "可疑事件"
                        }
                        val event_time = jsonObject.optString("event_time")
                        val event_content = jsonObject.optString("event_content")
                        val event_address = jsonObject.optString("event_address")
                        val event_lon = jsonObject.optString("event_lon")
                        val event_lat = jsonObject.optString("event_lat")
                        val status = jsonObject.optString("status")
                        val event_img = jsonObject.optString("event_img")
                        val event_vedio = jsonObject.optString("event_vedio")
                        val event_voice = jsonObject.optString("event_voice")
                        val create_time = jsonObject.optString("create_time")
                        val security_name = jsonObject.optString("security_name")
                        val event_vedio_img = jsonObject.optString("event_vedio_img")

                        order = OrderBean(order_id, event_type, security_name, create_time, event_time, event_content, event_address, event_lon, event_lat, status, event_img, event_vedio, event_voice, event_vedio_img)
                        orderAllList.add(order)
                        // Same rule as onClick: type 0 keeps every order, 1 keeps status other
                        // than "0", 2 keeps only status "0".
                        if (type == 0)
                            orderList.add(order)
                        else if (type == 1 && order.status != "0")
                            orderList.add(order)
                        else if (type == 2 && order.status == "0")
                            orderList.add(order)
                    }
                    // The refresh flag picks which indicator to close and which toast to show.
                    runOnUiThread {
                        adapter.notifyDataSetChanged()
                        if (refresh) {
                            Toast.makeText(this@MissionActivity, "已刷新！", Toast.LENGTH_SHORT).show()
                            refreshLayout.finishRefreshing()
                        } else {
                            Toast.makeText(this@MissionActivity, "已加载！", Toast.LENGTH_SHORT).show()
                            refreshLayout.finishLoadmore()
                        }
                    }

                } catch (e: JSONException) {
                    runOnUiThread { Toast.makeText(this@MissionActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show() }
                } }

            }

            // On a network error the toast helper gets the application context; a failed load-more
            // rolls currentPage back, for example from 2 to 1.
            override fun onFailure(call: Call, e: IOException) {
                ToastUtil.showNetErrorToast(applicationContext)
                runOnUiThread {
                    if (refresh) {
                        refreshLayout.finishRefreshing()
                    } else {
                        currentPage--
                        refreshLayout.finishLoadmore()
                    }
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // myApplication must be set before the first request, because every request body reads uid
        // and token from it.
        myApplication = application as MyApplication
        setContentView(getLayoutID())
        // The activity registers itself with ActivityManager here and is removed again in
        // onDestroy.
        ActivityManager.addActivity(this)

        // initView must run before sendForOrders, because the response callback uses the lateinit
        // adapter.
        initView()
        sendForOrders()

    }

    private var type = 0
    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
    }

    private fun getLayoutID(): Int {
        return R.layout.activity_mission
    }
}
