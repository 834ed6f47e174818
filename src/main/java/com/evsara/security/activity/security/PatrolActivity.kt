/*
 * Runs a patrol task on a Baidu map. It draws the checkpoints carried in the intent's MessageBean,
 * then tracks the device about once a second. When the device comes within 20 metres of an
 * unsigned point, it vibrates and shows the sign-in button. Pressing the button posts the current
 * fix to the server. When the server returns status 1, that point's marker changes icon and the
 * point counts as signed. The location listener and the click handler share the fix, the nearby
 * index and the vibrate flag, so the listener must store a fix before a sign-in can send one.
 */
package com.evsara.security.activity.security

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.map.OverlayOptions
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.utils.DistanceUtil
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.bean.MessageBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.JudgeNetAndGPS
import com.evsara.security.utils.TipHelper
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class PatrolActivity : AutoLayoutActivity(), View.OnClickListener {
    private var mClient: LocationClient? = null
    private val myLocationListener = MyLocationListener()
    /**
     * options and check are parallel lists: index i in both refers to the same checkpoint, and
     * every entry of options is a MarkerOptions.
     */
    private val options = ArrayList<OverlayOptions>()
    private val check = ArrayList<Boolean>()
    /**
     * Only the location listener assigns this, from a fix it accepts. onClick sends whichever fix
     * was stored last.
     */
    private lateinit var location:BDLocation
    /**
     * Index of the unsigned point found in range. If several are within 20 m in one callback, the
     * loop leaves the highest index here.
     */
    private var position:Int = 0
    /**
     * True means the next in-range fix may start vibrating. It is cleared when vibration starts
     * and set again after a successful sign-in.
     */
    private var vibrate:Boolean = true

    override fun onClick(v: View?) {
        //巡更点签到
        val application = application as MyApplication
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val formBody = FormBody.Builder().add("uid", application.uid)
                .add("token", application.token)
                .add("role_type", application.roleType)
                .add("lon", location.longitude.toString())
                .add("lat", location.latitude.toString())
                .add("upload_date_time", format.format(Date(System.currentTimeMillis()))).build()
        // OkHttp runs these callbacks off the main thread, which is why every UI change below goes
        // through runOnUiThread.
        OkHttpClient().newCall(Request.Builder().url(Global.WEBSITE + "appapi/upload_lonlat").
                post(formBody).build()).enqueue(object : Callback {
            // A network failure changes nothing, and the sign-in button stays visible so the user
            // can press again.
            override fun onFailure(call: Call, e: IOException) {

            }
            override fun onResponse(call: Call, response: Response) {
                try {
                    val jsonBack = JSONObject(response.body!!.string())
                    ActivityManager.checkIsLogin(this@PatrolActivity, jsonBack)
                    // optInt gives 0 when "status" is missing, so a reply without it is treated as
                    // a failed sign-in.
                    if (jsonBack.optInt("status") == 1) {
                        runOnUiThread {
                            TipHelper.closeVibrate(this@PatrolActivity)
                            vibrate = true
                            findViewById<Button>(R.id.sign_in).visibility = View.GONE
                            val tempMarkerOptions = options[position] as MarkerOptions
                            // A new marker at the same position but with the point_after icon
                            // replaces the old one. Clearing the map and re-adding all of options
                            // then redraws every point with its current icon.
                            options[position] = MarkerOptions().position(tempMarkerOptions.position)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.point_after))
                            findViewById<TextureMapView>(R.id.map_view).map.clear()
                            findViewById<TextureMapView>(R.id.map_view).map.addOverlays(options)
                            check[position] = true
                            Toast.makeText(this@PatrolActivity, "签到成功", Toast.LENGTH_SHORT).show()
                            // finish stays true only when every entry of check is true, so the
                            // task-complete message appears once the last point is signed.
                            var finish = true
                            for (signed in check){
                                if (!signed){
                                    finish = false
                                }
                            }
                            if (finish){
                                Toast.makeText(this@PatrolActivity, "已完成巡更任务！", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }else{
                        runOnUiThread {
                            Toast.makeText(this@PatrolActivity, "签到失败！", Toast.LENGTH_SHORT).show()
                        }
                    }
                }catch (e: JSONException){
                    runOnUiThread {
                        Toast.makeText(this@PatrolActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutID())
        findViewById<TextView>(R.id.title_text).text = "巡更任务"
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener { finish() }
        val message = intent.getSerializableExtra("message") as MessageBean
        // Each piece is "lon,lat". For example, "116.40,39.91;116.41,39.92;" splits into two pairs
        // and an empty last piece, which the loop below skips by stopping at size - 1. LatLng
        // takes the latitude first, so lonLat[1] goes first.
        val point = message.send_lat.split(";")
        //加载地图
        initMap()
        //绘制巡更点
        for (i in 0 until point.size - 1){
            val lonLat = point[i].split(",")
            check.add(false)
            options.add(MarkerOptions().position(LatLng(lonLat[1].toDouble(), lonLat[0].toDouble()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.point_before)))
        }
        // Centres on the first point at zoom 16, so send_lat must yield at least one point or
        // options[0] fails.
        val mapStatus = MapStatus.Builder().target((options[0] as MarkerOptions).position).zoom(16f).build()
        findViewById<TextureMapView>(R.id.map_view).map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus))
        findViewById<TextureMapView>(R.id.map_view).map.addOverlays(options)
        findViewById<Button>(R.id.sign_in).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        findViewById<TextureMapView>(R.id.map_view).onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<TextureMapView>(R.id.map_view).onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any vibration still running and the location updates before the map view is
        // destroyed.
        TipHelper.closeVibrate(this)
        mClient?.stop()
        findViewById<TextureMapView>(R.id.map_view).map.isMyLocationEnabled = false
        findViewById<TextureMapView>(R.id.map_view).onDestroy()
    }

    private fun initMap(){
        findViewById<TextureMapView>(R.id.map_view).removeViewAt(1)
        findViewById<TextureMapView>(R.id.map_view).showScaleControl(false)
        findViewById<TextureMapView>(R.id.map_view).showZoomControls(false)
        findViewById<TextureMapView>(R.id.map_view).map.uiSettings.isRotateGesturesEnabled = false
        findViewById<TextureMapView>(R.id.map_view).map.isMyLocationEnabled = true
        mClient = LocationClient(this)
        val option = LocationClientOption()
        // Asks for a fix every 1000 ms in bd09ll coordinates. Markers are built from the raw
        // send_lat values with no conversion, so distances only hold if those values use the same
        // system.
        option.setScanSpan(1000)
        option.setCoorType("bd09ll")
        option.setIsNeedAddress(true)
        option.locationMode = LocationClientOption.LocationMode.Hight_Accuracy
        option.isOpenGps = true
        mClient?.setLocOption(option)
        mClient?.startIndoorMode()
        mClient?.registerLocationListener(myLocationListener)
        mClient?.start()
    }

    private fun getLayoutID():Int{
        return R.layout.activity_patrol
    }

    inner class MyLocationListener:BDAbstractLocationListener(){
        override fun onReceiveLocation(bdLocation: BDLocation?) {
            //GPS未打开时提示
            if (!JudgeNetAndGPS().isGpsEnabled(this@PatrolActivity))
                Toast.makeText(this@PatrolActivity, "GPS定位未打开！", Toast.LENGTH_SHORT).show()
            if (bdLocation == null)
                return
            // A fix whose type code is 62, 63, 67 or 162 to 167 is dropped, which leaves the last
            // accepted fix in location.
            if (62 == bdLocation.getLocType() || 63 == bdLocation.getLocType() || 67 == bdLocation.getLocType() || bdLocation.getLocType() in 162..167)
                return
            location = bdLocation
            val data = MyLocationData.Builder()
                    .accuracy(location.radius)
                    .direction(location.direction).latitude(location.latitude)
                    .longitude(location.longitude).build()
            findViewById<TextureMapView>(R.id.map_view).map.setMyLocationData(data)
            //检查附近有无未签到的点位
            for (index in check.indices){
                // DistanceUtil measures in metres. A point 15 m away that is still unsigned sets
                // position and shows the button. Moving away does not hide the button; only a
                // successful sign-in does.
                if (!check[index] && DistanceUtil.getDistance(LatLng(bdLocation.latitude, bdLocation.longitude),
                                (options[index] as MarkerOptions).position) <= 20){
                    // The vibrate flag lets this start only once until a sign-in succeeds, even
                    // though in-range fixes keep arriving every second.
                    if (vibrate){
                        vibrate = false
                        TipHelper.Vibrate(this@PatrolActivity, longArrayOf(1000, 800, 1000, 800, 1000, 800), true)
                    }
                    position = index
                    findViewById<Button>(R.id.sign_in).visibility = View.VISIBLE
                }
            }
        }
    }
}
