/*
 * Searches patrol sign-in records by one of three filters (guard name, a time range, or patrol
 * point) and shows the pages of results in a pull-to-refresh list. On start, the activity loads
 * the guard names and the patrol point names into two spinner lists, and the content spinner
 * switches between them. The search button, a pull-down and a pull-up all go through
 * sendForSearchPatrol. The load and refresh flags make the response either replace the result list
 * or append to it, and finishRefresh resets those flags. Every network callback hands its view
 * updates to the UI thread through runOnUiThread.
 */
package com.evsara.security.activity.company

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ArrayAdapter
import android.widget.Toast

import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.activity.ShowPICActivity
import com.evsara.security.adapter.SearchPatrolAdapter
import com.evsara.security.bean.SearchPatrolBean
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

import kotlinx.android.synthetic.main.activity_yesterday_work.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * 根据人员、时间、巡更点搜索昨日巡更情况
 */
class YesterdayWorkActivity : AutoLayoutActivity() {

    /**
     * The application object supplies the uid, token and role_type sent with every request, plus
     * the company_id used for the guard list.
     */
    private lateinit var myApplication: MyApplication

    private lateinit var df: SimpleDateFormat
    private lateinit var loadingDialog: LoadingDialog
    private lateinit var adapter: SearchPatrolAdapter          //listView的适配器
    private lateinit var dateTimePickerDialog: DateTimePickerDialog
    private lateinit var securityAdapter: ArrayAdapter<String>         //存放保安s姓名的适配器
    private lateinit var patrolAdapter: ArrayAdapter<String>           //存放巡更点的适配器



    /**
     * securityList and patrolList back the two spinner adapters, and list backs the result
     * adapter. Search positions and item clicks index straight into these lists, so they must stay
     * in the order the adapters show.
     */
    private val securityList = ArrayList<String>()
    private val patrolList = ArrayList<String>()
    private val list = ArrayList<SearchPatrolBean>()

    /**
     * Both times are Unix seconds, and 0 means not picked yet. The picker checks and the time
     * search both treat 0 as unset.
     */
    private var startTime: Long = 0                    //设置的开始时间（秒）
    private var endTime: Long = 0                      //设置的结束时间（秒）
    /**
     * type is 0 for person, 1 for time and 2 for patrol point; the radio group sets it, and it
     * decides which single filter the search sends.
     */
    private var type: Int = 0
    /**
     * One picker dialog serves both time fields, and isStart tells its OK callback which field the
     * picked time goes to.
     */
    private var isStart = true

    /**
     * page is the number of the last page added to the list. load marks a pull-up and refresh
     * marks a pull-down; when both are false the request came from the search button.
     */
    private var page = 1
    private var load = false
    private var refresh = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_yesterday_work)
        myApplication = application as MyApplication
        df = SimpleDateFormat("yyyy-MM-dd HH:mm")
        loadingDialog = LoadingDialog(this, OkHttpUtils.getInstance())
        loadingDialog.setTitle("获取中")
        adapter = SearchPatrolAdapter(this, list)
        search_patrol_list?.adapter = adapter

        dateTimePickerDialog = DateTimePickerDialog(this)
        // The picker reports milliseconds. The value is divided by 1000 to seconds before it is
        // compared and stored, while the full millisecond value is formatted for display.
        dateTimePickerDialog.setOkListener(object : DateTimePickerDialog.OnDateTimeOkListener{
            override fun onDateTimeOk(time: Long) {
                if (isStart) {
                    // The start must fall in an earlier second than the end. Example: with an end
                    // of 1000, a pick of 1000999 ms gives 1000, 1000 >= 1000, so the pick is
                    // rejected and the old start stays.
                    if (endTime != 0L && time / 1000 >= endTime) {
                        ToastUtil.showToast(this@YesterdayWorkActivity, "开始时间不能大于结束时间！")
                    } else {
                        startTime = time / 1000
                        start_time.text = df.format(Date(time))
                    }
                } else {
                    // The end check mirrors the start check: a pick in the same second as the
                    // start is rejected too. While no start is set (0), any end is accepted.
                    if (startTime != 0L && time / 1000 <= startTime) {
                        ToastUtil.showToast(this@YesterdayWorkActivity, "结束时间不能小于开始时间！")
                    } else {
                        endTime = time / 1000
                        end_time.text = df.format(Date(time))
                    }
                }
            }

        })

        //下拉刷新、上拉加载监听
        patrol_search_refresh?.setOnRefreshListener(object : RefreshListenerAdapter() {
            // A pull-down reruns the current filters from page 1. The flag keeps the loading
            // dialog hidden and makes the response replace the list.
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                refresh = true
                sendForSearchPatrol()
            }

            // A pull-up asks for page + 1, and a non-empty result is appended to the list.
            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                load = true
                sendForSearchPatrol()
            }
        })
        
        
        // initAdapter must run before the two fetches, because their callbacks notify
        // securityAdapter and patrolAdapter, which are lateinit and would throw if still unset.
        initAdapter()
        initView()
        sendForGetSecurity()
        sendForPatrolPoint()
    }

    //adapter初始工作
    private fun initAdapter() {
        // Each adapter wraps its backing list directly, so adding to the list and then calling
        // notifyDataSetChanged is enough to refresh the spinner.
        securityAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, securityList)
        patrolAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, patrolList)
        // The person filter is the default (type 0), so the spinner starts on the guard names.
        content.adapter = securityAdapter
    }

    //布局初始工作
    private fun initView() {
        search.visibility = View.VISIBLE
        title_text.text = "巡更记录"

        back_imageView.setOnClickListener {
            finish()
        }

        search.setOnClickListener {
            animationSearchContent()
        }

        radio_group.setOnCheckedChangeListener { _, checkedId ->
            resetSearchContent()
            when (checkedId) {
                R.id.person_radio -> {
                    type = 0
                    content.visibility = View.VISIBLE
                    content.adapter = securityAdapter
                }

                R.id.time_radio -> {
                    type = 1
                    time_content.visibility = View.VISIBLE
                }

                R.id.patrol_radio -> {
                    type = 2
                    content.visibility = View.VISIBLE
                    content.adapter = patrolAdapter
                }
            }
        }

        work_search.setOnClickListener {
            // A time search needs both ends set. Person and patrol-point searches go out even when
            // the spinner is empty.
            if (type == 1) {
                if (startTime == 0L || endTime == 0L) {
                    ToastUtil.showToast(this@YesterdayWorkActivity, "请设置时间！")
                    return@setOnClickListener
                }
                sendForSearchPatrol()
            } else {
                sendForSearchPatrol()
            }
        }

        // isStart is set before show, so the shared dialog writes its result to the field that was
        // tapped.
        start_time.setOnClickListener {
            isStart = true
            dateTimePickerDialog.show()
        }

        end_time.setOnClickListener {
            isStart = false
            dateTimePickerDialog.show()
        }

        // Rows with an empty sign_img ignore taps. Other rows pass the value to ShowPICActivity
        // under the "image" key.
        search_patrol_list?.setOnItemClickListener { _, _, position, _ ->
            if (list[position].sign_img != "") {
                val intent = Intent(this@YesterdayWorkActivity, ShowPICActivity::class.java)
                intent.putExtra("image", list[position].sign_img)
                startActivity(intent)
            }
        }

    }

    /**
     * 获取巡更点
     */
    private fun sendForPatrolPoint() {
        // Fetches the patrol point names that fill the spinner used by the patrol-point filter.
        val url = Global.WEBSITE + "appapi/authgroup_patrol_point"
        val builder = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)

        OkHttpUtils.use(url, builder.build(), object : Callback{
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { ToastUtil.showNetErrorToast(this@YesterdayWorkActivity) }
            }

            override fun onResponse(call: Call, response: Response) {
                val result = response.body!!.string()
                Log.e("111111111", result)

                try {
                    val json = JSONObject(result)
                    if (json.optInt("status") == 1) {
                        val jsonArray = json.optJSONArray("authgroup_patrol_point")
                        if (!load) {
                            refresh = false
                            page = 1
                            list.clear()
                        } else {
                            page++
                            load = false
                        }
                        // Names are appended to patrolList without clearing it first, so each call
                        // adds to the entries already there.
                        if (jsonArray != null && jsonArray.length() != 0) {
                            for (i in 0 until jsonArray.length()) {
                                val point = jsonArray.get(i) as JSONObject
                                patrolList.add(point.optString("patrol_point_name"))
                            }
                        } else {
                            runOnUiThread { ToastUtil.showToast(this@YesterdayWorkActivity, if (load) "没有更多了" else "暂无巡更点") }
                        }
                        // The spinner adapter is notified through runOnUiThread, because views may
                        // only be touched on the UI thread.
                        runOnUiThread { patrolAdapter.notifyDataSetChanged() }
                    } else {
                        runOnUiThread { ToastUtil.showToast(this@YesterdayWorkActivity, json.optString("msg")) }
                    }
                } catch (e: JSONException) {
                    runOnUiThread { ToastUtil.showJsonErrorToast(this@YesterdayWorkActivity) }
                }
            }

        })

    }

    /**
     * 获取保安s姓名
     */
    private fun sendForGetSecurity() {
        // company_id limits the guard list to the current company.
        val url = Global.WEBSITE + "appapi/get_company_security"
        val builder = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("company_id", myApplication.companyId)

        OkHttpUtils.use(url, builder.build(), object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    ToastUtil.showNetErrorToast(this@YesterdayWorkActivity)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val result = response.body!!.string()
                    val json = JSONObject(result)
                    ActivityManager.checkIsLogin(this@YesterdayWorkActivity, json)
                    if (json.optInt("status") == 1) {
                        val jsonArray = json.optJSONArray("company_security_list")
                        // A missing array returns without any message, while an empty array shows
                        // a toast; in both cases the spinner keeps its current entries.
                        if (jsonArray == null) {
                            return
                        }
                        if (jsonArray.length() == 0) {
                            runOnUiThread {
                                Toast.makeText(this@YesterdayWorkActivity, "旗下暂无保安！", Toast.LENGTH_SHORT).show()
                            }
                            return
                        }
                        for (i in 0 until jsonArray.length()) {
                            // Only the name of each guard is kept, so a person search sends that
                            // name text.
                            val securityJson = JSONObject(jsonArray.get(i).toString())
                            securityList.add(securityJson.optString("name"))
                        }
                        runOnUiThread { securityAdapter.notifyDataSetChanged() }
                    } else {
                        runOnUiThread {
                            Toast.makeText(this@YesterdayWorkActivity, "获取失败！", Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: JSONException) {
                    runOnUiThread { ToastUtil.showJsonErrorToast(this@YesterdayWorkActivity) }
                }
            }
        })

    }

    /**
     * 发送查询请求
     */
    private fun sendForSearchPatrol() {
        // The loading dialog appears only for search-button requests, because the pull gestures
        // show their own indicators.
        if (!load && !refresh) {
            loadingDialog.show()
        }
        val url = Global.WEBSITE + "appapi/get_patrol_info"
        // Only the active type's filter carries a value, and the others go as empty strings; for
        // type 1, start_time and end_time carry seconds while name and patrol_point_name are
        // empty. page is page + 1 for a pull-up and "1" otherwise. Example: after a search page is
        // 1, so a pull-up sends 2; a non-empty reply sets page to 2, so the next pull-up sends 3.
        // An empty reply leaves page as it is, so the same page is asked for again.
        val builder = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                // an empty spinner (no rows yet) selects -1: no name is sent then
                .add("name", if (type == 0) securityList.getOrElse(content.selectedItemPosition) { "" } else "")
                .add("start_time", if (type == 1) startTime.toString() else "")
                .add("end_time", if (type == 1) endTime.toString() else "")
                .add("patrol_point_name", if (type == 2) patrolList.getOrElse(content.selectedItemPosition) { "" } else "")
                .add("page", if (load) (page + 1).toString() else "1")

        OkHttpUtils.use(url, builder.build(), object : Callback {
            // Failure must also call finishRefresh. Otherwise the dialog and the pull indicators
            // would stay on screen, and a leftover load flag would make the next button search
            // append instead of replace.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    ToastUtil.showNetErrorToast(this@YesterdayWorkActivity)
                    finishRefresh()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val result = response.body!!.string()
                Log.e("11111111111111", result)
                // the list that the adapter shows changes on the UI thread only
                runOnUiThread { try {
                    val json = JSONObject(result)
                    if (json.optInt("status") == 1) {
                        val jsonArray = json.optJSONArray("patrol_info_list")
                        // The list is cleared only when a non-empty reply arrives, so a search
                        // with no results keeps the earlier results on screen while the toast
                        // shows.
                        if (jsonArray != null && jsonArray.length() != 0) {
                            if (load) {
                                page++
                            } else {
                                page = 1
                                list.clear()
                            }
                            for (i in 0 until jsonArray.length()) {
                                val info = jsonArray.get(i) as JSONObject
                                val name = info.optString("name")
                                val patrolPointName = info.optString("patrol_point_name")
                                val signImg = info.optString("sign_img")
                                val signTime = info.optString("sign_time")
                                // An is_out_people value of 1 becomes true; any other value, or a
                                // missing key, becomes false.
                                val isOutPeople = info.optInt("is_out_people") == 1
                                list.add(SearchPatrolBean(name, signTime, signImg, patrolPointName, isOutPeople))
                            }
                            // This code already runs on the UI thread, so the inner runOnUiThread
                            // calls run at once and in order.
                            runOnUiThread {
                                patrol_search_refresh!!.visibility = View.VISIBLE
                                finishRefresh()
                                adapter.notifyDataSetChanged()
                                // A successful search collapses the search panel so the results
                                // are visible.
                                if (search_content.visibility == View.VISIBLE) {
                                    animationSearchContent()
                                }
                            }

                        } else {
                            runOnUiThread {
                                ToastUtil.showToast(this@YesterdayWorkActivity, if (!load) "暂无巡更记录" else "没有更多了")
                                finishRefresh()
                            }
                        }

                    } else {
                        runOnUiThread {
                            ToastUtil.showToast(this@YesterdayWorkActivity, json.optString("msg"))
                            finishRefresh()
                        }
                    }

                } catch (e: JSONException) {
                    runOnUiThread {
                        ToastUtil.showJsonErrorToast(this@YesterdayWorkActivity)
                        finishRefresh()
                    }
                } }
            }

        })
    }

    /**
     * Every finished search path calls this, so the dialog, both pull indicators and both flags
     * are reset together. It runs after page has been updated, so the load flag is still set while
     * page is being changed.
     */
    private fun finishRefresh() {
        loadingDialog.dismiss()
        patrol_search_refresh?.finishRefreshing()
        patrol_search_refresh?.finishLoadmore()
        load = false
        refresh = false
    }

    /**
     * INVISIBLE rather than GONE, so each hidden input keeps its space in the layout.
     */
    private fun resetSearchContent() {
        content.visibility = View.INVISIBLE
        time_content.visibility = View.INVISIBLE
    }

    /**
     * Toggles the search panel. Hiding slides the panel and the results list up by the panel's own
     * height (toY -1) over 500 ms, and sets GONE only when the animation ends, so the panel stays
     * visible while it slides. Showing sets VISIBLE first and then slides the panel down from -1
     * to 0.
     */
    private fun animationSearchContent() {
        if (search_content.visibility == View.VISIBLE) {
            val animation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, -1f)
            animation.duration = 500
            search_content.startAnimation(animation)
            // The same animation object drives both views, so they move together.
            patrol_search_refresh?.startAnimation(animation)
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}
                override fun onAnimationEnd(animation: Animation?) {
                    search_content.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation?) {}
            })
        } else {
            val animation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f)
            animation.duration = 500
            search_content.startAnimation(animation)
            patrol_search_refresh?.startAnimation(animation)
            search_content.visibility = View.VISIBLE
        }
    }


}
