/*
 * Shows a grid of buildings fetched page by page from the server's group-building endpoint, with
 * pull-to-refresh and load-more. onCreate builds the views and requests the first page. Both
 * gestures set a flag and call the same request method, and the response handler reads those flags
 * to decide whether to clear the list, advance the page counter, or just append. Parsed rows go
 * into one list that the adapter also reads. finishRefresh closes the dialog, stops both gesture
 * animations and clears the flags.
 */
package com.evsara.security.activity.police

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.GridView
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.adapter.BuildingAdapter
import com.evsara.security.bean.BuildingBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.LoadingDialog
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout
import com.evsara.security.MyApplication
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class CompanyCloudActivity : AutoLayoutActivity() {
    /**
     * Set by the load-more gesture and cleared in finishRefresh. While it is set, the request asks
     * for page + 1.
     */
    private var load = false
    /**
     * Set by the pull-to-refresh gesture. A successful response then empties the list and resets
     * page before adding rows.
     */
    private var refresh = false
    /**
     * Last page that was loaded into the list. It only advances after a successful load-more, so a
     * failed load-more repeats the same page number next time.
     */
    private var page = 1
    private lateinit var myApplication: MyApplication
    private lateinit var loadingDialog: LoadingDialog
    private lateinit var buildingAdapter: BuildingAdapter
    /**
     * Shared with buildingAdapter by reference, so changes only show after notifyDataSetChanged.
     */
    private val list = ArrayList<BuildingBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_cloud)
        // Registered here and removed in onDestroy, so the activity stays in ActivityManager's set
        // only while it exists.
        ActivityManager.addActivity(this)
        myApplication = this.application as MyApplication
        // initView must run first because sendForGetGroupBuilding uses loadingDialog and
        // buildingAdapter.
        initView()
        sendForGetGroupBuilding()
    }

    private fun initView() {
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.title_text).text = "智企云"
        loadingDialog = LoadingDialog(this, OkHttpUtils.getInstance())
        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                refresh = true
                sendForGetGroupBuilding()
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                load = true
                sendForGetGroupBuilding()
            }
        })

        // The adapter keeps this same list, which is why rows are added to it in place rather than
        // replacing it.
        buildingAdapter = BuildingAdapter(this, list)
        buildingAdapter.setOnItemClickListener(object : BuildingAdapter.OnItemClickListener {
            override fun itemClickListener(position: Int) {
                val intent = Intent(this@CompanyCloudActivity, CompanyActivity::class.java)
                // Passes the bean at the tapped grid position, so the list and the grid must stay
                // in step.
                intent.putExtra("building", list[position])
                startActivity(intent)
            }
        })
        findViewById<GridView>(R.id.buildingList).adapter = buildingAdapter
    }

    /**
     * With neither flag set, as on the first call, page "1" is sent and rows are appended without
     * clearing the list.
     */
    private fun sendForGetGroupBuilding() {
        loadingDialog.setTitle("获取中")
        loadingDialog.show()
        val body = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("page", if (load) (page + 1).toString() else "1")
                .build()
        OkHttpUtils.use(Global.WEBSITE + "appapi/get_group_building", body, object : Callback {
            // On network failure the flags are cleared and page is untouched, so nothing in the
            // list changes.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    finishRefresh()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here on the callback thread, before switching threads, because
                // reading it is blocking I/O.
                val string = response.body!!.string()
                // the list that the adapter shows changes on the UI thread only
                runOnUiThread { try {
                    val jsonObject = JSONObject(string)
                    Log.e("222222222222", jsonObject.toString())
                    ActivityManager.checkIsLogin(this@CompanyCloudActivity, jsonObject)
                    // If status is not 1, the list and page stay as they were, but the refresh
                    // still finishes below.
                    if (jsonObject.optInt("status") == 1) {
                        if (refresh) {
                            page = 1
                            list.clear()
                        }
                        if (load) {
                            page++
                        }
                        val optJSONArray = jsonObject.optJSONArray("list")
                        if (optJSONArray != null) {
                            for (index in 0 until optJSONArray.length()) {
                                // Entries that are not JSON objects are skipped; inside an object,
                                // missing keys become "" or 0 through optString and optInt.
                                val optJSONObject = optJSONArray.optJSONObject(index)
                                if (optJSONObject != null) {
                                    val building_id = optJSONObject.optString("building_id")
                                    val building_name = optJSONObject.optString("building_name")
                                    val company_count = optJSONObject.optInt("company_count")
                                    val security_count = optJSONObject.optInt("security_count")
                                    val green_company = optJSONObject.optInt("green_company")
                                    val yellow_company = optJSONObject.optInt("yellow_company")
                                    val red_company = optJSONObject.optInt("red_company")
                                    val nocolor_company = optJSONObject.optInt("nocolor_company")
                                    val close_company = optJSONObject.optInt("close_company")
                                    list.add(BuildingBean(building_id, building_name, company_count, security_count, green_company, yellow_company, red_company, nocolor_company, close_company))
                                }
                            }
                        }
                    }
                    runOnUiThread {
                        finishRefresh()
                        Log.e("1111111111", list.toString())
                        buildingAdapter.notifyDataSetChanged()
                    }
                } catch (e: JSONException) {
                    // Malformed JSON still ends the refresh and clears the flags, so the next
                    // gesture can start a new request.
                    runOnUiThread {
                        finishRefresh()
                        ToastUtil.showJsonErrorToast(this@CompanyCloudActivity)
                    }
                } }
            }
        })
    }

    private fun finishRefresh() {
        loadingDialog.dismiss()
        // Both animations are stopped whichever gesture started the request, because only one flag
        // pair is tracked.
        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()
        load = false
        refresh = false
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
    }
}
