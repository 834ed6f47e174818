/*
 * Shows one order, passed in as a serialized OrderBean, and moves it through the accept and handle
 * steps. onCreate reads the bean and wires the buttons, and onResume fills the views from the
 * bean's status and attachments. Every action button first fetches the current user's name and
 * telephone from get_security_info. Orders whose status sorts at or below "0" are then posted to
 * order_handle as accepted before MissionDealActivity opens with request code 666; other orders
 * open it directly. The result either ends this screen or updates the local status and which
 * button shows.
 */
package com.evsara.security.activity.security

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.LayoutRes

import com.bumptech.glide.Glide
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.activity.ShowPICActivity
import com.evsara.security.activity.VideoViewActivity
import com.evsara.security.bean.OrderBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.voice.VoiceButton
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class MissionDetailActivity : AutoLayoutActivity() {

    private val logTag = "MissionDetailActivity"

    private lateinit var orderBean: OrderBean
    /**
     * Image URLs in the order initPic added them; showBigImage reads an entry by its position.
     */
    private var list = ArrayList<String>()

    /**
     * Set only by sendForUserInfo's response, so sendForAcceptMission and the MissionDealActivity
     * extras depend on that request having run first; reading them earlier throws.
     */
    private lateinit var tel: String
    private lateinit var name: String

    private lateinit var myApplication: MyApplication

    /**
     * The hardware back key hands the order status back to the caller under "value", with "0"
     * reported as "-1". For example, status "2" returns "2" and status "0" returns "-1".
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val intent = Intent()
            if (orderBean.status != "0") {
                intent.putExtra("value",orderBean.status)
            }else{
                intent.putExtra("value","-1")
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun initListener() {
        // This back control finishes without calling setResult, unlike the hardware back key in
        // onKeyDown.
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.extra_video1).setOnClickListener {
            val urlIntent = Intent(this, VideoViewActivity::class.java)
            urlIntent.putExtra("url", orderBean.event_video)
            startActivity(urlIntent)
        }
        // All four action buttons run the same flow; sendForUserInfo chooses the next step from
        // orderBean.status.
        findViewById<Button>(R.id.accept_mission).setOnClickListener{
            sendForUserInfo()
        }

        findViewById<Button>(R.id.already_accept_mission).setOnClickListener {
            sendForUserInfo()
        }

        findViewById<Button>(R.id.arrive_mission).setOnClickListener {
            sendForUserInfo()
        }

        findViewById<Button>(R.id.already_delay).setOnClickListener {
            sendForUserInfo()
        }
    }

    /**
     * Looks up the logged-in user's name and telephone, then either accepts the order or goes
     * straight to handling it.
     */
    private fun sendForUserInfo() {
        val okHttpClient = OkHttpClient()
        val requestBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .build()
        val request = Request.Builder()
            .post(requestBody)
            .url(Global.WEBSITE + "appapi/get_security_info")
            .build()
        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

            }

            override fun onResponse(call: Call, response: Response) {
                // onResponse runs on an OkHttp background thread, so any UI work below goes
                // through runOnUiThread.
                val body = response.body!!.string()
                try {
                    val info = JSONObject(body)
                    // The parsed response goes to checkIsLogin before its status field is checked.
                    ActivityManager.checkIsLogin(this@MissionDetailActivity, info)
                    if (info.optInt("status") == 1) {
                        val userInfo = JSONObject(info.optString("user_detail"))
                        name = userInfo.optString("name")
                        tel = userInfo.optString("telephone")
                        // Orders not yet accepted are accepted first; others go straight to handling
                        if (orderBean.status.compareTo("0") <= 0) {
                            // This is a string comparison. "-1" is below "0" because '-' sorts
                            // before '0', so "-1" and "0" land here, while "1" to "5" open
                            // MissionDealActivity directly.
                            sendForAcceptMission()
                        } else {
                            val intent = Intent(this@MissionDetailActivity, MissionDealActivity::class.java)
                            val bundle = Bundle()
                            bundle.putSerializable("data", orderBean)
                            intent.putExtra("name",name)
                            intent.putExtra("tel",tel)
                            intent.putExtra("data", bundle)
                            // Request code 666 is the one onActivityResult checks for.
                            runOnUiThread { startActivityForResult(intent, 666) }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    runOnUiThread { Toast.makeText(this@MissionDetailActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show() }
                }

            }
        })
    }

    /**
     * Posts the acceptance with status "1", the local time in yyyy-MM-dd HH:mm:ss form, and the
     * name and telephone fetched just before.
     */
    private fun sendForAcceptMission() {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val okHttpClient = OkHttpClient()
        val requestBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("order_id", orderBean.order_id)
            .add("handle_time", simpleDateFormat.format(Date(System.currentTimeMillis())))
            .add("handle_username", name)
            .add("handle_telephone", tel)
            .add("status", "1")
            .build()
        val request = Request.Builder()
            .post(requestBody)
            .url(Global.WEBSITE + "appapi/order_handle")
            .build()
        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val body = response.body!!.string()
                    val jsonObject = JSONObject(body)
                    ActivityManager.checkIsLogin(this@MissionDetailActivity, jsonObject)
                    // A server status of 0 means the acceptance failed: the server's msg is shown
                    // and orderBean stays unchanged.
                    if (jsonObject.optInt("status") == 0) {
                        runOnUiThread {
                            Toast.makeText(this@MissionDetailActivity, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show()
                        }
                        return
                    } else {
                        runOnUiThread {
                            // The local status becomes "1" before the bean is serialized, so
                            // MissionDealActivity receives the order as accepted.
                            orderBean.status = "1"

                            val intent = Intent(this@MissionDetailActivity, MissionDealActivity::class.java)
                            val bundle = Bundle()
                            bundle.putSerializable("data", orderBean)
                            intent.putExtra("name",name)
                            intent.putExtra("tel",tel)
                            intent.putExtra("data", bundle)

                            startActivityForResult(intent, 666)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(logTag, e.toString())
                    runOnUiThread {
                        Toast.makeText(this@MissionDetailActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show()
                    }
                }

            }
        })
    }

    /**
     * An OK result from MissionDealActivity is passed straight back to this screen's caller, which
     * then finishes. Any other result keeps this screen open and refreshes its buttons from the
     * returned status.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 666) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK,data)
                finish()
            } else {
                // The three progress buttons are hidden first so that only the one matching the
                // returned value reappears. For example, "2" shows arrive_mission, while a value
                // other than "1" or "2" leaves all three hidden.
                findViewById<Button>(R.id.accept_mission).setVisibility(View.GONE)
                findViewById<Button>(R.id.already_accept_mission).setVisibility(View.GONE)
                findViewById<Button>(R.id.arrive_mission).setVisibility(View.GONE)

                // This expects MissionDealActivity to return a "value" extra even on a non-OK
                // result; without it the !! throws.
                orderBean.status = data!!.getStringExtra("value")!!

                when (data.getStringExtra("value")) {
                    "1" -> findViewById<Button>(R.id.already_accept_mission).setVisibility(View.VISIBLE)
                    "2" -> findViewById<Button>(R.id.arrive_mission).setVisibility(View.VISIBLE)
                }
            }
        }
    }

    /**
     * Opens the full-size viewer for the URL at this index of list.
     */
    private fun showBigImage(position: Int) {
        val intent = Intent(this, ShowPICActivity::class.java)
        intent.putExtra("image", list[position])
        startActivity(intent)
    }

    /**
     * Runs on every resume. Each known status from "-1" to "5" reveals exactly one button or
     * label, and any other status reveals none. Attachment fields longer than three characters
     * count as present.
     */
    private fun initView() {
        when (orderBean.status) {
            "-1" -> findViewById<Button>(R.id.accept_mission).setVisibility(View.VISIBLE)
            "0" -> findViewById<Button>(R.id.accept_mission).setVisibility(View.VISIBLE)
            "1" -> findViewById<Button>(R.id.already_accept_mission).setVisibility(View.VISIBLE)
            "2" -> findViewById<Button>(R.id.arrive_mission).setVisibility(View.VISIBLE)
            "3" -> (findViewById<TextView>(R.id.already_del)).setVisibility(View.VISIBLE)
            "4" -> findViewById<Button>(R.id.already_delay).setVisibility(View.VISIBLE)
            "5" -> (findViewById<TextView>(R.id.already_done)).setVisibility(View.VISIBLE)
        }
        findViewById<TextView>(R.id.mission_type).text = orderBean.event_type
        findViewById<TextView>(R.id.mission_name).text = orderBean.security_name
        findViewById<TextView>(R.id.mission_time).text = orderBean.create_time
        findViewById<TextView>(R.id.mission_content).text = orderBean.event_content
        findViewById<TextView>(R.id.mission_position).text = orderBean.event_address
        // A value of three characters or fewer, an empty string included, counts as no image.
        if (orderBean.event_img.length > 3){
            findViewById<AutoLinearLayout>(R.id.extra_image).setVisibility(View.VISIBLE)
            initPic()
        }
        if (orderBean.event_video.length > 3) {
            findViewById<AutoLinearLayout>(R.id.extra_video).setVisibility(View.VISIBLE)
            // The thumbnail loads from event_vedio_img, while the click listener plays
            // event_video.
            Glide.with(applicationContext).load(orderBean.event_vedio_img).into(findViewById<ImageView>(R.id.extra_video1))
        }
        if (orderBean.event_voice.length > 3) {
            findViewById<AutoLinearLayout>(R.id.extra_voice).setVisibility(View.VISIBLE)
            val mission_voice = findViewById<VoiceButton>(R.id.mission_voice)
            // The voice button is given the path to play; onPause stops its timer.
            mission_voice.playPath = orderBean.event_voice
        }
    }

    /**
     * Splits event_img on commas, but only the first three entries get an ImageView. For example,
     * "a,b,c,d" adds four URLs to list and shows a, b and c.
     */
    private fun initPic() {
        if (orderBean.event_img.contains(",")) {
            val split = orderBean.event_img.split(",")
            for (i in split.indices) {
                list.add(split[i])
                when (i) {
                    0 -> {
                        // Each view is bound to the index of its own entry, so a tap opens the
                        // matching URL from list.
                        findViewById<ImageView>(R.id.extra_image1).setOnClickListener{showBigImage(0)}
                        Glide.with(applicationContext).load(split[0]).into(findViewById<ImageView>(R.id.extra_image1))
                    }
                    1 -> {
                        findViewById<ImageView>(R.id.extra_image2).setOnClickListener{showBigImage(1)}
                        Glide.with(applicationContext).load(split[1]).into(findViewById<ImageView>(R.id.extra_image2))
                    }
                    2 -> {
                        findViewById<ImageView>(R.id.extra_image3).setOnClickListener{showBigImage(2)}
                        Glide.with(applicationContext).load(split[2]).into(findViewById<ImageView>(R.id.extra_image3))
                    }
                }
            }
        } else {
            // With no comma, the whole string is treated as one image URL.
            list.add(orderBean.event_img)
            findViewById<ImageView>(R.id.extra_image1).setOnClickListener{showBigImage(0)}
            Glide.with(this).load(orderBean.event_img).into(findViewById<ImageView>(R.id.extra_image1))
        }
    }

    override fun onResume() {
        super.onResume()
        initView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(getLayoutID())

        // The launching intent must carry a bundle under "data" that holds an OrderBean under
        // "data"; otherwise this line throws.
        orderBean = intent.getBundleExtra("data")!!.getSerializable("data") as OrderBean
        myApplication = application as MyApplication

        // Registers with ActivityManager for as long as the screen lives; onDestroy removes it.
        ActivityManager.addActivity(this)

        initListener()
    }

    /**
     * The voice timer is cancelled only when initView made the voice section visible, that is,
     * when the order has a voice attachment.
     */
    override fun onPause() {
        super.onPause()
        val extraVoice = findViewById<AutoLinearLayout>(R.id.extra_voice)
        if (extraVoice.getVisibility() == View.VISIBLE) {
            findViewById<VoiceButton>(R.id.mission_voice).timerCancel()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
    }

    @LayoutRes
    private fun getLayoutID(): Int {
        return R.layout.activity_mission_detail
    }
}
