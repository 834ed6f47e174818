/*
 * Shows a Baidu map centred on the device's position, with markers for nearby security staff and,
 * for role type "1", companies. It also lets the user search staff or companies and send a
 * company's position to an external navigation app. A LocationClient delivers fixes about every
 * second, and the position flag lets one fix through to sendForMapInfo. That method posts the
 * coordinates to app_map_info and rebuilds the marker overlays from the reply. sendForSearchMap
 * posts a keyword to search_map_info and fills securityList or companyList, as isSecurity selects,
 * for the list view; tapping a row sends that row's coordinates to sendForMapInfo with isSearch
 * set. HTTP callbacks run on OkHttp threads and reach the UI through runOnUiThread.
 */
package com.evsara.security.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.OverlayOptions
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLng
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.adapter.SearchCompanyAdapter
import com.evsara.security.adapter.SearchSecurityAdapter
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.JudgeNetAndGPS
import com.evsara.security.utils.ToastUtil
import com.zhy.autolayout.AutoLayoutActivity

import java.io.IOException

import kotlinx.android.synthetic.main.activity_map.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Listens for the buttons here and for row taps on list_view, dispatching both through the
 * overrides below.
 */
class MapActivity : AutoLayoutActivity(), OnClickListener,
    OnItemClickListener {

    /**
     * Marker options for one app_map_info reply; cleared and refilled on each successful reply,
     * then added to the map in one addOverlays call.
     */
    private val options = ArrayList<OverlayOptions>()
    private lateinit var myApplication: MyApplication
    /**
     * True while the map request comes from a tapped search row, which suppresses the own-position
     * marker; a location fix or the position button sets it back to false.
     */
    private var isSearch = false
    /**
     * Gates location fixes. The listener fires about every 1000 ms, but only a fix that arrives
     * while this is true sends app_map_info. It is set true by the position button and by a
     * non-success reply or a failed request, so the next fix retries.
     */
    private var position = true
    /**
     * Chooses which list, adapter, search_type and JSON array a search uses; switched by the two
     * radio buttons and read both when a search reply arrives and when a row is tapped.
     */
    private var isSecurity = true
    /**
     * Nulled in onDestroy after stop, so a second teardown skips the stop call.
     */
    private var mClient: LocationClient? = null
    private val myLocationListener = MyLocationListener()
    private lateinit var securityAdapter: SearchSecurityAdapter
    private lateinit var companyAdapter: SearchCompanyAdapter
    /**
     * Each row is a map with keys name, tel, lon and lat; onCallClick and onItemClick read them by
     * row index.
     */
    private val securityList = ArrayList<HashMap<String, String>>()
    /**
     * Company rows hold name, lon and lat but no tel.
     */
    private val companyList = ArrayList<HashMap<String, String>>()
    private fun getLayoutID(): Int {
        return R.layout.activity_map
    }

    /**
     * initMap runs after initView and before initListener, so the location client is already
     * running when the listeners are attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutID())
        ActivityManager.addActivity(this)
        myApplication = application as MyApplication
        // Only role type "1" gets the radio group; other roles keep isSecurity at true and can
        // search staff only.
        if (myApplication.roleType == "1") {
            radio_group.visibility = View.VISIBLE
        }
        initView()
        initMap()
        initListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
        // 退出时销毁定位
        if (null != mClient) {
            mClient?.stop()
            mClient = null
        }
        // The map view is destroyed after the location client stops, so no further fix reaches
        // sendForMapInfo, which draws on this view.
        map_view.onDestroy()
    }

    /**
     * Both adapters wrap the same list objects that the search callback later clears and refills,
     * so notifyDataSetChanged is enough to refresh them.
     */
    private fun initView() {
        securityAdapter = SearchSecurityAdapter(this, securityList)
        securityAdapter.setOnCallClickListener(object :
            SearchSecurityAdapter.OnCallClickListener {
            override fun onCallClick(position: Int) {
                val intent = Intent(Intent.ACTION_DIAL)
                // Dials rather than calls, so the number is only prefilled in the dialer; a row
                // with no "tel" entry yields the text "tel:null".
                intent.data = Uri.parse("tel:" + securityList[position]["tel"])
                startActivity(intent)
            }
        })
        companyAdapter = SearchCompanyAdapter(this, companyList)
        companyAdapter.setOnNavigationClickListener(object :
            SearchCompanyAdapter.OnNavigationClickListener {
            override fun onNavigationClick(position: Int) {
                startNav(position)
            }
        })
        // The staff adapter is shown first, matching the initial isSecurity = true.
        list_view.adapter = securityAdapter
    }

    /**
     * Opens a chooser dialog for the company at this row; each option checks that its app is
     * installed and otherwise shows a toast asking the user to install it.
     */
    private fun startNav(position: Int) {
        val map = companyList[position]
        val dialog = AlertDialog.Builder(this@MapActivity).create()
        val contentView = View.inflate(this@MapActivity, R.layout.navi_alert_dialog, null)
        dialog.setView(contentView)
        // show() comes before the dialog.findViewById call, since an AlertDialog builds its view
        // hierarchy when it is first shown; the later buttons are looked up on contentView
        // directly.
        dialog.show()
        dialog.findViewById<TextView>(R.id.baidu_map)!!.setOnClickListener {
            if (isInstalled("com.baidu.BaiduMap")) {
                val intent = Intent()
                // This branch passes the stored lat and lon unconverted and labels them bd09ll,
                // while the other two branches convert through bdToGaoDe first.
                intent.data =
                    Uri.parse("baidumap://map/navi?coord_type=bd09ll&src=$packageName&location=" + map["lat"] + "," + map["lon"])
                startActivity(intent)
            } else {
                Toast.makeText(
                    this@MapActivity,
                    "请先安装百度地图客户端",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        contentView.findViewById<TextView>(R.id.gaode_map).setOnClickListener {
            if (isInstalled("com.autonavi.minimap")) {
                val lat = map["lat"]?.toDoubleOrNull()
                val lon = map["lon"]?.toDoubleOrNull()
                // A missing or empty lat or lon leaves nothing to navigate to.
                if (lat == null || lon == null) return@setOnClickListener
                val gaoDeData = bdToGaoDe(lat, lon)
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("amapuri://route/plan?sourceApplication=maxuslife&dlat=" + gaoDeData.latitude + "&dlon=" + gaoDeData.longitude + "&dev=0&t=0")
                )
                // setPackage pins the intent to com.autonavi.minimap, so no other app that handles
                // the amapuri scheme can receive it.
                intent.setPackage("com.autonavi.minimap")
                startActivity(intent)
            } else {
                Toast.makeText(
                    this@MapActivity,
                    "请先安装高德地图客户端",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        contentView.findViewById<TextView>(R.id.tencent_map).setOnClickListener {
            if (isInstalled("com.tencent.map")) {
                val lat = map["lat"]?.toDoubleOrNull()
                val lon = map["lon"]?.toDoubleOrNull()
                if (lat == null || lon == null) return@setOnClickListener
                // The Tencent branch uses the same bdToGaoDe result as the branch above.
                val gaoDeData = bdToGaoDe(lat, lon)
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("qqmap://map/routeplan?type=drive&tocoord=" + gaoDeData.latitude + "," + gaoDeData.longitude)
                )
                startActivity(intent)
            } else {
                Toast.makeText(
                    this@MapActivity,
                    "请先安装腾讯地图客户端",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // Only the cancel button dismisses the dialog; choosing an app leaves it open behind the
        // launched app.
        contentView.findViewById<TextView>(R.id.nav_cancel).setOnClickListener { dialog.dismiss() }

    }

    /**
     * Subtracts 0.0065 from the longitude and 0.006 from the latitude, then turns the offset point
     * into polar form. It adds small sine and cosine corrections to the radius and the angle and
     * converts back, returning latitude first as LatLng expects. For example, bd_lat 31.0 and
     * bd_lon 121.0 give x = 120.9935 and y = 30.994 before the corrections.
     */
    fun bdToGaoDe(bd_lat: Double, bd_lon: Double): LatLng {
        // x_pi is pi scaled by 3000/180; it only sets the frequency of the two correction terms.
        val x_pi = Math.PI * 3000.0 / 180.0
        val x = bd_lon - 0.0065
        val y = bd_lat - 0.006
        // z is the distance from the origin, reduced by a term that follows sin(y * x_pi) and is
        // at most 0.00002.
        val z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi)
        // theta is the angle of the point, shifted by at most 0.000003 following cos(x * x_pi).
        val theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi)
        val gg_lng = z * Math.cos(theta)
        val gg_lat = z * Math.sin(theta)
        return LatLng(gg_lat, gg_lng)
    }

    //判断appName包名的应用是否安装
    private fun isInstalled(packageName: String): Boolean {
        // The packageName parameter shadows the activity's own packageName property here. Every
        // installed package is copied into a list and searched linearly, so a null or empty
        // package list returns false.
        val pManager = this.packageManager
        //获取所有已安装程序的包
        val packageInfoList = pManager.getInstalledPackages(0)
        //用于存储所有已安装程序的包名
        val packageNames: MutableList<String> = ArrayList()
        //从pinfo中将包名字逐一取出，压入pName list中
        if (packageInfoList != null) {
            for (i in packageInfoList.indices) {
                val packName = packageInfoList[i].packageName
                packageNames.add(packName);
            }
        }
        //判断packageNames中是否有目标程序的包名，有TRUE，没有FALSE
        return packageNames.contains(packageName)
    }


    /**
     * The row index is used against securityList or companyList as isSecurity selects. This
     * matches the visible adapter because switching the radio hides the list, and a search reply
     * sets the adapter from the same flag.
     */
    override fun onItemClick(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        list_view.visibility = View.GONE
        // Set before the request, so the reply draws only the surrounding markers around the row's
        // position and no own-position marker.
        isSearch = true
        if (isSecurity) {
            // A row whose lon or lat is empty makes sendForMapInfo show its toast and send
            // nothing.
            val lon = securityList[position]["lon"]!!
            val lat = securityList[position]["lat"]!!
            sendForMapInfo(lon, lat)
        } else {
            val lon = companyList[position]["lon"]!!
            val lat = companyList[position]["lat"]!!
            sendForMapInfo(lon, lat)
        }
    }

    private fun initListener() {
        back_imageView.setOnClickListener(this)
        search_image.setOnClickListener(this)
        map_large.setOnClickListener(this)
        map_small.setOnClickListener(this)
        map_position.setOnClickListener(this)
        // Row taps go to onItemClick; the other clicks go to onClick.
        list_view.onItemClickListener = this
        // Tapping bare map hides the result list; taps on map POIs do nothing.
        map_view.map.setOnMapClickListener(object : BaiduMap.OnMapClickListener {
            override fun onMapClick(latLng: LatLng?) {
                list_view.visibility = View.GONE
            }

            override fun onMapPoiClick(mapPoi: MapPoi?) {
            }
        })
        search_text.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(
                v: View?,
                keyCode: Int,
                event: KeyEvent
            ): Boolean {
                // Only the key-down half of Enter starts a search, so one press sends one request.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                    sendForSearchMap()
                }
                // Returning false leaves the key to the text field's own handling as well.
                return false
            }
        })
        // Only the newly checked button acts, so the unchecked event from the other button changes
        // nothing; hiding the list stops stale rows of the other kind from being tapped.
        company.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                isSecurity = false
                search_text.hint = "输入企业名称模糊查询"
                list_view.visibility = View.GONE

            }
        }
        security.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                isSecurity = true
                search_text.hint = "输入保安姓名或手机号模糊查询"
                list_view.visibility = View.GONE

            }
        }


    }

    /**
     * Configures the map view and starts periodic location updates that feed MyLocationListener.
     */
    private fun initMap() {
        //移除地图自带的子视图
        map_view.removeViewAt(1)
        //百度地图比例尺
        map_view.showScaleControl(false)
        //百度地图缩放按钮
        map_view.showZoomControls(false)
        // Rotation is disabled, so zoom and target are the only map state the buttons and replies
        // change.
        map_view.map.uiSettings.isRotateGesturesEnabled = false
        mClient = LocationClient(this)
        val option = LocationClientOption()
        // A scan span of 1000 ms gives repeated fixes; the position flag decides which of them
        // send a request.
        option.setScanSpan(1000)
        // Fixes come as bd09ll, the system the map overlays are drawn in and the one the
        // navigation dialog labels its coordinates with.
        option.setCoorType("bd09ll")
        option.setIsNeedAddress(true)
        option.locationMode = LocationClientOption.LocationMode.Hight_Accuracy //设置定位模式为高精度
        option.isOpenGps = true //使用gps
        // The options are applied before start, so the first fix already uses them.
        mClient!!.locOption = option
        mClient!!.startIndoorMode()
        //注册监听函数
        mClient!!.registerLocationListener(myLocationListener)
        mClient!!.start()
    }

    /**
     * Builds the search form from the current text and role, posts it asynchronously and shows the
     * matching result list.
     */
    private fun sendForSearchMap() {
        Log.e("sendForSearchMap","sendForSearchMap")
        // Only an exactly empty text is rejected; a keyword of spaces is sent.
        if (search_text.text.toString() == "") {
            Toast.makeText(this, "请先输入查询内容！", Toast.LENGTH_SHORT).show()
            return
        }
        val okHttpClient = OkHttpClient()
        var formBody: FormBody? = null
        // Role type "1" sends search_type "2" for staff and "1" for companies. Every other role
        // always sends "2" and adds its company_id.
        if (myApplication.roleType == "1") {
            formBody = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("search_type", if (isSecurity) "2" else "1")
                .add("keyword", search_text.text.toString())
                .build()
        } else {
            formBody = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("search_type", "2")
                .add("keyword", search_text.text.toString())
                .add("company_id", myApplication.companyId)
                .build()
        }
        val request = Request.Builder()
            .url(Global.WEBSITE + "appapi/search_map_info")
            .post(formBody)
            .build()
        // enqueue returns at once; the callbacks below run later on an OkHttp thread.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                ToastUtil.showNetErrorToast(applicationContext)
            }
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // Runs on an OkHttp worker thread; the body can be read only once. The lists that
                // the adapters show are filled on the UI thread.
                val content = response.body!!.string()
                Log.e("11111111111111", content)
                // Parsing and list mutation happen inside this UI-thread block, so the adapters
                // never see a list change off the main thread.
                runOnUiThread { try {
                    val resultJson = JSONObject(content)
                    val status = resultJson.optInt("status")
                    // Any status other than 1, including a missing one read as 0, ends in the
                    // "搜索失败" toast.
                    if (status == 1) {
                        if (isSecurity) {
                            // The list is cleared before the emptiness check, so an empty or
                            // missing array leaves it empty and only the "未搜索到该保安！" toast appears.
                            securityList.clear()
                            val securityArray =
                                resultJson.optJSONArray("all_security_list")
                            if (securityArray == null || securityArray.length() == 0) {
                                //为空
                                runOnUiThread {
                                    Toast.makeText(
                                        this@MapActivity,
                                        "未搜索到该保安！",
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()
                                }
                                // This label returns from the outer runOnUiThread block, skipping
                                // the adapter update.
                                return@runOnUiThread
                            }
                            val length = securityArray.length()
                            for (i in 0 until length) {
                                // Each element is turned back into a string and re-parsed, so a
                                // non-object element throws JSONException and ends in the error
                                // toast.
                                val jsonObject = JSONObject(securityArray.get(i).toString())
                                val map = HashMap<String, String>()
                                map["name"] = jsonObject.optString("name")
                                // The phone number is stored under "tel", the key onCallClick
                                // reads.
                                map["tel"] = jsonObject.optString("telephone")
                                map["lon"] = jsonObject.optString("lon")
                                map["lat"] = jsonObject.optString("lat")
                                securityList.add(map)
                            }
                            runOnUiThread {
                                securityAdapter.notifyDataSetChanged()
                                // The adapter is set again because the list may have been showing
                                // the company adapter.
                                list_view.adapter = securityAdapter
                                list_view.visibility = View.VISIBLE
                            }
                        } else {
                            companyList.clear()
                            val companyArray =
                                resultJson.optJSONArray("all_company_list")
                            if (companyArray == null || companyArray.length() == 0) {
                                //为空
                                runOnUiThread {
                                    Toast.makeText(
                                        this@MapActivity,
                                        "未搜索到该企业！",
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()
                                }
                                return@runOnUiThread
                            }
                            val length = companyArray.length()
                            for (i in 0 until length) {
                                val jsonObject =
                                    JSONObject(companyArray.get(i).toString())
                                val map = HashMap<String, String>()
                                // The company name comes from company_name but is stored under
                                // "name", the same key as in staff rows.
                                map["name"] = jsonObject.optString("company_name")
                                map["lon"] = jsonObject.optString("lon")
                                map["lat"] = jsonObject.optString("lat")
                                companyList.add(map)
                            }
                            runOnUiThread {
                                companyAdapter.notifyDataSetChanged()
                                list_view.adapter = companyAdapter
                                list_view.visibility = View.VISIBLE
                            }
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(this@MapActivity, "搜索失败", Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    runOnUiThread {
                        Toast.makeText(
                            this@MapActivity,
                            "系统出错，请联系管理员！",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                } }
            }
        })
    }

    /**
     * Posts a position, then replaces the map overlays with the reply's staff markers and, for
     * role "1", company markers, and recentres the map on that position. It is called with a
     * device fix from MyLocationListener or with a row's stored coordinates from onItemClick.
     */
    private fun sendForMapInfo(lon: String, lat: String) {
        Log.e("sendForMapInfo","sendForMapInfo")
        // Example: a search row whose lat came back as "" shows "没有定位！", sends nothing and leaves
        // position unchanged.
        if (lon == "" || lat == "") {
            Toast.makeText(this, "没有定位！", Toast.LENGTH_SHORT).show()
            return
        }
        val okHttpClient = OkHttpClient()
        var formBody: FormBody? = null
        // Non-"1" roles add company_id, the same split as in sendForSearchMap.
        if (myApplication.roleType == "1") {
            formBody = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("lon", lon)
                .add("lat", lat)
                .build()
        } else {
            formBody = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("lon", lon)
                .add("lat", lat)
                .add("company_id", myApplication.companyId)
                .build()
        }
        val request = Request.Builder()
            .post(formBody)
            .url(Global.WEBSITE + "appapi/app_map_info")
            .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Re-arms the gate as a non-success reply does.
                position = true
                ToastUtil.showNetErrorToast(applicationContext)
            }
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                try {
                    val content = response.body!!.string()
                    Log.e("11111111111111", content)
                    val resultJson = JSONObject(content)
                    // The login check sees the reply before anything is drawn.
                    ActivityManager.checkIsLogin(this@MapActivity, resultJson)
                    // The server's msg text is shown for every parsed reply, whatever its status.
                    runOnUiThread {
                        val msg = resultJson.optString("msg")
                        Toast.makeText(this@MapActivity, msg, Toast.LENGTH_SHORT)
                            .show()
                    }
                    val status = resultJson.optInt("status")
                    if (status == 1) {
                        // The map and the shared options list are both emptied first, so markers
                        // from an earlier reply never remain.
                        map_view.map.clear()
                        options.clear()
                        //将中点坐标加入集合
                        if (!isSearch) options.add(
                            MarkerOptions()
                                .position(
                                    LatLng(
                                        lat.toDouble(),
                                        lon.toDouble()
                                    )
                                )
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.position))
                        )
                        //保安数据
                        val securityArray =
                            resultJson.optJSONArray("all_security_list") //保安列表
                        // A missing array counts as length 0 and takes the "附近暂无保安！" branch.
                        val length = securityArray?.length() ?: 0
                        if (length == 0) {
                            //为空
                            runOnUiThread {
                                Toast.makeText(
                                    this@MapActivity,
                                    "附近暂无保安！",
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        } else {
                            for (i in 0 until length) {
                                val jsonObject = JSONObject(securityArray.get(i).toString())
                                try {
                                    val staffLat = jsonObject.optString("lat").toDouble()
                                    val staffLon = jsonObject.optString("lon").toDouble()
                                    val latLng = LatLng(staffLat, staffLon)
                                    val view = LayoutInflater.from(this@MapActivity)
                                        .inflate(R.layout.map_name_view, null)
                                    val nameText = view.findViewById<TextView>(R.id.name_text)
                                    nameText.text = jsonObject.optString("name")
                                    // optInt reads a missing online_status as 0, so such staff get
                                    // the offline icon; any non-zero value shows the online icon.
                                    if (jsonObject.optInt("online_status") == 0) {
                                        view.findViewById<ImageView>(R.id.name_image)
                                            .setImageResource(R.drawable.security_offline)
                                    } else {
                                        view.findViewById<ImageView>(R.id.name_image)
                                            .setImageResource(R.drawable.security_online)
                                    }
                                    // fromView renders the inflated name view, icon and name, into
                                    // the marker bitmap.
                                    val option = MarkerOptions().position(latLng).icon(
                                        BitmapDescriptorFactory
                                            .fromView(view)
                                    )
                                    options.add(option)
                                } catch (e: NumberFormatException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                        //企业数据
                        if (myApplication.roleType == "1") {
                            val companyArray =
                                resultJson.optJSONArray("all_company_list")
                            if (companyArray == null || companyArray.length() == 0) {
                                //为空
                                runOnUiThread {
                                    Toast.makeText(
                                        this@MapActivity,
                                        "附近暂无企业！",
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()
                                }
                            } else {
                                val companyCount = companyArray.length()
                                for (i in 0 until companyCount) {
                                    val jsonObject =
                                        JSONObject(companyArray.get(i).toString())
                                    try {
                                        val companyLat = jsonObject.optString("lat").toDouble()
                                        val companyLon = jsonObject.optString("lon").toDouble()
                                        val option = MarkerOptions()
                                            .position(LatLng(companyLat, companyLon))
                                            .icon(
                                                BitmapDescriptorFactory
                                                    .fromResource(R.drawable.company)
                                            )
                                        options.add(option)
                                    } catch (e: NumberFormatException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                        runOnUiThread {
                            // Overlays go on in one call, then the camera animates to the
                            // requested lat and lon at zoom 16, whether that point was a device
                            // fix or a search row.
                            map_view.map.addOverlays(options)
                            val status = MapStatus.Builder()
                                .target(
                                    LatLng(
                                        lat.toDouble(),
                                        lon.toDouble()
                                    )
                                )
                                .zoom(16f)
                                .build()
                            map_view.map.animateMapStatus(
                                MapStatusUpdateFactory.newMapStatus(
                                    status
                                )
                            )
                        }
                    } else {
                        // This only re-arms the fix gate; the map keeps its previous markers.
                        position = true
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Log.e("e.printStackTrace()", e.toString())
                    runOnUiThread {
                        Toast.makeText(
                            this@MapActivity,
                            "系统出错，请联系管理员！",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                }
            }
        })
    }

    /**
     * Receives each periodic fix; it sends a request only when position allows, and turns the gate
     * off before sending so the following fixes wait for a reply or a button press.
     */
    inner class MyLocationListener : BDAbstractLocationListener() {
        override fun onReceiveLocation(bdLocation: BDLocation?) {
            // The GPS check runs before the null check on every callback, so while GPS is off this
            // toast repeats about once a second.
            if (!JudgeNetAndGPS().isGpsEnabled(this@MapActivity))
                Toast.makeText(this@MapActivity, "GPS定位未打开！", Toast.LENGTH_SHORT).show()
            if (bdLocation == null) return
            // 定位失败的结果码不处理
            if (62 == bdLocation.getLocType() ||
                63 == bdLocation.getLocType() ||
                67 == bdLocation.getLocType() ||
                bdLocation.getLocType() in 162..167
            ) {
                return
            }
            if (position) {
                position = false
                // A device fix always draws the own-position marker, so isSearch is reset here.
                isSearch = false
                // Longitude comes first, matching sendForMapInfo's (lon, lat) parameter order.
                sendForMapInfo(bdLocation.longitude.toString(), bdLocation.latitude.toString())
            }
        }
    }

    /**
     * Views are compared by identity with the synthetic view references, so each branch matches
     * exactly one button.
     */
    override fun onClick(v: View?) {
        if (v === back_imageView) {
            finish()
        } else if (v === search_image) {
            sendForSearchMap()
        } else if (v === map_position) {
            // The position button sends nothing itself; it re-arms the gate so the next valid fix,
            // within about 1000 ms, posts the device position and redraws.
            position = true
            isSearch = false
        } else if (v === map_large) {
            // Zooms in one level while at least one level of headroom remains, otherwise snaps to
            // the maximum. For example, with a maximum of 21, zoom 19 becomes 20, and 20.5 is not
            // below 20, so it becomes 21.
            if (map_view.map.mapStatus.zoom < map_view.map.maxZoomLevel - 1) {
                //每次放大一级
                val status = MapStatus.Builder()
                    .zoom(map_view.map.mapStatus.zoom + 1)
                    .build()
                map_view.map.animateMapStatus(
                    MapStatusUpdateFactory.newMapStatus(
                        status
                    )
                )
            } else {
                val status = MapStatus.Builder()
                    .zoom(map_view.map.maxZoomLevel)
                    .build()
                map_view.map.animateMapStatus(
                    MapStatusUpdateFactory.newMapStatus(
                        status
                    )
                )
            }
        } else if (v === map_small) {
            // Zooming out mirrors zooming in: one level down while more than one level above the
            // minimum, otherwise straight to the minimum zoom.
            if (map_view.map.mapStatus.zoom > map_view.map.minZoomLevel + 1) {
                val status = MapStatus.Builder()
                    .zoom(map_view.map.mapStatus.zoom - 1)
                    .build()
                map_view.map.animateMapStatus(
                    MapStatusUpdateFactory.newMapStatus(
                        status
                    )
                )
            } else {
                val status = MapStatus.Builder()
                    .zoom(map_view.map.minZoomLevel)
                    .build()
                map_view.map.animateMapStatus(
                    MapStatusUpdateFactory.newMapStatus(
                        status
                    )
                )
            }
        }
    }
}
