/*
 * Shows the work groups of one type in a list, which it fetches from the server's xg_get_group
 * endpoint one page at a time. The first resume shows a loading dialog and fetches page 1.
 * Pull-to-refresh and load-more set the refresh or load flag and call the same request, and the
 * response handler reads those flags to decide whether to clear the list and whether to advance
 * the page counter. Each handled reply or failure ends in finish, which clears both flags and
 * stops the dialog and the refresh animations. Tapping a row opens PatrolPointActivity for that
 * group.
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
import com.evsara.security.activity.company.PatrolPointActivity
import com.evsara.security.adapter.PatrolGroupAdapter
import com.evsara.security.bean.PatrolGroupBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.LoadingDialog
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class PatrolGroupFragment() : Fragment() {
    // Kept in the arguments, so a fragment that the system recreates lists the same groups
    constructor(type: Int) : this() { arguments = Bundle().apply { putInt("type", type) } }
    /**
     * Read from the arguments on each access, so requireArguments throws if the fragment was built
     * without the type constructor.
     */
    private val type: Int get() = requireArguments().getInt("type")
    /**
     * True while a pull-to-refresh request is in flight, so the reply replaces the list instead of
     * appending to it.
     */
    private var refresh: Boolean = false
    /**
     * True while a load-more request is in flight, so the request asks for page + 1 instead of
     * page 1.
     */
    private var load: Boolean = false
    private var first: Boolean = true
    private lateinit var refreshLayout: TwinklingRefreshLayout
    private lateinit var loadingDialog: LoadingDialog
    /**
     * The adapter holds this same instance, so replies change it in place and then notify the
     * adapter.
     */
    private var list: ArrayList<PatrolGroupBean> = ArrayList()
    private lateinit var adapter: PatrolGroupAdapter
    /**
     * Holds the last page that load-more appended. For example, at page 1 a load-more asks for
     * page 2; if rows come back, page becomes 2 and the next load-more asks for 3, while an empty
     * reply leaves it at 1.
     */
    private  var page: Int= 1
    private lateinit var myApplication: MyApplication
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        loadingDialog = LoadingDialog(requireContext(), OkHttpUtils.getInstance())
        myApplication=(requireActivity().application)as MyApplication
        val view = inflater.inflate(R.layout.fragment_patrol_group, container, false)
        refreshLayout = view.findViewById(R.id.patrol_group_refresh)
        // Both gestures reuse one request, and only the flag set here tells the reply how to
        // merge.
        refreshLayout.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                refresh = true
                sendForGetGroup()
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                load = true
                sendForGetGroup()
            }
        })
        adapter = PatrolGroupAdapter(requireContext(), list)
        val listView = view.findViewById<ListView>(R.id.patrol_group_list)
        listView.adapter = adapter
        // Passes the tapped group's bean to the next screen under the key bean.
        listView.setOnItemClickListener { parent, view, position, id ->
            val intent = Intent(context, PatrolPointActivity::class.java)
            intent.putExtra("bean",list[position])
            startActivity(intent)
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // The first flag limits the automatic fetch to one resume. myApplication is set with the
        // view, before any request reads it.
        if (isVisible && first) {
            first = false
            loadingDialog.setTitle("获取中")
            loadingDialog.show()
            sendForGetGroup()
        }
    }

    /**
     * Builds the form from the session values in MyApplication and this fragment's type, then
     * posts it asynchronously.
     */
    private fun sendForGetGroup() {
        val requestBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("work_group_type", type.toString())
            .add("page", if (!load) "1" else (page + 1).toString())
            .build()
        OkHttpUtils.use(
            Global.WEBSITE + "appapi/xg_get_group",
            requestBody,
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // If the fragment no longer has an activity, the failure is dropped, finish
                    // never runs, and the flags stay set.
                    activity?.runOnUiThread {
                        ToastUtil.showToast(requireContext(), "网络出错，请稍后重试！")
                        finish()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    val result = response.body!!.string()
                    Log.e("1111111111", result)
                    // the list that the adapter shows changes on the UI thread only
                    activity?.runOnUiThread { try {
                        val json = JSONObject(result)
                        ActivityManager.checkIsLogin(requireActivity(), json)
                        // Any other status leaves the list unchanged but still reaches finish
                        // below.
                        if (json.optInt("status") == 1) {

                            json.optJSONArray("work_group_list")?.apply {

                                // A refresh also restarts paging, so the next load-more asks for
                                // page 2. The first automatic fetch sets neither flag, so it
                                // appends to the empty list and leaves page at 1.
                                if (refresh) {
                                    list.clear()
                                    page = 1
                                }
                                // Only a non-empty load-more page advances the counter, so an
                                // empty reply makes the next load-more ask for the same page
                                // again.
                                if (load && length() != 0) {
                                    page += 1
                                }
                                for (i in 0 until length()) {
                                    val item = get(i) as JSONObject
                                    list.add(
                                        PatrolGroupBean(
                                            item.optString("work_group_id"),
                                            item.optString("work_group_name"),
                                            item.optString("is_fixed")
                                        )
                                    )
                                }
                                requireActivity().runOnUiThread {
                                    adapter.notifyDataSetChanged()
                                }
                                // An empty array shows one notice for a first or refreshed page
                                // and a different one after load-more.
                                if (length() == 0) {
                                    requireActivity().runOnUiThread {
                                        ToastUtil.showToast(
                                            requireContext(),
                                            if (!load) "暂无班组" else "没有更多了"
                                        )
                                    }
                                }
                            }
                        }
                        // Reached for every parsed reply, whatever its status or content.
                        requireActivity().runOnUiThread {
                            finish()
                        }

                    } catch (e: JSONException) {
                        // Malformed JSON leaves the list as it was and only ends the request.
                        requireActivity().runOnUiThread {
                            ToastUtil.showToast(requireContext(), "系统出错，请联系管理员！")
                            finish()
                        }
                    } }
                }
            }
        )
    }

    /**
     * Closes every handled request path by clearing both flags and stopping the dialog and both
     * refresh animations, so the next gesture starts clean.
     */
    private fun finish() {
        refresh = false
        load = false
        loadingDialog.dismiss()
        refreshLayout.finishLoadmore()
        refreshLayout.finishRefreshing()
    }
}
