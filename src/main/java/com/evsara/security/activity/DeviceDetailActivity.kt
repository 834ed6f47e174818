/*
 * Builds a remote-control screen for one device from a JSON string passed in the launching intent,
 * then keeps its read-only status fields current. initViews turns each "devicepic" entry into a
 * card: "input" items get a TextView registered in statusViews, and every other item gets a
 * Spinner or EditText per value object plus a button. Each button joins its card's control values
 * with commas and posts them through sendForOperateDevice, which shows the blocking dialog until
 * the reply arrives. A Timer started at the end of initViews calls sendForDeviceStatus every
 * second. That method fills statusViews by inspectid on the UI thread, and onDestroy cancels the
 * timer.
 */
package com.evsara.security.activity

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.SimpleAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

class DeviceDetailActivity : AutoLayoutActivity() {

    /**
     * Non-cancelable progress dialog shown for each remote-control request; every callback path of
     * sendForOperateDevice dismisses it.
     */
    private lateinit var dialog:AlertDialog
    private lateinit var myApplication: MyApplication
    /**
     * Set by sendForDeviceStatus before it sends and cleared in its callbacks. It is read on the
     * timer thread and written on OkHttp callback threads.
     */
    private var refresh = false
    /**
     * Replaced for every spinner that is built; each adapter keeps the list it was given, so this
     * field only ends up holding the last one.
     */
    private lateinit var options:ArrayList<HashMap<String,String>>
    /**
     * Maps inspectid to the status TextView of an "input" item. If two items share an id, the
     * later view replaces the earlier one, and only that later view receives updates.
     */
    private val statusViews = HashMap<String,TextView>()
    private var deviceId = ""
    /**
     * One timer for the activity's lifetime: scheduled once in initViews and cancelled in
     * onDestroy.
     */
    private val timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutID())
        ActivityManager.addActivity(this)
        myApplication = application as MyApplication
        // The !! throws if the "name" extra is missing, ending onCreate before any view is built.
        findViewById<TextView>(R.id.title_text).text = intent.getStringExtra("name")!!
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener {
            finish()
        }
        // The cast throws if the "id" extra is absent, so this screen needs both "name" and "id"
        // to start.
        deviceId = intent.getStringExtra("id") as String
        initViews()
        // The dialog is built after initViews has already started the timer; the polling path
        // never touches the dialog, so the order does not matter to it.
        dialog = AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle("遥控中...")
            .setView(ProgressBar(this))
            .create()
    }

    private fun initViews(){
        val params = AutoLinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(0,20,10,10)

        val params2 = AutoLinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // These params are shared by every EditText and remote-control button built below.
        params2.setMargins(30,15,30,15)
        params2.gravity = Gravity.CENTER

        val params3 = AutoLinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Shared by every status TextView built for "input" items.
        params3.setMargins(30,0,30,0)
        params3.gravity = Gravity.CENTER

        // A missing or malformed "values" extra, or a missing "devicepic" array, throws here, and
        // nothing in onCreate catches it.
        val values = JSONObject(intent.getStringExtra("values") as String)
        Log.e("11111111111",values.toString())
        val devicePic = values.getJSONArray("devicepic")
        for (i in 0 until devicePic.length()) {
            // Each element is reparsed from its string form, so it may be a JSON object or a
            // string holding one.
            val inspect = JSONObject(devicePic.get(i).toString())
            val inflater = LayoutInflater.from(this)
            val view:View = inflater.inflate(R.layout.item_device, null,false)
            view.findViewById<TextView>(R.id.deviceName_textView).text = inspect.optString("inspectname")
            Log.e("11111111111111",inspect.toString())
            val type = inspect.optString("io")
            Log.e("1111111111111111",inspect.toString())
            val deviceContent = view.findViewById<AutoLinearLayout>(R.id.content)
            // Only the exact value "input" gives a status field. Any other value, including a
            // missing "io" (optString returns ""), gives controls.
            when (type) {
                "input" -> {
                    val device = TextView(this)
                    device.setTextColor(Color.BLACK)
                    device.textSize = 17F
                    // The field shows the inspectid until the first successful poll replaces it
                    // with now_value.
                    device.text = inspect.optString("inspectid")
                    device.layoutParams = params3
                    statusViews[inspect.optString("inspectid")] = device
                    deviceContent.addView(device)
                }
                else -> {
                    // Items without a value array are not shown at all
                    val valueArray = inspect.optJSONArray("value") ?: continue
                    Log.e("11111111111111",valueArray.toString())
                    for (j in 0 until valueArray.length()) {
                        // Throws JSONException if an element of the value array is not an object.
                        val valueObject = valueArray.getJSONObject(j)//每个JsonObject都建立一个UI
                        val entries = java.util.ArrayList<String>()
                        // Every entry holds at least one ":" because of this format. The spinner
                        // test below depends on the order that keys() yields.
                        valueObject.keys().forEach {
                            entries.add("$it:${valueObject[it]}")
                        }
                        // Only the last character is tested. Example:
                        // {"on":"1","off":"0","type":"S"} gives entries "on:1", "off:0", "type:S",
                        // so a spinner is made. An empty object leaves entries empty, and indexing
                        // size - 1 then throws.
                        if (entries[entries.size - 1].endsWith("S")) {
                            //最后一次output为S时创建Spinner
                            //创建Spinner
                            val spinner = Spinner(this)
                            options = java.util.ArrayList<HashMap<String, String>>()
                            // The loop stops before the last entry, so the "type:S" marker never
                            // becomes an option. The example yields options on→1 and off→0.
                            for (h in 0 until (entries.size - 1)) {
                                val entry = entries[h]
                                // Keys and values are split on the first ":" only as far as
                                // parts[0] and parts[1] go; text after a second ":" is not
                                // kept.
                                val parts = entry.split(":")
                                val map = HashMap<String, String>()
                                map["value"] = parts[0]
                                map["num"] = parts[1]
                                options.add(map)
                            }
                            //创建适配器
                            val adapter = SimpleAdapter(
                                this,
                                options,
                                android.R.layout.simple_spinner_item,
                                arrayOf("value"),
                                intArrayOf(android.R.id.text1)
                            )
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                            spinner.adapter = adapter
                            // The spinner is added without layout params, unlike the EditText and
                            // button.
                            deviceContent.addView(spinner)
                        } else {
                            //末尾不为S时，创建EditText
                            val entry = entries[0].replace(",type:T", "")
                            // The hint is everything before the last ":". For example, "speed:10"
                            // gives the hint "speed", and the value after it is dropped.
                            val hint = entry.substring(
                                0,
                                entry.lastIndexOf(":")
                            )
                            val edt = EditText(this)
                            edt.textSize = 16F
                            edt.hint = hint
                            edt.setSingleLine(true)
                            @Suppress("DEPRECATION")
                            edt.background = resources.getDrawable(R.drawable.bg_corner_no_color)
                            edt.layoutParams = params2
                            deviceContent.addView(edt)
                        }
                    }
                    // Added after all of the item's controls, so it is the card's last child. The
                    // click handler skips it while collecting values.
                    val button = Button(this)
                    @Suppress("DEPRECATION")
                    button.background = resources.getDrawable(R.drawable.btn_bg)
                    button.textSize = 14F
                    button.setTextColor(resources.getColor(R.color.white))
                    button.text = "遥控"
                    button.layoutParams = params2
                    button.setOnClickListener {
                        // Values are collected in child order: the first control is written bare,
                        // and each later one is prefixed with ",". Example: spinner on "off" (num
                        // 0), then an EditText with "25", gives "0,25".
                        val valueStr = StringBuffer()
                        var index = 1
                        // Children that are neither EditText nor Spinner add nothing to the
                        // string.
                        for (child in (0 until deviceContent.childCount).map { deviceContent.getChildAt(it) }) {
                            if (child is Button) continue
                            if (child is EditText) {
                                if (index == 0) {
                                    valueStr.append(",").append(child.text)
                                } else {
                                    valueStr.append(child.text.toString())
                                    index = 0
                                }
                            } else if (child is Spinner) {
                                if (index == 0) {
                                    valueStr.append(",").append((child.selectedItem as Map<*, *>)["num"])
                                } else {
                                    valueStr.append((child.selectedItem as Map<*, *>)["num"])
                                    index = 0
                                }
                            }
                        }
                        // inspect is captured per item, so each button sends its own inspectid.
                        sendForOperateDevice(inspect.optString("inspectid")
                            , deviceId
                            , valueStr.toString()
                            , intent.getStringExtra("deviceType") as String
                        )
                    }
                    deviceContent.addView(button)
                }
            }
            findViewById<AutoLinearLayout>(R.id.layout).addView(view)
        }
        // Fires immediately and then every 1000 ms on the Timer's own background thread. The UI is
        // touched only through runOnUiThread in the callbacks.
        timer.schedule(object :TimerTask() {
            override fun run() {
                sendForDeviceStatus()
            }
        },0,1000)
    }

    private fun sendForDeviceStatus() {
        // Guards against overlapping polls, since the timer fires every second whatever the state
        // of the last request. The flag is cleared when the request ends, so a failed poll is
        // tried again on the next tick; only after a null devices_dcstatus it stays set, and every
        // later tick returns here without sending.
        if (refresh) return
        refresh = true
        // A new client is built for each poll and each command.
        val client = OkHttpClient()
        val requestBody:RequestBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("deviceid", deviceId)
            .build()
        val request = Request.Builder().post(requestBody)
            .url(Global.WEBSITE + "appapi/get_dcstatus_value").build()
        client.newCall(request).enqueue(object :Callback {
            override fun onFailure(call: Call, e: IOException) {
                refresh = false
            }

            override fun onResponse(call: Call, response: Response) {
                val resultStr = response.body!!.string()
                try {
                    val devicesDetails = JSONObject(resultStr)
                    ActivityManager.checkIsLogin(this@DeviceDetailActivity,devicesDetails)
                    // Only status 1 updates the fields. Any other status shows a failure toast but
                    // still clears the flag.
                    if (devicesDetails.optInt("status") == 1) {
                        val statusArray = devicesDetails.optJSONArray("devices_dcstatus")
                        if (statusArray == null) {
                            //状态变为空时，不想再请求数据
                            return
                        }
                        for (i in 0 until statusArray.length()) {
                            // A missing now_value makes optString return "", so the matching field
                            // is blanked. Ids with no status view are ignored through the
                            // null-safe call.
                            val json = JSONObject(statusArray[i].toString())
                            // One UI post per status entry. Each lambda captures its own json,
                            // because json is a fresh val on every iteration.
                            runOnUiThread {
                                val textView = statusViews[json.optString("inspectid")]
                                textView?.text = json.optString("now_value")
                            }
                        }
                    } else runOnUiThread {
                        Toast.makeText(applicationContext, "获取失败！", Toast.LENGTH_SHORT).show()
                    }
                    // Cleared as soon as the updates are posted, without waiting for them to run
                    // on the UI thread.
                    refresh = false
                } catch (e: JSONException) {
                    refresh = false
                }
            }
        })
    }

    private fun sendForOperateDevice(inspectId:String, deviceId:String,
                                     operateArr:String, deviceType:String) {
        // Called from a click listener, so the dialog is shown on the UI thread before the request
        // is queued.
        dialog.show()
        val client = OkHttpClient()
        val requestBody = FormBody.Builder()
            .add("inspectid",inspectId.toInt().toString())//发送数字
            .add("deviceid",deviceId)
            .add("operate_arr",operateArr)
            .add("device_type",deviceType)
            .build()
        val request = Request.Builder().post(requestBody)
            .url(Global.DOMAIN + "/operate/index.php").build()
        client.newCall(request).enqueue(object :Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this@DeviceDetailActivity,"访问出错！",Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val result = response.body!!.string()
                Log.e("1111111111111111111",result)
                try {
                    val json = JSONObject(result)
                    ActivityManager.checkIsLogin(this@DeviceDetailActivity,json)
                    // The server's "msg" is shown whatever the reply's status, and the dialog is
                    // dismissed along with it.
                    runOnUiThread {
                        Toast.makeText(this@DeviceDetailActivity
                            ,json.optString("msg"), Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                    }
                } catch (e: JSONException) {
                    // An unparsable reply shows a generic error and still dismisses the dialog.
                    runOnUiThread {
                        Toast.makeText(this@DeviceDetailActivity,"系统出错",Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                    }
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops future ticks only; a poll already in flight can still finish and post its updates.
        timer.cancel()
        ActivityManager.removeActivity(this)
    }

    private fun getLayoutID() = R.layout.activity_device_detail
}
