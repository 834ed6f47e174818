/*
 * Shows one category of videos in a pull-to-refresh list and fetches them page by page with a
 * form-encoded POST. The first resume while visible, a pull-down and a pull-up all call
 * sendForGetVideo. The refresh and load flags they set decide which page is asked for and whether
 * rows are replaced or appended. finish clears both flags and stops the spinners once a reply or
 * failure is handled. The list is shared with the adapter, and tapping a row opens the player
 * screen with that row's id.
 */
package com.evsara.security.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.activity.EducationVideoActivity
import com.evsara.security.adapter.EducationVideoAdapter
import com.evsara.security.bean.EducationVideoBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.LoadingDialog
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import java.io.IOException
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

class EducationFragment() : Fragment() {
    // Kept in the arguments, so a fragment that the system recreates lists the same category
    constructor(type: Int) : this() { arguments = Bundle().apply { putInt("type", type) } }
    /**
     * Read on each access, so the arguments bundle must exist; with the no-argument constructor
     * alone, requireArguments throws.
     */
    private val type: Int get() = requireArguments().getInt("type")
    private lateinit var refreshLayout:TwinklingRefreshLayout
    private lateinit var myApplication: MyApplication
    private lateinit var loadingDialog: LoadingDialog
    private lateinit var adapter: EducationVideoAdapter
    private var okHttpClient: OkHttpClient? = null
    /**
     * Cleared after the first fetch, so later resumes neither reload nor show the dialog again.
     */
    private var first = true
    /**
     * Handed to the adapter by reference: it is changed in place and then followed by
     * notifyDataSetChanged.
     */
    private val list = arrayListOf<EducationVideoBean>()
    /**
     * The flags are true only while a pull-down or pull-up request is in flight.
     */
    private var refresh = false
    private var load = false
    /**
     * Last page appended so far; a load-more asks for page+1 and advances this only when that page
     * has items.
     */
    private var page = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        loadingDialog = LoadingDialog(context!!,okHttpClient)
        // Set with the view, before any request (first load, refresh or load-more) reads them;
        // sendForGetVideo dereferences the client with !!.
        myApplication = activity!!.application as MyApplication
        okHttpClient = OkHttpClient()
            .newBuilder()
            .connectionPool(ConnectionPool(5, 20, TimeUnit.SECONDS))
            .build()
        val view = inflater.inflate(R.layout.fragment_education,container,false)
        refreshLayout = view.findViewById(R.id.refreshLayout)
        refreshLayout.setOnRefreshListener(object :RefreshListenerAdapter(){
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                refresh = true
                sendForGetVideo()
            }
            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                load = true
                sendForGetVideo()
            }
        })
        adapter = EducationVideoAdapter(list,context!!)
        view.findViewById<ListView>(R.id.listView).adapter = adapter
        view.findViewById<ListView>(R.id.listView).setOnItemClickListener { _, _, i, _ ->
            val intent = Intent(context,EducationVideoActivity::class.java)
            // Position i indexes the shared list directly, so the list and the adapter must stay
            // in step.
            intent.putExtra("id",list[i].id)
            startActivity(intent)
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // The visibility check holds back the first fetch until the fragment is shown.
        if (isVisible && first){
            first = false
            loadingDialog.setTitle("获取中")
            loadingDialog.show()
            sendForGetVideo()
        }
    }

    private fun sendForGetVideo(){
        val body = FormBody.Builder()
            .add("uid",myApplication.uid)
            .add("token",myApplication.token)
            .add("role_type",myApplication.roleType)
            .add("company_id",myApplication.companyId)
            .add("vedio_type",type.toString())
            .add("page", if (!load) "1" else (page+1).toString())
            .build()
        val request = Request.Builder()
            .post(body)
            .url(Global.WEBSITE+"appapi/get_vedio_list")
            .build()
        // The callbacks run on an OkHttp worker thread, so views and the list are touched only
        // inside runOnUiThread; activity?. skips that UI work once the fragment has no activity.
        okHttpClient!!.newCall(request).enqueue(object :Callback{
            override fun onFailure(call: Call, e: IOException) {
                activity?.runOnUiThread {
                    ToastUtil.showToast(context!!,"网络出错，请稍后重试！")
                    finish()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is read off the main thread, before the hop to the UI thread.
                val s = response.body!!.string()
                Log.e("1111111111",s)
                activity?.runOnUiThread { try {
                    val json = JSONObject(s)
                    ActivityManager.checkIsLogin(activity!!,json)
                    if (json.optInt("status")==1){
                        val jsonArray = json.optJSONArray("vedio_list")
                        if (jsonArray != null){
                            // A refresh resets paging and drops the old rows before the page 1
                            // rows are added.
                            if (refresh){
                                page = 1
                                list.clear()
                            }
                            // An empty page leaves page unchanged, so the next pull-up asks for
                            // the same page again.
                            if (load && jsonArray.length()!=0){
                                page += 1
                            }
                            for (i in 0 until jsonArray.length()){
                                val item = jsonArray[i] as JSONObject
                                val id = item.optString("id")
                                val vedioName = item.optString("vedio_name")
                                val briefIntroduct = item.optString("brief_introduct")
                                val introduceImg = item.optString("introduce_img")
                                val playCount = item.optString("play_count")
                                val createTime = item.optString("create_time")
                                val groupName = item.optString("group_name")
                                list.add(EducationVideoBean(id,vedioName,briefIntroduct,introduceImg,playCount,createTime,groupName))
                            }
                            activity!!.runOnUiThread { adapter.notifyDataSetChanged() }
                            // For an empty array, the message differs between a first load or
                            // refresh and a load-more.
                            if (jsonArray.length() == 0){
                                activity!!.runOnUiThread { ToastUtil.showToast(context!!,if (!load) "暂无点播视频" else "没有更多了") }
                            }
                        }
                    }
                    // Also reached when status is not 1 or the array is missing, so the spinners
                    // stop either way.
                    activity!!.runOnUiThread { finish() }
                }catch (e:JSONException){
                    activity!!.runOnUiThread {
                        ToastUtil.showToast(context!!,"系统出错，请联系管理员！")
                        finish()
                    }
                } }
            }
        })
    }

    /**
     * Runs after every handled reply or network failure, so a later pull starts with both flags
     * cleared.
     */
    private fun finish(){
        refresh = false
        load = false
        loadingDialog.dismiss()
        refreshLayout.finishLoadmore()
        refreshLayout.finishRefreshing()
    }
}
