/*
 * Lets a guard pick a patrol point, by QR scan first and by list as a fallback. A scanner opens as
 * soon as the screen is created. A valid scan goes straight to PatrolSignInActivity and closes
 * this screen. A rejected or unreadable scan calls initView instead, which builds the list, wires
 * pull-to-refresh and fetches the first page. The fetch methods share list, page and the
 * refresh/load flags, and they depend on initView having set the lateinit fields first.
 */
package com.evsara.security.activity.security

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.activity.ScanActivity
import com.evsara.security.adapter.PatrolPointAdapter
import com.evsara.security.bean.PatrolPointBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.LoadingDialog
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.zhy.autolayout.AutoLayoutActivity
import java.io.IOException
import kotlin.KotlinNullPointerException
import kotlinx.android.synthetic.main.activity_scan_patrol.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class ScanPatrolActivity : AutoLayoutActivity() {
    private val list = ArrayList<PatrolPointBean>()
    private lateinit var pointAdapter: PatrolPointAdapter
    private lateinit var myApplication: MyApplication
    private lateinit var loadingDialog: LoadingDialog
    /**
     * Set by a pull gesture and cleared in finishRefresh; they choose the page to request and hide
     * the loading dialog.
     */
    private var refresh = false
    private var load = false
    /**
     * Last page the server confirmed; it only advances after a successful load-more response.
     */
    private var page = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_patrol)
        ActivityManager.addActivity(this)
        val intent = Intent(this, ScanActivity::class.java)
        // initView is deliberately not called here; views and network setup wait for
        // onActivityResult to reject the scan.
        startActivityForResult(intent, Global.SCAN_REQUEST)
    }

    private fun initView() {
        myApplication = application as MyApplication
        back_imageView.setOnClickListener { finish() }
        title_text.text = "巡更点"
        patrol_list.setOnItemClickListener { _, _, i, _ ->
            val intent = Intent(this, PatrolSignInActivity::class.java)
            // The adapter is built over this same list, so the clicked position indexes straight
            // into it.
            intent.putExtra("bean", list[i])
            startActivity(intent)
        }
        loadingDialog = LoadingDialog(this, OkHttpUtils.getInstance())
        loadingDialog.setTitle("获取中")
        pointAdapter = PatrolPointAdapter(this, list)
        patrol_list.adapter = pointAdapter
        patrol_refresh.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                refresh = true
                sendForPatrolPoint()
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                load = true
                sendForPatrolPoint()
            }
        })
        sendForPatrolPoint()
    }

    private fun sendForPatrolPoint() {
        // A pull gesture already shows the refresh layout's progress, so the dialog appears only
        // for the initial load.
        if (!load && !refresh) {
            loadingDialog.show()
        }
        val url = Global.WEBSITE + "appapi/get_patrol_point"
        val requestBody = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("page", if (!load) "1" else (page + 1).toString())
                .build()
        OkHttpUtils.use(url, requestBody, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    ToastUtil.showToast(this@ScanPatrolActivity, "网络出错，请稍后重试！")
                    finishRefresh()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on OkHttp's callback thread, before any switch to the UI
                // thread.
                val json = response.body!!.string()
                Log.e("11111111111", json)
                // the list that the adapter shows changes on the UI thread only
                runOnUiThread { try {
                    var jsonObject = JSONObject(json)
                    if (jsonObject.optInt("status") == 1) {
                        val array = jsonObject.optJSONArray("patrol_point_list")
                        // A non-load response replaces the list and resets paging; a load-more
                        // response appends to it and advances page by one.
                        if (!load) {
                            list.clear()
                            page = 1
                        } else {
                            page++
                        }
                        // An empty or absent array adds nothing, but it still counts as success:
                        // on a load-more, page has already been incremented above.
                        if (array != null && array.length() != 0) {
                            for (i in 0 until array.length()) {
                                jsonObject = array.get(i) as JSONObject
                                val id = jsonObject.optString("patrol_point_id")
                                val name = jsonObject.optString("patrol_point_name")
                                list.add(PatrolPointBean(id, name))
                            }
                        }else{
                            runOnUiThread {
                                // The message tells an empty first page apart from the end of
                                // paging.
                                ToastUtil.showToast(this@ScanPatrolActivity, if (!load) "暂无巡更点" else "没有更多了")
                            }
                        }
                        runOnUiThread {
                            pointAdapter.notifyDataSetChanged()
                        }
                    } else {
                        runOnUiThread { ToastUtil.showToast(this@ScanPatrolActivity, jsonObject.optString("msg")) }
                    }
                    // The spinners close after both a status 1 and a failed-status response; JSON
                    // errors close them in the catch below.
                    runOnUiThread { finishRefresh() }
                } catch (e: JSONException) {
                    runOnUiThread {
                        ToastUtil.showToast(this@ScanPatrolActivity, "系统出错，请联系管理员！")
                        finishRefresh()
                    }
                } }

            }
        })
    }

    /**
     * Called on every completion path, so the next fetch without a gesture shows the dialog again
     * and requests page 1.
     */
    private fun finishRefresh() {
        loadingDialog.dismiss()
        patrol_refresh.finishLoadmore()
        patrol_refresh.finishRefreshing()
        refresh = false
        load = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Global.SCAN_REQUEST) {
            if (resultCode == Global.SCAN_RESULT) {
                try {
                    // The !! assertions reject a missing result intent or SCAN_DATA extra, which
                    // then falls back to the list.
                    val content = data!!.getStringExtra("SCAN_DATA")!!
                    val jsonObject = JSONObject(content)
                    // The scan must carry status 1 plus a non-empty id and name. For example,
                    // {"status":1,"id":"7","name":"Gate"} goes straight to sign-in, while status 0
                    // shows the list.
                    if (jsonObject.optInt("status") == 1 && jsonObject.optString("id") != "" && jsonObject.optString("name") != "") {
                        val intent = Intent(this, PatrolSignInActivity::class.java)
                        intent.putExtra("bean", PatrolPointBean(jsonObject.optString("id"), jsonObject.optString("name")))
                        startActivity(intent)
                        // Closing here means that leaving sign-in does not return to this scan
                        // screen.
                        finish()
                    } else {
                        initView()
                    }
                } catch (e: JSONException) {
                    initView()
                } catch (e: KotlinNullPointerException) {
                    initView()
                }
            } else {
                // Any other result code, such as a cancelled scan, closes the screen without
                // showing the list.
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the addActivity call in onCreate.
        ActivityManager.removeActivity(this)
    }
}
