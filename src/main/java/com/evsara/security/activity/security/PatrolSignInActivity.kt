/*
 * onCreate reads the point from the intent, shows its name and starts a Baidu LocationClient whose
 * listener keeps the newest usable fix in location. The sign-in button reads that field. With no
 * fix yet it only shows a toast; otherwise it posts the point, the coordinates and a timestamp to
 * appapi/upload_lonlat and closes the screen on status 1. onDestroy stops the client so no more
 * fixes arrive.
 */
package com.evsara.security.activity.security

import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.bean.PatrolPointBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.ToastUtil
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Patrol sign-in at the point scanned or picked in ScanPatrolActivity ("bean" extra): posts the
 * point and the current location as the patrol screen's sign-in does.
 */
class PatrolSignInActivity : AutoLayoutActivity() {
    private lateinit var bean: PatrolPointBean
    private lateinit var myApplication: MyApplication
    /**
     * Nullable so onDestroy can stop it and drop the reference; created in initLocation.
     */
    private var mClient: LocationClient? = null
    /**
     * Latest accepted fix, written by the location listener and read by sendForSignIn; null until
     * the first one arrives.
     */
    private var location: BDLocation? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_patrol_sign_in)
        ActivityManager.addActivity(this)
        myApplication = application as MyApplication
        // The cast throws if the bean extra is missing or of another type, so the caller must
        // supply it.
        bean = intent.getSerializableExtra("bean") as PatrolPointBean
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener { finish() }
        findViewById<TextView>(R.id.patrol_name).text = bean.patrol_point_name
        findViewById<Button>(R.id.sign_in).setOnClickListener { sendForSignIn() }
        initLocation()
    }

    private fun initLocation() {
        mClient = LocationClient(this)
        val option = LocationClientOption()
        // Asks for a fix every 1000 ms in bd09ll coordinates, with GPS on and high-accuracy mode,
        // so location keeps refreshing while the screen is open.
        option.setScanSpan(1000)
        option.setCoorType("bd09ll")
        option.setIsNeedAddress(true)
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy)
        option.setOpenGps(true)
        mClient!!.setLocOption(option)
        mClient!!.registerLocationListener(object : BDAbstractLocationListener() {
            override fun onReceiveLocation(bdLocation: BDLocation?) {
                // Fixes with these locType values are dropped without clearing location, so an
                // earlier good fix stays in use.
                if (bdLocation == null || 62 == bdLocation.locType || 63 == bdLocation.locType
                        || 67 == bdLocation.locType || bdLocation.locType in 162..167) {
                    return
                }
                location = bdLocation
            }
        })
        mClient!!.start()
    }

    private fun sendForSignIn() {
        // Copied to a local so the null check and the later reads use the same fix.
        val bdLocation = location
        if (bdLocation == null) {
            ToastUtil.showToast(this, "暂未获取到当前位置，请稍后再试！")
            return
        }
        // The timestamp uses the device's default time zone, as year-month-day hour:minute:second.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val formBody = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("patrol_point_id", bean.patrol_point_id)
                .add("patrol_point_name", bean.patrol_point_name)
                .add("lon", bdLocation.longitude.toString())
                .add("lat", bdLocation.latitude.toString())
                .add("upload_date_time", format.format(Date(System.currentTimeMillis())))
                .build()
        OkHttpUtils.use(Global.WEBSITE + "appapi/upload_lonlat", formBody, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // On network failure the screen stays open so the user can tap sign in again.
                runOnUiThread { ToastUtil.showNetErrorToast(this@PatrolSignInActivity) }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val json = JSONObject(response.body!!.string())
                    ActivityManager.checkIsLogin(this@PatrolSignInActivity, json)
                    runOnUiThread {
                        // Only status 1 closes the screen; any other reply keeps it open with a
                        // failure toast.
                        if (json.optInt("status") == 1) {
                            ToastUtil.showToast(this@PatrolSignInActivity, "签到成功")
                            finish()
                        } else {
                            ToastUtil.showToast(this@PatrolSignInActivity, "签到失败！")
                        }
                    }
                } catch (e: JSONException) {
                    runOnUiThread { ToastUtil.showJsonErrorToast(this@PatrolSignInActivity) }
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        mClient?.stop()
        mClient = null
        ActivityManager.removeActivity(this)
    }
}
