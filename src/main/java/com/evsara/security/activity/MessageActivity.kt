package com.evsara.security.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.activity.security.PatrolActivity
import com.evsara.security.adapter.MessageAdapter
import com.evsara.security.bean.MessageBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.ToastUtil
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout

import java.io.IOException
import java.util.ArrayList
import java.util.HashMap

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class MessageActivity : AutoLayoutActivity(), View.OnClickListener, AdapterView.OnItemSelectedListener {//1是公告，2是指令，4是上班提醒，5是巡更，6是app离线提醒
    override fun onClick(v: View?) {
        isNone = false
        resetView()
        selectList.clear()
        if (v == findViewById<AutoLinearLayout>(R.id.back_imageView)) {
            finish()
        } else if (v == findViewById<TextView>(R.id.show_all)) {
            type = 0

            findViewById<TextView>(R.id.show_all).background = ResourcesCompat.getDrawable(resources, R.drawable.text_bg, null)
            findViewById<TextView>(R.id.show_all).setTextColor(resources.getColor(R.color.text_color))
            selectList.addAll(list)
        } else if (v == findViewById<TextView>(R.id.show_done)) {
            type = 1

            findViewById<TextView>(R.id.show_done).background = ResourcesCompat.getDrawable(resources, R.drawable.text_bg, null)
            findViewById<TextView>(R.id.show_done).setTextColor(resources.getColor(R.color.text_color))
            for (bean in list) {
                if (bean.is_reading == "1")
                    selectList.add(bean)
            }

        } else if (v == findViewById<TextView>(R.id.show_none)) {
            isNone = true
            type = 2
            findViewById<TextView>(R.id.show_none).background = ResourcesCompat.getDrawable(resources, R.drawable.text_bg, null)
            findViewById<TextView>(R.id.show_none).setTextColor(resources.getColor(R.color.text_color))
            for (bean in list) {
                if (bean.is_reading == "0")
                    selectList.add(bean)
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun resetView() {
        findViewById<TextView>(R.id.show_all).background = null
        findViewById<TextView>(R.id.show_all).setTextColor(Color.WHITE)
        findViewById<TextView>(R.id.show_done).background = null
        findViewById<TextView>(R.id.show_done).setTextColor(Color.WHITE)
        findViewById<TextView>(R.id.show_none).background = null
        findViewById<TextView>(R.id.show_none).setTextColor(Color.WHITE)
    }

    private fun sendForMessage() {
        val okHttpClient = OkHttpClient()
        val requestBody = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("page", currentPage.toString())
                .add("pageside", "15")
                .add("send_type", messageType)//默认为1，公告,(1是公告，2是指令，4是上班提醒，5是巡更，6是app离线提醒)
                .build()
        val request = Request.Builder()
                .url(Global.WEBSITE + "appapi/get_police_news")
                .post(requestBody)
                .build()
        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                ToastUtil.showNetErrorToast(applicationContext)
                runOnUiThread {
                    if (refresh)
                        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
                    else
                        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()
                    // a failed load-more asks for the same page again
                    if (currentPage > 1) currentPage--
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // the lists are the adapter's: they change on the main thread only
                response.body!!.string().let { runOnUiThread { deal(it) } }
            }

            private fun deal(data: String) {
                var jsonObject: JSONObject
                try {
                    jsonObject = JSONObject(data)
                    ActivityManager.checkIsLogin(this@MessageActivity,jsonObject)
                    Log.e("11111111111111",jsonObject.toString())
                    val status = jsonObject.optInt("status")
                    if (status == 1) {
                        val news_list = jsonObject.optJSONArray("news_list")
                        if (news_list == null || news_list.length() == 0) {
                            runOnUiThread {
                                findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).apply { finishRefreshing(); finishLoadmore() }
                                Toast.makeText(this@MessageActivity, "暂时无消息！", Toast.LENGTH_SHORT).show()
                            }
                            return
                        }
                        val count = jsonObject.optString("count")
                        maxPage = Math.ceil(count.toDouble() / jsonObject.optString("pageside").toDouble()).toInt()

                        for (i in 0 until news_list.length()) {
                            jsonObject = JSONObject(news_list.get(i).toString())
                            val news_id = jsonObject.optString("news_id")
                            val send_type = jsonObject.optString("send_type")
                            val send_type_name: String
                            when (send_type) {
                                "1" -> {
                                    send_type_name = "公告"
                                }
                                "2" -> {
                                    send_type_name = "指令"
                                }
                                "4" -> {
                                    send_type_name = "上班提醒"
                                }
                                "5" -> {
                                    send_type_name = "巡更"
                                }
                                "6" -> {
                                    send_type_name = "app离线提醒"
                                }
                                "7" -> {
                                    send_type_name = "围栏报警"
                                }
                                "8" -> {
                                    send_type_name = "整改逾期"
                                }
                                else -> {
                                    send_type_name = "检查整改提醒"
                                }
                            }
                            val send_name = jsonObject.optString("send_name")
                            val send_content = jsonObject.optString("send_content")
                            val send_time = jsonObject.optString("send_time")
                            val send_title = jsonObject.optString("send_title")
                            val is_reading = jsonObject.optString("is_reading")
                            val send_file = jsonObject.optString("send_file")
                            val send_photo = jsonObject.optString("send_photo")
                            val coordinateList = jsonObject.optString("coordinatelist")
                            val bean = MessageBean(news_id, send_type_name, send_name, send_content, send_time, send_title, is_reading, send_file, send_photo, coordinateList)
                            list.add(bean)
                            if (type == 0)
                                selectList.add(bean)
                            else if (type == 1 && (bean.is_reading == "1"))
                                selectList.add(bean)
                            else if (type == 2 && (bean.is_reading == "0"))
                                selectList.add(bean)
                        }
                        runOnUiThread {
                            if (refresh)
                                findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
                            else
                                findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()

                            adapter.notifyDataSetChanged()
                        }

                    } else {
                        runOnUiThread {
                            findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).apply { finishRefreshing(); finishLoadmore() }
                            ToastUtil.showToast(this@MessageActivity, "获取消息失败！")
                        }
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).apply { finishRefreshing(); finishLoadmore() }
                        ToastUtil.showToast(this@MessageActivity, "系统出错，请联系管理员！")
                    }
                }

            }

        })
    }

    private val list = ArrayList<MessageBean>()
    private val selectList = ArrayList<MessageBean>()
    private var type = 0//来控制显示的列表0代表全部，1代表已读，2代表未读
    private var isNone = false//来判断读取消息时是否需要刷新列表
    private var currentPage = 1
    private var maxPage = 1
    lateinit var adapter: MessageAdapter
    lateinit var myApplication: MyApplication
    private fun initView() {
        initData()
        adapter = MessageAdapter(this, selectList)
        findViewById<ListView>(R.id.message_list).adapter = adapter
        findViewById<Spinner>(R.id.select_spinner).adapter = SimpleAdapter(this, spinnerNameList, android.R.layout.simple_spinner_item, arrayOf("value"), intArrayOf(android.R.id.text1)).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        findViewById<Spinner>(R.id.select_spinner).onItemSelectedListener = this
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener(this)
        findViewById<TextView>(R.id.show_all).setOnClickListener(this)
        findViewById<TextView>(R.id.show_none).setOnClickListener(this)
        findViewById<TextView>(R.id.show_done).setOnClickListener(this)
        findViewById<ListView>(R.id.message_list).setOnItemClickListener { parent, view, position, id ->
            val sendType = selectList[position].send_type
            val intent: Intent = when (sendType) {
                "巡更" -> {
                    Intent(this@MessageActivity, PatrolActivity::class.java)
                }
                "检查整改提醒" -> {
                    Intent(this@MessageActivity, AssessFeedbackActivity::class.java)
                }
                else -> {
                    Intent(this@MessageActivity, MessageDetailActivity::class.java)
                }
            }
            intent.putExtra("message", selectList[position])
            if (selectList[position].is_reading == "0") {
                sendForReadMessage(selectList[position].news_id, position, intent)
            } else {
                startActivity(intent)
            }
        }
        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                super.onRefresh(refreshLayout)
                refresh = true
                currentPage = 1
                list.clear()
                selectList.clear()
                adapter.notifyDataSetChanged()
                sendForMessage()
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                super.onLoadMore(refreshLayout)
                if (currentPage == maxPage) {
                    Toast.makeText(this@MessageActivity, "没有更多了！", Toast.LENGTH_SHORT).show()
                    refreshLayout.finishLoadmore()
                    return
                }
                refresh = false
                currentPage++
                sendForMessage()
            }
        })
    }

    private fun initData() {
        spinnerTypeList.add("1")
        spinnerNameList.add(HashMap<String, String>().apply { put("value", "公告") })
        spinnerTypeList.add("2")
        spinnerNameList.add(HashMap<String, String>().apply { put("value", "指令") })
        when (myApplication.roleType) {
            "0" -> {
                spinnerTypeList.add("4")
                spinnerNameList.add(HashMap<String, String>().apply { put("value", "上班提醒") })
                spinnerTypeList.add("5")
                spinnerNameList.add(HashMap<String, String>().apply { put("value", "巡更") })
                spinnerTypeList.add("6")
                spinnerNameList.add(HashMap<String, String>().apply { put("value", "app离线提醒") })
            }
            "1" -> {
                spinnerNameList.add(HashMap<String, String>().apply { put("value", "整改逾期") })
                spinnerTypeList.add("8")
            }
            "2" -> {
                spinnerNameList.add(HashMap<String, String>().apply { put("value", "围栏报警") })
                spinnerTypeList.add("7")
                spinnerNameList.add(HashMap<String, String>().apply { put("value", "检查整改提醒") })
                // 8 is 整改逾期 in deal(); 3, the one code up to 8 it has no name for, shows as 检查整改提醒
                spinnerTypeList.add("3")
            }
        }
    }

    private val spinnerNameList = ArrayList<HashMap<String, String>>()
    private val spinnerTypeList = ArrayList<String>()
    private var messageType = "1"

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val select = spinnerTypeList[position]
        if (select == messageType)
            return
        messageType = select
        currentPage = 1
        list.clear()
        selectList.clear()
        adapter.notifyDataSetChanged()
        sendForMessage()
    }

    private fun sendForReadMessage(newsIds: String, position: Int, intent: Intent) {
        val okHttpClient = OkHttpClient()
        val requestBody = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("news_ids", newsIds)
                .build()
        val request = Request.Builder()
                .url(Global.WEBSITE + "appapi/reading_news")
                .post(requestBody)
                .build()
        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                var jsonObject: JSONObject
                try {
                    val result = response.body!!.string()
                    jsonObject = JSONObject(result)
                    ActivityManager.checkIsLogin(this@MessageActivity,jsonObject)
                    val status = jsonObject.optInt("status")

                    if (status == 1) {
                        // Mark the clicked message as read in the full list
                        for (bean in list) {
                            if (bean == selectList[position]) {
                                bean.is_reading = "1"
                                break
                            }
                        }
                        if (isNone) {
                            runOnUiThread {
                                selectList.removeAt(position)
                                adapter.notifyDataSetChanged()
                            }
                        }
                        runOnUiThread {
                            startActivity(intent)
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(this@MessageActivity, "消息读取失败！", Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        Toast.makeText(this@MessageActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show()
                    }
                }

            }

        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutID())
        myApplication = application as MyApplication
        ActivityManager.addActivity(this)
        initView()
        sendForMessage()
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
    }

    private var refresh = true
    private fun getLayoutID(): Int {
        return R.layout.activity_message
    }
}
