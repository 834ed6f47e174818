/*
 * Searches on-demand videos by name and shows them in a pull-to-refresh list. A tap on the search
 * icon, a pull-down refresh or a pull-up load-more sets the refresh or load flag and calls
 * sendForGetVideo. That method reads the flags and page to build a paged POST to get_vedio_list.
 * The response is parsed on the UI thread: a refresh replaces the shared list, a load appends to
 * it, and the adapter is notified. finishLoad clears both flags and closes the dialog and refresh
 * indicators after each outcome, and a tapped row opens EducationVideoActivity with that video's
 * id.
 */
package com.evsara.security.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.adapter.EducationVideoAdapter
import com.evsara.security.bean.EducationVideoBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.LoadingDialog
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * 视频搜索页面
 */
class VideoSearchActivity : AutoLayoutActivity() {
    /**
     * Backing data shared with the adapter; it is changed in place and the adapter is told through
     * notifyDataSetChanged.
     */
    private var list: ArrayList<EducationVideoBean> = ArrayList()
    /**
     * Set by search or pull-down; the next request asks for page 1 and clears the list once
     * results arrive. Reset in finishLoad.
     */
    private var refresh = false
    /**
     * Set by pull-up; the next request sends the current page and appends its results. Reset in
     * finishLoad.
     */
    private var load = false
    /**
     * Page number starting at 1; raised before each load-more request and reset to 1 on refresh.
     */
    private var page = 1
    private lateinit var myApplication: MyApplication
    private lateinit var adapter: EducationVideoAdapter
    private lateinit var okHttpClient :OkHttpClient
    private lateinit var loadingDialog: LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_search)
        myApplication = application as MyApplication
        // One client serves the whole activity, keeping up to 5 idle connections for 20 seconds
        // each, and is also handed to the loading dialog.
        okHttpClient = OkHttpClient.Builder().connectionPool(ConnectionPool(5,20, TimeUnit.SECONDS)).build()
        loadingDialog= LoadingDialog(this,okHttpClient)
        loadingDialog.setTitle("搜索中")
        initView()
    }

    private fun initView() {
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener {
            finish()//返回
        }
        findViewById<ImageView>(R.id.video_search).setOnClickListener {
            //搜索
            refresh=true
            sendForGetVideo()
        }
        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object :
            RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                refresh = true
                sendForGetVideo()
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                load = true
                // Example: from page 1, two pulls send page 2 and then page 3; a later refresh or
                // search sends 1 again.
                page += 1
                sendForGetVideo()
            }
        })
        adapter = EducationVideoAdapter(list, this)
        findViewById<ListView>(R.id.search_video_list).adapter = adapter
        findViewById<ListView>(R.id.search_video_list).setOnItemClickListener { _, _, position, _ ->
            //列表点击
            var intent = Intent(this@VideoSearchActivity, EducationVideoActivity::class.java)
            // position maps straight into list because the adapter shows that same list.
            intent.putExtra("id", list[position].id)    //视频id
            startActivity(intent)
        }
    }

    /***
     * 获取点播视频
     */
    private fun sendForGetVideo() {
        // Shown before every request and dismissed only through finishLoad.
        loadingDialog.show()
        // 刷新或重新搜索时从第一页开始
        if (refresh) page = 1
        // The search text is read at request time, so a load-more uses whatever the box holds now;
        // vedio_type is always 0, and page is the counter only when load is set without refresh.
        val formBody =
            FormBody.Builder().add("uid", myApplication.uid).add("token", myApplication.token)
                .add("role_type", myApplication.roleType).add("company_id", myApplication.companyId)
                .add("vedio_name", findViewById<EditText>(R.id.video_name).text.toString())
                .add("vedio_type", "0")
                .add("page", if (refresh) "1" else if (load) page.toString() else "1").build()
        val request = Request.Builder().post(formBody)
            .url(Global.WEBSITE + "appapi/get_vedio_list").build()
        // Callbacks arrive off the main thread; onFailure therefore posts its toast and finishLoad
        // through runOnUiThread.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    ToastUtil.showToast(this@VideoSearchActivity, "网络出错，请稍后重试！")
                    finishLoad()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A read that fails ends the load as a failed request does.
                val json = try { response.body!!.string() } catch (e: IOException) { return onFailure(call, e) }
                Log.e("11111111111111",json)
                // Parsing and list changes run on the UI thread, the same thread on which the
                // adapter reads list.
                runOnUiThread { try {
                    var jsonObject = JSONObject(json)
                    ActivityManager.checkIsLogin(this@VideoSearchActivity,jsonObject)
                    // A status other than 1 changes nothing and shows no message, but still
                    // reaches finishLoad below.
                    if (jsonObject.optInt("status") == 1) {
                        var videoArray = jsonObject.optJSONArray("vedio_list")
                        // Without vedio_list the toast depends on load: "no more" after a pull-up,
                        // "no videos" after a search or refresh.
                        if (videoArray != null) {
                            // The list is cleared only once new data has arrived, so a failed
                            // refresh keeps the old rows.
                            if (refresh) {
                                list.clear()
                            }
                            (0 until videoArray.length()).forEach {
                                val video = videoArray.get(it) as JSONObject
                                list.add(
                                    EducationVideoBean(
                                        video.optString("id"),
                                        video.optString("vedio_name"),
                                        video.optString("brief_introduct"),
                                        video.optString("introduce_img"),
                                        video.optString("play_count"),
                                        video.optString("create_time"),
                                        video.optString("group_name")
                                    )
                                )
                            }
                            runOnUiThread {
                                adapter.notifyDataSetChanged()
                            }
                        } else {
                            runOnUiThread {
                                ToastUtil.showToast(
                                    this@VideoSearchActivity,
                                    if (!load) "暂无点播视频" else "没有更多了"
                                )
                            }
                        }

                    }
                    runOnUiThread {
                        finishLoad()
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        ToastUtil.showToast(this@VideoSearchActivity, "系统出错，请联系管理员！")
                        finishLoad()
                    }
                } }

            }
        })

    }

    /**
     * Touches views, so callers run it on the UI thread. Each path in sendForGetVideo ends here so
     * that neither flag carries into the next request.
     */
    private fun finishLoad() {
        refresh = false
        load = false
        loadingDialog.dismiss()

        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()
        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
    }


    override fun onStart() {
        super.onStart()
        // Slides the page in from the right when it starts.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    override fun finish() {
        super.finish()
        // Slides the page out to the right, mirroring the entry animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
}
