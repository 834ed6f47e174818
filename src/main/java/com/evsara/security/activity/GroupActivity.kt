/*
 * onCreate binds GroupMemberAdapter to memberList once, and onResume posts uid, token and
 * role_type to fetch the team each time the screen returns to the front. The reply is parsed into
 * a fresh list on OkHttp's thread and copied into memberList on the UI thread, so the adapter
 * keeps reading the same list object. A status other than 1 shows the server's msg and leaves the
 * current rows untouched.
 */
package com.evsara.security.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.adapter.GroupMemberAdapter
import com.evsara.security.bean.GroupMemberBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.ToastUtil
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * 班组 (MainActivity, guards and police): lists the members of the user's temporary team from
 * appapi/get_temporary_team (the counterpart of CreateGroupActivity's create_temporary_team), and
 * its 创建 button opens CreateGroupActivity. The rows do not swipe, so their check and delete
 * buttons stay closed.
 */
class GroupActivity : AutoLayoutActivity() {

    /**
     * Owned by this activity and shared by reference with the adapter; it is cleared and refilled,
     * never replaced, so notifyDataSetChanged sees the new rows.
     */
    private val memberList = ArrayList<GroupMemberBean>()
    private lateinit var myApplication: MyApplication
    private lateinit var adapter: GroupMemberAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group)
        ActivityManager.addActivity(this)
        myApplication = application as MyApplication
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener { finish() }
        findViewById<TextView>(R.id.title_text).text = "班组"
        findViewById<TextView>(R.id.add).setOnClickListener {
            startActivity(Intent(this, CreateGroupActivity::class.java))
        }
        adapter = GroupMemberAdapter(this, memberList, false)
        findViewById<ListView>(R.id.member_list).adapter = adapter
    }

    // Loads on every return, so a team just made in CreateGroupActivity shows at once.
    override fun onResume() {
        super.onResume()
        sendForGroupMember()
    }

    private fun sendForGroupMember() {
        val body = FormBody.Builder().add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .build()
        OkHttpUtils.use(Global.WEBSITE + "appapi/get_temporary_team", body, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A network failure only shows a toast; the rows from the last successful load
                // stay on screen.
                runOnUiThread { Toast.makeText(this@GroupActivity, "获取失败！", Toast.LENGTH_SHORT).show() }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val string = response.body!!.string()
                    Log.e("111111111111", string)
                    val jsonObject = JSONObject(string)
                    ActivityManager.checkIsLogin(this@GroupActivity, jsonObject)
                    if (jsonObject.optInt("status") == 1) {
                        // Rows are built into this local list off the UI thread and handed over in
                        // one step below.
                        val members = ArrayList<GroupMemberBean>()
                        val jsonArray = jsonObject.optJSONArray("team_list")
                        // A missing team_list is treated like an empty one: the list is cleared
                        // and the empty-team toast appears.
                        if (jsonArray != null) {
                            for (i in 0 until jsonArray.length()) {
                                // Each element is turned back into text and parsed again; an
                                // element that is not a JSON object throws JSONException and ends
                                // the whole load.
                                val member = JSONObject(jsonArray.get(i).toString())
                                // optString gives an empty string for any missing field, so a
                                // member with absent keys still becomes a row.
                                members.add(
                                    GroupMemberBean(
                                        member.optString("team_username"),
                                        member.optString("telephone"),
                                        member.optString("company_name"),
                                        member.optString("uid"),
                                        member.optString("is_examine"),
                                        member.optString("role_type")
                                    )
                                )
                            }
                        }
                        // The list the adapter reads is only changed on the UI thread.
                        runOnUiThread {
                            // Clearing before addAll replaces the old rows rather than appending
                            // to them, since onResume can load many times.
                            memberList.clear()
                            memberList.addAll(members)
                            adapter.notifyDataSetChanged()
                            if (members.isEmpty()) {
                                Toast.makeText(this@GroupActivity, "暂无班组成员！", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(this@GroupActivity, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: JSONException) {
                    // A parse error leaves memberList as it was.
                    ToastUtil.showJsonErrorToast(this@GroupActivity)
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
    }
}
