/*
 * Shows the current user's devices as an expandable tree of groups, rooms and devices. onCreate
 * sets the title and back button, then posts the user's uid, token and role type to the device
 * endpoint with OkHttp. The reply is parsed on OkHttp's background thread and, when status is 1,
 * handed to deal. deal rebuilds the shared nodes list and then, on the UI thread, builds the
 * TreeViewAdapter and a click listener. The listener opens a video or detail screen for device
 * rows and toggles expansion for the rest.
 */
package com.evsara.security.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.global.Global
import com.evsara.security.treeView.ChildNodeBinder
import com.evsara.security.treeView.FatherBean
import com.evsara.security.treeView.FatherNodeBinder
import com.evsara.security.treeView.TreeNode
import com.evsara.security.treeView.TreeViewAdapter
import com.evsara.security.utils.ActivityManager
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
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class MyDeviceActivity : AutoLayoutActivity() {
    private lateinit var myApplication: MyApplication
    /**
     * Assigned only inside deal's UI-thread block, so reading it before a successful reply throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: TreeViewAdapter

    /**
     * Root nodes of the tree, one per group; cleared and refilled on each deal call and passed to
     * the adapter as this same list.
     */
    private val nodes: MutableList<TreeNode<FatherBean>> = ArrayList<TreeNode<FatherBean>>()
    /**
     * Used only to timestamp the log lines for request start, successful parse and end of
     * processing.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutID())

        findViewById<TextView>(R.id.title_text).text = "我的设备"
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener(
                {
                    finish()
                })

        myApplication = application as MyApplication

        // The device list is requested once per onCreate; nothing here refreshes it later.
        sendForMyDevice()
    }

    private fun sendForMyDevice() {
        Log.e("开始请求时间------", sdf.format(Date()))
        // A fresh client is built for every request.
        val client = OkHttpClient()
        val formBody = FormBody.Builder().add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .build()
        val request = Request.Builder().post(formBody).url(Global.WEBSITE + "appapi/get_app_devices").build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Enqueue callbacks run off the main thread, so every toast here goes through
                // runOnUiThread.
                runOnUiThread(
                        {
                            showShortToast("访问出错，请检查网络！")
                        })
            }

            @Throws (IOException::class)
            override fun onResponse (call: Call, response: Response) {
                // The body can be read as a string only once; a null body ends the callback with
                // an error toast.
                val jsonStr = response.body?.string()
                if (jsonStr == null) {
                    runOnUiThread({
                        showShortToast("访问出错!")
                    })
                    return
                }
                Log.e("---MyDeviceActivity---", jsonStr)
                try {
                    val jsonObject = JSONObject(jsonStr)

                    // Runs on every reply that parses as JSON, before the status is looked at.
                    ActivityManager.checkIsLogin(this@MyDeviceActivity, jsonObject);
                    Log.e("请求成功时间------", sdf.format(Date()))
                    // optInt gives 0 when status is missing or not numeric, so such replies take
                    // the failure branch.
                    val status = jsonObject.optInt("status")
                    if (status == 1) {
                        // deal still runs on the callback thread, which is why its view work is
                        // wrapped in runOnUiThread.
                        deal(jsonObject)
                    } else {
                        runOnUiThread({ showShortToast("获取失败") })
                    }
                } catch (e: JSONException) {
                    // malformed responses are ignored
                }

            }
        })
    }

    private fun deal(jsonObject: JSONObject) {
        // optJSONArray returns null when the key is absent or not an array. Either case, or an
        // empty array, shows the no-devices toast and leaves nodes and the adapter as they were.
        val jsonArray = jsonObject.optJSONArray("all_app_devices")
        if (jsonArray == null || jsonArray.length() == 0) {
            runOnUiThread({ showShortToast("暂无设备") })
            return
        }

        // Clearing first keeps a repeated call from appending a second copy of every group.
        nodes.clear()
        var i = 0
        val length = jsonArray.length()
        while (i < length) {
            // Each element is re-parsed from its string form. An element that is not a JSON object
            // throws JSONException, which reaches the catch in onResponse, so no adapter is set.
            val group = JSONObject(jsonArray.get(i).toString())
            val id = group.optString("id")
            val tagName = group.optString("tag")
            // Group and room beans fill only the id and name positions; every other field is an
            // empty string.
            val fatherBean = FatherBean(id, "", tagName, "", "", "", "", "", "", "", "")
            val groupNode = TreeNode<FatherBean>(fatherBean)
            nodes.add( groupNode)

            val roomList = group.optJSONArray("room_list")
            if (roomList != null) {
                var k = 0
                val roomCount = roomList.length()
                while (k < roomCount) {
                    val room = JSONObject(roomList.get(k).toString())
                    val roomId = room.optString("id")
                    val roomName = room.optString("room_name")
                    val bean = FatherBean(roomId, "", roomName, "", "", "", "", "", "", "", "")
                    val roomNode = TreeNode<FatherBean>(bean)
                    groupNode.addChild(roomNode)

                    val deviceList = room.optJSONArray("device_list")
                    if (deviceList != null) {
                        var n = 0
                        val deviceCount = deviceList.length()
                        while (n < deviceCount) {
                            val device = JSONObject(deviceList.get(n).toString())
                            val deviceId = device.optString("id")
                            val device_id = device.optString("device_id")
                            val deviceName = device.optString("device_name")
                            val deviceStatus = device.optString("device_status")
                            val deviceType = device.optString("device_type")
                            val preview_rtsp_url = device.optString("preview_rtsp_url")
                            val playback_rtsp_url = device.optString("playback_rtsp_url")
                            val rtmp_url = device.optString("rtmp_url")
                            val http_vedio_url = device.optString("http_vedio_url")
                            val dc_json = device.optString("dc_json")
                            val icon = device.optString("icon")
                            // optString returns an empty string for absent keys, so a device
                            // without preview_rtsp_url or rtmp_url falls through to the next URL
                            // in the click handler.
                            val deviceBean = FatherBean(deviceId, device_id, deviceName, deviceStatus, deviceType, preview_rtsp_url, playback_rtsp_url, rtmp_url, http_vedio_url, dc_json, icon)
                            val deviceNode = TreeNode<FatherBean>(deviceBean)
                            roomNode.addChild(deviceNode)
                            n++
                        }
                    }
                    k++
                }
            }
            i++
        }
        Log.e("处理结束时间------", sdf.format(Date()))
        runOnUiThread({
            this@MyDeviceActivity.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this@MyDeviceActivity)
            // Both binders are passed; the adapter chooses which one renders each node.
            adapter = TreeViewAdapter(nodes, arrayListOf(ChildNodeBinder(), FatherNodeBinder(this@MyDeviceActivity.applicationContext)))
            adapter.setOnTreeNodeListener(object : TreeViewAdapter.OnTreeNodeListener {
                override fun onClick(node: TreeNode<*>, holder: RecyclerView.ViewHolder): Boolean {
                    // Leaf nodes open a screen if they are devices. All other nodes only change
                    // the arrow and their expansion.
                    if (node.isLeaf) {
                        // a group or room without children is a leaf too, but no device
                        if (node.level != 2) return false
                        val data = node.getContent() as FatherBean
                        // Devices whose type equals this literal open VideoViewActivity; every
                        // other device opens DeviceDetailActivity.
                        if (data.deviceType == "摄像头") {
                            val intent = Intent(this@MyDeviceActivity, VideoViewActivity::class.java)
                            // Example: preview_rtsp_url "" and rtmp_url "" with http_vedio_url set
                            // sends the http URL plus the extra http=true; a non-empty preview URL
                            // wins over both others.
                            if (data.preview_rtsp_url != "") {
                                intent.putExtra("url", data.preview_rtsp_url)
                            } else if (data.rtmp_url != ""){
                                intent.putExtra("url", data.rtmp_url)
                            } else {
                                intent.putExtra("url", data.http_vedio_url);
                                intent.putExtra("http", true);
                            }
                            intent.putExtra("title", data.name)
                            startActivity(intent)
                        } else {
                            val intent = Intent(this@MyDeviceActivity, DeviceDetailActivity::class.java)
                            intent.putExtra("id", data.id)
                            intent.putExtra("name", data.name)
                            intent.putExtra("values", data.values)
                            intent.putExtra("deviceType", data.deviceType)
                            startActivity(intent)
                        }
                    } else {
                        // Non-leaf rows rotate their arrow. collapseBrotherNode runs only when
                        // node.isExpand reads false at this point.
                        onToggle(!node.isExpand, holder)
                        if (!node.isExpand) {
                            adapter.collapseBrotherNode(node)
                        }
                    }
                    return false
                }

                override fun onToggle(isExpand: Boolean, holder: RecyclerView.ViewHolder) {
                    // Assumes the holder came from FatherNodeBinder; a holder of any other type
                    // makes this cast throw ClassCastException.
                    val ivArrow = (holder as FatherNodeBinder.ViewHolder).ivArrow
                    // Expanding turns the arrow by +90 and collapsing by -90, so an expand
                    // followed by a collapse returns it to its start angle.
                    val rotateDegree = if (isExpand) 90 else -90
                    ivArrow.animate().rotationBy(rotateDegree.toFloat()).start()
                }
            })
            // The adapter is attached only after the listener is set, so the first clicks already
            // go through it.
            this@MyDeviceActivity.findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        })

    }

    private fun showShortToast(msg: String) {
        // Uses the application context with the short duration for every message in this screen.
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
    }

    private fun getLayoutID(): Int {
        return R.layout.activity_my_device
    }
}
