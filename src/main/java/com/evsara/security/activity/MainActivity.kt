/*
 * Serves as the home screen after login. It restores the stored session from the USERINFO
 * preferences into MyApplication and Global, builds a grid of feature tiles from the
 * comma-separated rule codes for the user's role, and routes each tap, by the tile's label, to
 * another screen. For role 0 users who already hold location permission, a server-supplied
 * interval sizes the loc buffer and a one-second timer task is scheduled; getLocation fills buffer
 * slots from GPS or network fixes, and uploadLocation posts them, with position and upload acting
 * as the shared write cursor and retry flag. The LocationClient callback keeps the latest accepted
 * fix in bdLocation, which clock-in and clock-out read. Each resume re-checks the app version, the
 * service-fee status, the weekly work schedule (fetched at most once per calendar day) and the
 * newest message, while the grid data, adapter and tile indices live in the companion object so
 * updateGridView can badge tiles from outside an instance.
 */
package com.evsara.security.activity

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.Paint
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Process
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.annotation.RequiresApi

import com.azhon.appupdate.config.UpdateConfiguration
import com.azhon.appupdate.listener.OnButtonClickListener
import com.azhon.appupdate.listener.OnDownloadListenerAdapter
import com.azhon.appupdate.manager.DownloadManager
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.activity.company.EmployeeActivity
import com.evsara.security.activity.company.FeePayActivity
import com.evsara.security.activity.company.PatrolGroupActivity
import com.evsara.security.activity.company.YesterdayWorkActivity
import com.evsara.security.activity.police.CompanyAssessActivity
import com.evsara.security.activity.police.CompanyCloudActivity
import com.evsara.security.activity.police.CompanyEmployeeActivity
import com.evsara.security.activity.police.CompanyFileActivity
import com.evsara.security.activity.police.FaceActivity
import com.evsara.security.activity.police.SecurityAssessActivity
import com.evsara.security.activity.security.MissionActivity
import com.evsara.security.activity.security.OverTimeActivity
import com.evsara.security.activity.security.PersonRegistrationActivity
import com.evsara.security.activity.security.ScanPatrolActivity
import com.evsara.security.activity.security.StandingBookActivity
import com.evsara.security.activity.security.VehicleRegistrationActivity
import com.evsara.security.activity.start.LoginActivity
import com.evsara.security.adapter.MainGridAdapter
import com.evsara.security.database.DatabaseHelper
import com.evsara.security.global.Global
import com.evsara.security.gps.GpsStatusListener
import com.evsara.security.gps.GpsStatusProxy
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.CoordinateConversion
import com.evsara.security.utils.ImageUtil
import com.evsara.security.utils.JudgeNetAndGPS
import com.evsara.security.utils.NetworkUtils
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.PermissionManager
import com.evsara.security.utils.PermissionPageUtils
import com.evsara.security.utils.ToastUtil
import com.evsara.security.utils.VersionManager
import com.ph.permissions.HPermissions
import com.ph.permissions.OnPermission
import com.zhy.autolayout.AutoLayoutActivity
import kotlinx.android.synthetic.main.activity_main.*

import java.io.IOException
import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Timer

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

/**
 * Acts as the grid's item-click handler, the EasyPermissions callback target and the update
 * library's button listener all at once; the back key is intercepted so this activity is sent
 * behind the home screen instead of finishing.
 */
class MainActivity : AutoLayoutActivity(), KeyEvent.Callback, AdapterView.OnItemClickListener, EasyPermissions.PermissionCallbacks, OnButtonClickListener {
    /**
     * Next slot of loc to fill. getLocation and useNetGetPosition write loc[position] and advance
     * it by one, and a status-1 upload response sets it back to 0, so later samples overwrite the
     * buffer from its first slot.
     */
    var position = 0
    /**
     * Within this class it is only reset to 0 by a successful upload; the locals named time in
     * checkIsWork and getWorkTime shadow it and are unrelated.
     */
    var time = 0
    /**
     * Gate for uploadLocation, which sends nothing unless this is true. uploadLocation clears it
     * before sending, and any response whose status is not 1 sets it back to true so a later call
     * sends again; a network failure leaves it false.
     */
    var upload = false
    /**
     * Receives fixes from mClient once initMapListener registers it; accepted fixes end up in
     * bdLocation.
     */
    private val myLocationListener = MyLocationListener()
    lateinit var myApplication: MyApplication
    /**
     * Fixed-length sample buffer sized in sendForTime to updateTime / collectTime null slots, for
     * example 600 / 60 gives 10 slots. Each filled slot maps lat, lon, time and type to strings;
     * null slots are skipped by uploadLocation, and once position reaches the size no new samples
     * are stored until an upload succeeds.
     */
    private val loc = ArrayList<HashMap<String, String>?>()
    /**
     * Created by initMapListener, directly in onCreate for role 2 and only after the interval
     * request succeeds for role 0; role 1 never creates it, so it stays null there.
     */
    private var mClient: LocationClient? = null
    /**
     * One entry per weekday with start_time and end_time as HHMM integers; checkIsWork indexes it
     * with Sunday at 0 and needs seven entries whenever it is not empty. Filled by getWorkTime
     * from the server or from the cached work_time string.
     */
    private val workTime = ArrayList<HashMap<String, Int>>()
    /**
     * Read from SECURITY_TYPE in initView; it forms the role 0 title and picks the label of the
     * code 5 sign-in tile.
     */
    private var securityType: String? = ""
    /**
     * Holds annual_fee_status from the last fee response. "1" makes every tile tap open the fee
     * dialog instead, "3" triggers a one-time reminder, and it stays "0" until a response with
     * status 1 arrives.
     */
    private var annualFeeStatus: String = "0"
    /**
     * Limits the status "3" reminder to the first fee response of this instance, even though
     * onResume asks for the fee status every time.
     */
    private var firstAlert = true
    /**
     * The USERINFO preferences, assigned at the start of onCreate; initGridView,
     * signUploadLocation, uploadLocation and onResume read it, so none may run before onCreate.
     */
    private lateinit var sp: SharedPreferences
    /**
     * App-specific pictures directory with a trailing slash; onActivityResult writes
     * healthCode.jpg into it.
     */
    private lateinit var filePath: String


    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("onCreate", "onCreate")
        setContentView(layoutId)
        // Set first so the companion's instance always points to the most recently created
        // MainActivity, even if the session check below sends the user back to login.
        instance = this
        sp = getSharedPreferences("USERINFO", Context.MODE_PRIVATE)
        // A missing ROLE_TYPE defaults to "0", which is the role that starts location sampling; a
        // stored value that is not a plain integer makes toInt throw and onCreate fail.
        roleType = sp.getString("ROLE_TYPE", "0")!!.toInt()
        myApplication = application as MyApplication
        // The !! only guards the platform type: getString with a non-null default returns that
        // default when the key is absent, so each field becomes "" for a missing key.
        myApplication.uid = sp.getString("UID", "")!!
        myApplication.roleType = sp.getString("ROLE_TYPE", "")!!
        myApplication.token = sp.getString("TOKEN", "")!!
        myApplication.name = sp.getString("NAME", "")!!
        myApplication.groupId = sp.getString("group_id", "")!!
        myApplication.username = sp.getString("USERNAME", "")!!

        // Every request URL in this class is built from the stored website, so without it the
        // session is discarded: preferences are wiped except firstUse, login is opened, and the
        // return keeps the rest of onCreate from running.
        if (sp.getString("website", "") == "") {
            Toast.makeText(this, "数据更新，请重新登录！", Toast.LENGTH_SHORT).show()
            val editor: SharedPreferences.Editor = getSharedPreferences("USERINFO", Context.MODE_PRIVATE).edit()
            editor.clear()
            editor.putBoolean("firstUse", false)
            editor.apply()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        // Endpoint paths such as "appapi/upload_lonlat" are appended directly to WEBSITE, so the
        // stored website must end with a slash for the URLs to join correctly.
        Global.WEBSITE = sp.getString("website", "")!! + "xfire/home/"
        Global.DOMAIN = sp.getString("website", "")!!

        // getExternalFilesDir returns null when shared storage is unavailable, in which case the
        // !! throws and onCreate fails.
        filePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.path + "/"

        myApplication.companyId = sp.getString("COMPANY_ID", "")!!
        Global.uid = myApplication.uid
        Global.token = myApplication.token
        Global.roleType = myApplication.roleType
        Global.companyID = myApplication.companyId

        // initView must come after sp and myApplication are set, because initGridView reads
        // APP_RULES from sp and stores the split rules in myApplication.
        initView()
        ActivityManager.addActivity(this)

        // Sampling starts only for role 0 and only if both location permissions are already
        // granted; no request is made here. GPS updates every 1000 ms or 5 m go through listener
        // to proxy, whose satellite count lands in inUse, then the interval config, the work
        // schedule and a wake-up alarm are requested.
        if (roleType == 0 && PermissionManager.checkPermission(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))) {
            locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            proxy = GpsStatusProxy.getInstance(applicationContext)
            proxy.addListener(gpsStatusListener)
            proxy.register()
            locationManager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5f, listener)
            sendForTime()
            sendForWorkTime(System.currentTimeMillis())
            startAlarm()
        } else if (roleType == 2) {
            // Role 2 only needs bdLocation for clock-in and clock-out, so it starts the location
            // client directly with no buffer or timer.
            initMapListener()
        }
        // The area list is downloaded for roles other than 1 until initArea finishes inserting and
        // writes first=false, so a failed download is retried on the next creation.
        if (roleType != 1)
            if (sp.getBoolean("first", true))
                initArea()
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    @SuppressLint("CutPasteId")
    private fun initView() {
        // Same USERINFO file as the field sp; this local shadows it inside initView.
        val sp: SharedPreferences = getSharedPreferences("USERINFO", Context.MODE_PRIVATE)
        securityType = sp.getString("SECURITY_TYPE", "")
        // An empty group_name yields "()", which the check below treats as a broken session for
        // any role.
        val name = "(" + sp.getString("group_name", "") + ")"

        // data lives in the companion and outlives instances, so it is emptied before rebuilding
        // to avoid duplicate tiles and stale indices.
        data.clear()
        initGridView()
        adapter = MainGridAdapter(this, data)
        gird_view.adapter = adapter
        gird_view.onItemClickListener = this
        // && binds tighter than ||, so this reads as role 0 with an empty or 单位人员 security type,
        // or any role with an empty group name. Unlike the check in onCreate there is no return,
        // so the title and phone setup below still run and onCreate continues after initView.
        if (roleType == 0 && (securityType == "" || securityType == "单位人员") || name == "()") {
            Toast.makeText(this, "数据更新，请重新登录！", Toast.LENGTH_SHORT).show()
            val editor: SharedPreferences.Editor = getSharedPreferences("USERINFO", Context.MODE_PRIVATE).edit()
            editor.clear()
            editor.putBoolean("firstUse", false)
            editor.apply()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
        // Role 0 shows the security type, 1 shows the police label, and every other value falls to
        // the company-head label, each followed by the bracketed group name.
        type_name.text = when (roleType) {
            0 -> {
                "$securityType$name"
            }
            1 -> {
                "民警$name"
            }
            else -> {
                "企业负责人$name"
            }
        }
        // Shows the support number from preferences, underlined; tapping opens the dialer
        // prefilled with "tel:" plus that text, and ACTION_DIAL only fills in the number without
        // placing a call.
        tv_call.text = sp.getString("SUPPORT_PHONE", "")
        tv_call.paint.flags = Paint.UNDERLINE_TEXT_FLAG  //下划线
        tv_call.paint.isAntiAlias = true
        tv_call.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:" + tv_call.text)
            startActivity(intent)
        }
    }

    /**
     * Pairs images[i] with names[i]; the init*Grid methods add to both lists together so their
     * sizes match. Each tile starts with check false, the badge flag that updateGridView sets and
     * onItemClick clears.
     */
    private fun addGridView(images: ArrayList<Int>, names: ArrayList<String>) {
        for (i in 0 until images.size) {
            val map = HashMap<String, Any>()
            map["IMAGE"] = images[i]
            map["TEXT"] = names[i]
            map["check"] = false
            data.add(map)
        }
    }

    /**
     * Requests a fix every 1000 ms in bd09ll coordinates, in high-accuracy mode with GPS on.
     * Address and POI list are enabled because sendForSignIn sends addrStr and the first POI name.
     */
    private fun initMapListener() {
        mClient = LocationClient(this)
        val option = LocationClientOption()
        option.scanSpan = 1000
        option.setCoorType("bd09ll")
        option.isNeedAddress = true
        option.setIsNeedLocationPoiList(true)
        option.locationMode = LocationClientOption.LocationMode.Hight_Accuracy
        option.isOpenGps = true
        mClient!!.locOption = option
        mClient!!.startIndoorMode()
        // The listener is registered before start so the first result already reaches
        // MyLocationListener.
        mClient!!.registerLocationListener(myLocationListener)
        mClient!!.start()
    }

    /**
     * Fetches the reporting and collecting intervals, sizes loc from them and then starts the
     * timer task and the location client; for role 0 nothing is sampled until this succeeds.
     */
    private fun sendForTime() {
        val client = OkHttpClient()
        // The endpoint takes no parameters, so an empty form body is posted.
        val formBody: RequestBody = FormBody.Builder()
                .build()
        val request: Request = Request.Builder()
                .url(Global.WEBSITE + "applogin/get_collreport_time")
                .post(formBody)
                .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                try {
                    val json = response.body!!.string()
                    val `object` = JSONObject(json)
                    ActivityManager.checkIsLogin(this@MainActivity, `object`)
                    if (`object`.optInt("status") == 1) {
                        myApplication.updateTime = `object`.optInt("report_interval_time")
                        myApplication.collectTime = `object`.optInt("collect_interval_time")
                        // Integer division, so 300 / 60 gives 5 slots and 350 / 60 also gives 5; a
                        // zero collect interval makes it throw ArithmeticException, which the
                        // JSONException handler below does not catch. Slots are appended, so
                        // calling this again would lengthen the buffer.
                        for (i in 0 until myApplication.updateTime / myApplication.collectTime) loc.add(null)
                        // First run is immediate, then every 1000 ms on the timer's own background
                        // thread, not the main thread.
                        timer.schedule(SendForTimeTask(this@MainActivity), 0, 1000)
                        initMapListener()
                    } else {
                        // Any status other than 1 shows a dialog that cannot be dismissed by
                        // tapping outside; its only button finishes the activity.
                        runOnUiThread {
                            AlertDialog.Builder(this@MainActivity)
                                    .setCancelable(false)
                                    .setTitle("位置初始化出错，请重新打开APP！")
                                    .setPositiveButton("确定"
                                    ) { _, _ -> finish() }
                                    .show()
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    runOnUiThread {
                        Toast.makeText(this@MainActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                // onFailure runs on an OkHttp worker thread.
                ToastUtil.showNetErrorToast(applicationContext)
            }
        })
    }

    /**
     * Runs on every onResume. It posts the installed version name with app_type "1"; status 1
     * opens the update dialog, status 0 shows a toast, other statuses and network failures are
     * ignored.
     */
    private fun checkUpdate() {
        val versionName = VersionManager.getVersionName(this)
        // Without a version name the request cannot be formed, so the method stops after a toast.
        if (versionName == null) {
            Toast.makeText(this, "更新失败", Toast.LENGTH_SHORT).show()
            return
        }
        val client = OkHttpClient()
        val formBody: RequestBody = FormBody.Builder()
                .add("app_version", versionName)
                .add("app_type", "1")
                .build()
        val request: Request = Request.Builder()
                .url(Global.WEBSITE + "applogin/app_version_check")
                .post(formBody)
                .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                try {
                    val json = response.body!!.string()
                    val `object` = JSONObject(json)
                    Log.e("app_version_check", `object`.toString())
                    ActivityManager.checkIsLogin(this@MainActivity, `object`)
                    val status = `object`.optInt("status")
                    if (status == 0) {
                        runOnUiThread { Toast.makeText(this@MainActivity, "获取更新失败！", Toast.LENGTH_SHORT).show() }
                    } else if (status == 1) {
                        // downloadApp inflates views and shows a dialog, so it is moved to the
                        // main thread from the OkHttp callback.
                        runOnUiThread { downloadApp(`object`, versionName) }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    runOnUiThread { Toast.makeText(this@MainActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show() }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
            }
        })
    }

    /**
     * manager and progressBar are first assigned inside downloadApp, and listenerAdapter writes
     * progressBar, so progress callbacks only work after the dialog has been built once.
     */
    private lateinit var manager: DownloadManager
    private lateinit var progressBar: ProgressBar
    private var alertDialog: AlertDialog? = null
    @SuppressLint("InflateParams")
    private fun downloadApp(versionInfo: JSONObject, versionName: String) {
        val inflater = LayoutInflater.from(this)
        @SuppressLint("InflateParams") val view = inflater.inflate(R.layout.dialog_update, null)
        progressBar = view.findViewById(R.id.progressBar)
        alertDialog = AlertDialog.Builder(this)
                .setView(view)
                .create()
        view.findViewById<View>(R.id.bt_cancel).setOnClickListener { alertDialog!!.dismiss() }
        view.findViewById<View>(R.id.bt_ok).setOnClickListener {
            progressBar.visibility = View.VISIBLE
            // setShowBgdToast is called twice; true is the value passed last.
            val configuration = UpdateConfiguration()
                    //输出错误日志
                    .setEnableLog(true)
                    .setJumpInstallPage(true)
                    .setDialogButtonTextColor(Color.WHITE)
                    .setShowNotification(true)
                    .setShowBgdToast(false)
                    .setForcedUpgrade(false)
                    .setButtonClickListener(this)
                    .setShowBgdToast(true)
                    .setOnDownloadListener(listenerAdapter)
            // Resets the bar before a new download so a restarted download does not begin at an
            // old value.
            progressBar.progress = 0
            manager = DownloadManager.getInstance(this)
            // The APK is saved under the fixed name e.apk and fetched from the response's
            // apk_download_url.
            manager.setApkName("e.apk")
                    .setApkUrl(versionInfo.optString("apk_download_url"))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setConfiguration(configuration)
                    .download()
        }
        view.findViewById<TextView>(R.id.tv_now_version).text = "当前版本为：$versionName"
        view.findViewById<TextView>(R.id.tv_latest_version).text = "最新版本为：" + versionInfo.optString("app_version")
        alertDialog!!.show()
    }

    /**
     * Converts raw progress to a percentage; for example progress 512 of max 2048 gives 25. At
     * exactly 100 the dialog is dismissed, leaving the install step to the library's
     * jump-to-install setting.
     */
    private val listenerAdapter: OnDownloadListenerAdapter = object : OnDownloadListenerAdapter() {
        override fun downloading(max: Int, progress: Int) {
            val curr = (progress / max.toDouble() * 100.0).toInt()
            progressBar.max = 100
            progressBar.progress = curr
            if (curr == 100) {
                alertDialog!!.dismiss()
            }
        }
    }

    /**
     * Posts the session credentials and shows the send_content of the first entry in news_list in
     * the scrolling text; an absent or empty list leaves the text unchanged, and network failures
     * are ignored.
     */
    private fun sendForMessage() {
        val client = OkHttpClient()
        val formBody: RequestBody = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .build()
        val request: Request = Request.Builder()
                .url(Global.WEBSITE + "appapi/get_police_news")
                .post(formBody)
                .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                deal(response.body!!.string())
            }

            private fun deal(json: String) {
                try {
                    val `object` = JSONObject(json)
                    ActivityManager.checkIsLogin(this@MainActivity, `object`)
                    if (`object`.optInt("status") == 1) {
                        val array = `object`.optJSONArray("news_list")
                        if (array == null || array.length() == 0) return
                        // The element is re-parsed from its string form into a JSONObject before
                        // reading send_content.
                        val obj = JSONObject(array[0].toString())
                        // The text view can only be changed on the main thread, hence
                        // runOnUiThread from the OkHttp callback.
                        runOnUiThread { scroll_text.text = obj.optString("send_content") }
                    }
                } catch (e: JSONException) {
                    runOnUiThread { Toast.makeText(this@MainActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show() }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
            }
        })
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private fun initGridView() {
        // names and images are filled in step by one role method and then turned into tiles by
        // addGridView.
        val names = ArrayList<String>()
        val images = ArrayList<Int>()
        //工作规则
        val spRules = sp.getString("APP_RULES", "")
        // APP_RULES is a comma-separated list of codes whose order sets the tile order. An empty
        // value splits into a single empty string, which matches no code and leaves the grid
        // empty.
        myApplication.rules = spRules!!.split(",")
        // The same code means a different tile for each role; a roleType other than 0, 1 or 2
        // produces no tiles.
        when (roleType) {
            0 -> initSecurityGrid(names, images, myApplication.rules)
            1 -> initPoliceGrid(names, images, myApplication.rules)
            2 -> initCompanyGrid(names, images, myApplication.rules)
        }
        addGridView(images, names)
    }

    /**
     * Maps company-role codes to labels and icons in the order given. Code 13 and unknown codes
     * add nothing, and each index stored below is names.size before the add, which is the tile's
     * index in data because data is emptied before addGridView appends.
     */
    private fun initCompanyGrid(names: ArrayList<String>, images: ArrayList<Int>, rules: List<String>) {
        for (rule in rules) {
            when (rule) {
                "1" -> {
                    names.add("扫码登录")
                    images.add(R.drawable.main_qr_login)
                }
                "2" -> {
                    names.add("信息上报")
                    images.add(R.drawable.main_upload)
                }
                "3" -> {
                    // Companies have no task tile, so both indices point at the message tile and
                    // updateGridView(false) badges the message tile too.
                    missionPosition = names.size
                    messagePosition = names.size
                    names.add("消息")
                    images.add(R.drawable.main_message)
                }
                "4" -> {
                    names.add("用工申报")
                    images.add(R.drawable.main_declare)
                }
                "5" -> {
                    names.add("周边部署")
                    images.add(R.drawable.main_map)
                }
                "6" -> {
                    names.add("巡更记录")
                    images.add(R.drawable.main_yesterday_work)
                }
                "7" -> {
                    names.add("巡更点")
                    images.add(R.drawable.main_patrol_setting)
                }
                "8" -> {
                    names.add("宣讲学习")
                    images.add(R.drawable.main_video)
                }
                "9" -> {
                    names.add("整改反馈")
                    images.add(R.drawable.main_zgfk)
                }
                "10" -> {
                    names.add("人脸稽查")
                    images.add(R.drawable.main_face_search)
                }
                "11" -> {
                    names.add("添加员工")
                    images.add(R.drawable.main_face_collect)
                }
                "12" -> {
                    names.add("我的设备")
                    images.add(R.drawable.main_my_device)
                }
                "14" -> {
                    names.add("打卡上班")
                    images.add(R.drawable.main_on_duty)
                }
                "15" -> {
                    names.add("打卡下班")
                    images.add(R.drawable.main_off_duty)
                }
                "16" -> {
                    names.add("企业信息申报")
                    images.add(R.drawable.main_img_company_info)
                }
                "17" -> {
                    names.add("人才库")
                    images.add(R.drawable.main_people)
                }
                "18" -> {
                    names.add("用工需求")
                    images.add(R.drawable.main_need)
                }
                "19" -> {
                    names.add("单位检查记录")
                    images.add(R.drawable.main_check_log)
                }
                "20" -> {
                    names.add("台账日志")
                    images.add(R.drawable.main_standing_book_log)
                }
                "21" -> {
                    names.add("人员考核记录")
                    images.add(R.drawable.main_assess)
                }
                "22" -> {
                    names.add("从业人员信息")
                    images.add(R.drawable.main_people_info)
                }
                "23" -> {
                    names.add("台账上报")
                    images.add(R.drawable.main_standing_book)
                }
                "24" -> {
                    names.add("培训学习")
                    images.add(R.drawable.main_training)
                }
                "25" -> {
                    names.add("健康码")
                    images.add(R.drawable.main_health_code)
                }
                "26" -> {
                    names.add("通行记录")
                    images.add(R.drawable.main_pass_history)
                }
                "27" -> {
                    names.add("培训考试")
                    images.add(R.drawable.main_exam)
                }
                "99" -> {
                    names.add("我的")
                    images.add(R.drawable.main_me)
                }
            }
        }
    }

    /**
     * Maps police-role codes to tiles in rule order; missionPosition is never set here, so it
     * keeps whatever value the companion already held.
     */
    private fun initPoliceGrid(names: ArrayList<String>, images: ArrayList<Int>, rules: List<String>) {
        for (rule in rules) {
            when (rule) {
                "1" -> {
                    names.add("扫码登录")
                    images.add(R.drawable.main_qr_login)
                }
                "2" -> {
                    // Recorded before the add so it equals the new tile's index in data.
                    messagePosition = names.size
                    names.add("消息")
                    images.add(R.drawable.main_message)
                }
                "3" -> {
                    names.add("积分考核")
                    images.add(R.drawable.main_score)
                }
                "4" -> {
                    names.add("企业整改检查")
                    images.add(R.drawable.main_company_assess)
                }
                "5" -> {
                    names.add("人脸布控")
                    images.add(R.drawable.main_face)
                }
                "6" -> {
                    names.add("人脸稽查")
                    images.add(R.drawable.main_face_search)
                }
                "7" -> {
                    names.add("添加员工")
                    images.add(R.drawable.main_face_collect)
                }
                "8" -> {
                    names.add("周边部署")
                    images.add(R.drawable.main_map)
                }
                "9" -> {
                    names.add("班组")
                    images.add(R.drawable.main_group)
                }
                "10" -> {
                    names.add("企业信息申报")
                    images.add(R.drawable.main_img_company_info)
                }
                "11" -> {
                    names.add("单位人员")
                    images.add(R.drawable.main_declare)
                }
                "12" -> {
                    names.add("单位检查记录")
                    images.add(R.drawable.main_check_log)
                }
                "13" -> {
                    names.add("台账日志")
                    images.add(R.drawable.main_standing_book_log)
                }
                "14" -> {
                    names.add("人员考核记录")
                    images.add(R.drawable.main_assess)
                }
                "15" -> {
                    names.add("从业人员信息")
                    images.add(R.drawable.main_people_info)
                }
                "16" -> {
                    names.add("整改超期")
                    images.add(R.drawable.main_time_out)
                }
                "17" -> {
                    names.add("我的设备")
                    images.add(R.drawable.main_my_device)
                }
                "18" -> {
                    names.add("智企云")
                    images.add(R.drawable.main_building)
                }
                "19" -> {
                    names.add("单位档案")
                    images.add(R.drawable.main_company_file)
                }
                "20" -> {
                    names.add("单位事件")
                    images.add(R.drawable.main_company_event)
                }
                "21" -> {
                    names.add("健康码")
                    images.add(R.drawable.main_health_code)
                }
                "22" -> {
                    names.add("通行记录")
                    images.add(R.drawable.main_pass_history)
                }
                "99" -> {
                    names.add("我的")
                    images.add(R.drawable.main_me)
                }
            }
        }
    }

    /**
     * Maps security-role codes to tiles in rule order. Code 9 and unknown codes add nothing, and
     * code 4 reuses the message icon for the group tile.
     */
    private fun initSecurityGrid(names: ArrayList<String>, images: ArrayList<Int>, rules: List<String>) {
        for (rule in rules) {
            when (rule) {
                "1" -> {
                    names.add("信息上报")
                    images.add(R.drawable.main_upload)
                }
                "2" -> {
                    // Recorded before the add so it matches the task tile's index for
                    // updateGridView and onItemClick.
                    missionPosition = names.size
                    names.add("任务")
                    images.add(R.drawable.main_task)
                }
                "3" -> {
                    messagePosition = names.size
                    names.add("消息")
                    images.add(R.drawable.main_message)
                }
                "4" -> {
                    names.add("班组")
                    images.add(R.drawable.main_message)
                }
                "5" -> {
                    // The label decides the target in onItemClick; both variants open
                    // ScanPatrolActivity.
                    names.add(if (securityType == "单位人员") "签到" else "巡更签到")
                    images.add(R.drawable.main_qr_login)
                }
                "6" -> {
                    names.add("宣讲学习")
                    images.add(R.drawable.main_video)
                }
                "7" -> {
                    names.add("人脸稽查")
                    images.add(R.drawable.main_face_search)
                }
                "8" -> {
                    names.add("我的设备")
                    images.add(R.drawable.main_my_device)
                }
                "10" -> {
                    names.add("打卡上班")
                    images.add(R.drawable.main_on_duty)
                }
                "11" -> {
                    names.add("打卡下班")
                    images.add(R.drawable.main_off_duty)
                }
                "12" -> {
                    names.add("人员登记")
                    images.add(R.drawable.main_person)
                }
                "13" -> {
                    names.add("车辆登记")
                    images.add(R.drawable.main_car)
                }
                "14" -> {
                    names.add("台账上报")
                    images.add(R.drawable.main_standing_book)
                }
                "15" -> {
                    names.add("台账日志")
                    images.add(R.drawable.main_standing_book_log)
                }
                "16" -> {
                    names.add("培训学习")
                    images.add(R.drawable.main_training)
                }
                "17" -> {
                    names.add("健康码")
                    images.add(R.drawable.main_health_code)
                }
                "18" -> {
                    names.add("通行记录")
                    images.add(R.drawable.main_pass_history)
                }
                "19" -> {
                    names.add("培训考试")
                    images.add(R.drawable.main_exam)
                }
                "99" -> {
                    names.add("我的")
                    images.add(R.drawable.main_me)
                }
            }
        }
    }

    /**
     * One Timer per instance; SendForTimeTask is scheduled on it, and onDestroy cancels it only
     * for role 0.
     */
    private val timer = Timer()

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // While the service fee is expired, every tile tap is replaced by the fee dialog.
        if (annualFeeStatus == "1") {
            showFeeDialog()
            return
        }
        val name = data[position]["TEXT"] as String
        when (name) {
            "信息上报" -> {
                startActivity(Intent(this, InfoUploadActivity::class.java))
            }
            "任务" -> {
                startActivity(Intent(this, MissionActivity::class.java))
                // Clears the badge on the tile whose index was recorded when the grid was built,
                // and redraws.
                data[missionPosition]["check"] = false
                adapter.notifyDataSetChanged()
            }
            "消息" -> {
                startActivity(Intent(this, MessageActivity::class.java))
                data[messagePosition]["check"] = false
                adapter.notifyDataSetChanged()
            }
            "积分考核" -> {
                // Both this and the health code tile use SCAN_REQUEST; onActivityResult tells them
                // apart by the result code, SCAN_RESULT versus RESULT_OK.
                startActivityForResult(Intent(this, ScanActivity::class.java), Global.SCAN_REQUEST)
            }
            "班组" -> {
                startActivity(Intent(this, GroupActivity::class.java))
            }
            "我的" -> {
                startActivity(Intent(this, UserInfoActivity::class.java))
            }
            "用工申报" -> {
                startActivity(Intent(this, EmployeeActivity::class.java))
            }
            "周边部署" -> {
                startActivity(Intent(this, MapActivity::class.java))
            }
            "我的设备" -> {
                startActivity(Intent(this, MyDeviceActivity::class.java))
            }
            "企业整改检查" -> {
                startActivity(Intent(this, CompanyAssessActivity::class.java))
            }
            "整改反馈" -> {
                startActivity(Intent(this, AssessFeedbackActivity::class.java))
            }
            "人脸布控" -> {
                startActivity(Intent(this, FaceActivity::class.java))
            }
            "人脸稽查" -> {
                startActivity(Intent(this, FaceSearchActivity::class.java))
            }
            "扫码登录" -> {
                startActivityForResult(Intent(this, ScanActivity::class.java), Global.QR_LOGIN)
            }
            "添加员工" -> {
                startActivity(Intent(this, FaceCollectActivity::class.java))
            }
            "宣讲学习" -> {
                startActivity(Intent(this, LearningActivity::class.java))
            }
            "签到" -> {
                startActivity(Intent(this, ScanPatrolActivity::class.java))
            }
            "巡更签到" -> {
                startActivity(Intent(this, ScanPatrolActivity::class.java))
            }
            "巡更记录" -> {
                startActivity(Intent(this, YesterdayWorkActivity::class.java))
            }
            "巡更点" -> {
                startActivity(Intent(this, PatrolGroupActivity::class.java))
            }
            "打卡上班" -> {
                // "1" means clock in and "2" clock out; the value is later sent as sign_type.
                showAlertDialog("1")
            }
            "打卡下班" -> {
                showAlertDialog("2")
            }
            "车辆登记" -> {
                startActivity(Intent(this, VehicleRegistrationActivity::class.java))
            }
            "人员登记" -> {
                startActivity(Intent(this, PersonRegistrationActivity::class.java))
            }
            "企业信息申报" -> {
                startActivity(Intent(this, ChangeInfoActivity::class.java))
            }
            "单位人员" -> {
                startActivity(Intent(this, CompanyEmployeeActivity::class.java))
            }
            "台账上报" -> {
                startActivity(Intent(this, StandingBookActivity::class.java))
            }
            "人才库" -> {
                startActivity(Intent(this, PeopleActivity::class.java))
            }
            "用工需求" -> {
                startActivity(Intent(this, JobRequestActivity::class.java))
            }
            "单位检查记录" -> {
                startActivity(Intent(this, CheckLogActivity::class.java))
            }
            "台账日志" -> {
                startActivity(Intent(this, StandingBookLogActivity::class.java))
            }
            "人员考核记录" -> {
                startActivity(Intent(this, AssessLogActivity::class.java))
            }
            "从业人员信息" -> {
                startActivity(Intent(this, SecurityInfoActivity::class.java))
            }
            "整改超期" -> {
                startActivity(Intent(this, OverTimeActivity::class.java))
            }
            "智企云" -> {
                startActivity(Intent(this, CompanyCloudActivity::class.java))
            }
            "单位档案" -> {
                startActivity(Intent(this, CompanyFileActivity::class.java))
            }
            "培训学习" -> {
                startActivity(Intent(this, TrainingActivity::class.java))
            }
            "单位事件" -> {
                startActivity(Intent(this, CompanyEventActivity::class.java))
            }
            "健康码" -> {
                startActivityForResult(Intent(this, HealthScanActivity::class.java), Global.SCAN_REQUEST)
            }
            "通行记录" -> {
                startActivity(Intent(this, PassHistoryActivity::class.java))
            }
            "培训考试" -> {
                startActivity(Intent(this, ExamActivity::class.java))
            }
        }
    }

    /**
     * Last requested sign type, read later by sendForSignIn and by the failure message in
     * signUploadLocation.
     */
    private var signType: String = "1"
    private var dialog: AlertDialog? = null
    /**
     * The dialog is built once and reused, with only the title updated per call. The button
     * labelled cancel dismisses; the one labelled confirm needs a fix in bdLocation, which only
     * MyLocationListener sets, and then signs with the current position.
     */
    private fun showAlertDialog(type: String) {
        signType = type
        if (dialog == null)
            dialog = AlertDialog.Builder(this)
                    .setPositiveButton("取消"
                    ) { dialog, _ -> dialog.dismiss() }
                    .setNegativeButton("确定"
                    ) { dialog, _ ->
                        if (bdLocation == null) {
                            ToastUtil.showToast(this, "暂未获取到当前位置，请稍后再试！")
                            return@setNegativeButton
                        }
                        // Role 0 first uploads the fix and signs only if that upload returns
                        // status 1; other roles sign directly.
                        if (roleType == 0)
                            signUploadLocation()
                        else
                            sendForSignIn()
                        dialog.dismiss()
                    }.create()
        dialog!!.setTitle(if (type == "1") "打卡上班" else "打卡下班")
        dialog!!.show()
    }

    private var feeDialog: AlertDialog? = null
    private var days = 0
    private var annualFee = 0.0
    /**
     * Shows either the expired title or the days-left reminder. The dialog is rebuilt when it is
     * null or the fee is expired, so the expired case always gets a fresh dialog that cannot be
     * dismissed by tapping outside, and other cases reuse the first one.
     */
    private fun showFeeDialog() {
        val title: String = if (annualFeeStatus == "1")
            "系统服务已到期，请续费！"
        else
            "系统服务即将在${days}天后到期。"
        if (feeDialog == null || annualFeeStatus == "1") {
            // Compares the string role from MyApplication; role 2 is sent to the payment screen
            // and role 0 is logged out when expired. For any other role feeDialog stays null and
            // the !! below throws.
            if (myApplication.roleType == "2") {
                feeDialog = (if (annualFeeStatus == "1")
                    AlertDialog.Builder(this)
                            .setCancelable(false)
                else
                    AlertDialog.Builder(this))
                        .setNegativeButton("确定"
                        ) { dialog, _ ->
                            val intent = Intent(this, FeePayActivity::class.java)
                            Log.e("111111111111", annualFee.toString())
                            // annualFee is read when the button is tapped, so it carries the value
                            // from the latest fee response.
                            intent.putExtra("fee", annualFee)
                            startActivity(intent)
                            dialog.dismiss()
                        }.create()
            } else if (myApplication.roleType == "0") {
                feeDialog = (if (annualFeeStatus == "1")
                    AlertDialog.Builder(this)
                            .setCancelable(false)
                else
                    AlertDialog.Builder(this))
                        .setNegativeButton("确定"
                        ) { dialog, _ ->
                            if (annualFeeStatus == "1")
                                sendForLogout()
                            dialog.dismiss()
                        }.create()
            }
        }
        feeDialog!!.setTitle(title)
        feeDialog!!.show()
    }

    /**
     * Logs out on the server. Unlike most endpoints here, status 0 means success; it then finishes
     * every tracked activity, wipes the preferences except firstUse and opens login, and any other
     * status shows the server's msg.
     */
    private fun sendForLogout() {
        val client = OkHttpClient()
        val formBody: RequestBody = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .build()
        val request: Request = Request.Builder()
                .post(formBody)
                .url(Global.WEBSITE + "appapi/app_logout")
                .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@MainActivity, "网络出错，请稍后重试！", Toast.LENGTH_SHORT).show() }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val json = response.body!!.string()
                    val `object` = JSONObject(json)
                    ActivityManager.checkIsLogin(this@MainActivity, `object`)
                    if (`object`.optInt("status") == 0) {
                        // Finishing activities and starting login must happen on the main thread,
                        // not in the OkHttp callback.
                        runOnUiThread {
                            ActivityManager.finishAll()
                            ActivityManager.removeAll()
                            val editor: SharedPreferences.Editor = getSharedPreferences("USERINFO", Context.MODE_PRIVATE).edit()
                            editor.clear()
                            editor.putBoolean("firstUse", false)
                            editor.apply()
                            startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                            finish()
                        }
                    } else
                        runOnUiThread { Toast.makeText(this@MainActivity, `object`.optString("msg"), Toast.LENGTH_SHORT).show() }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    runOnUiThread { Toast.makeText(this@MainActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show() }
                }
            }
        })
    }

    /**
     * Needs bdLocation to be non-null, which the dialog checks first. It sends the sign type,
     * coordinates, address (empty when null) and the first nearby POI name (empty when there is
     * none), and shows the server's msg whatever the status.
     */
    private fun sendForSignIn() {
        val client = OkHttpClient()
        val formBody = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("sign_type", signType)
                .add("sign_lon", bdLocation!!.longitude.toString())
                .add("sign_lat", bdLocation!!.latitude.toString())
                .add("sign_address", bdLocation!!.addrStr ?: "")
                .add("nearby_buildings", bdLocation!!.poiList?.firstOrNull()?.name ?: "")
                .build()
        val request = Request.Builder()
                .url(Global.WEBSITE + "appapi/security_sign")
                .post(formBody)
                .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { ToastUtil.showNetErrorToast(this@MainActivity) }
            }

            override fun onResponse(call: Call, response: Response) {
                val json = response.body!!.string()
                Log.e("sendForSignIn", json)
                try {
                    val `object` = JSONObject(json)
                    runOnUiThread { ToastUtil.showToast(this@MainActivity, `object`.optString("msg")) }
                } catch (e: JSONException) {
                    runOnUiThread { ToastUtil.showJsonErrorToast(this@MainActivity) }
                }
            }
        })
    }

    /**
     * Routes scan results by request and result code: an assessment QR, a health code scan, or a
     * web login token.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Global.SCAN_REQUEST && resultCode == Global.SCAN_RESULT) {
            val intent = Intent(this, SecurityAssessActivity::class.java)
            // The scan must contain security_id and parse as a JSON object; the parsed object is
            // discarded and the raw string is passed on.
            val scanData = data!!.getStringExtra("SCAN_DATA")!!
            if (!scanData.contains("security_id")) {
                ToastUtil.showToast(this, "请扫描正确的二维码")
                return
            }
            try {
                JSONObject(scanData)
            } catch (e: JSONException) {
                ToastUtil.showToast(this, "请扫描正确的二维码")
                return
            }
            intent.putExtra("data", scanData)
            startActivity(intent)
        }
        // The health code path saves the bitmap currently held in MyApplication as healthCode.jpg
        // before opening the result screen.
        if (requestCode == Global.SCAN_REQUEST && resultCode == RESULT_OK) {
            val intent = Intent(this, HealthCodeActivity::class.java)
            val scanData = data!!.getStringExtra("SCAN_DATA")
            ImageUtil.saveImage(myApplication.bitmap, "${filePath}healthCode.jpg")
            intent.putExtra("data", scanData)
            startActivity(intent)
        }
        if (requestCode == Global.QR_LOGIN && resultCode == Global.SCAN_RESULT) {
            // The scanned text is used as the scan_token of the login request.
            val token = data!!.getStringExtra("SCAN_DATA")!!
            sendForQRLogin(token)
        }
    }

    /**
     * Checks the network first, then asks for confirmation in a dialog that cannot be dismissed by
     * tapping outside; the request is sent only on confirm, and ScanLoginCallback handles the
     * response.
     */
    private fun sendForQRLogin(token: String) {
        if (!NetworkUtils.isNetWorkAvailable(this)) {
            Toast.makeText(this, "当前网络不可用，建议重新打开APP！", Toast.LENGTH_SHORT).show()
            return
        }
        val alertDialog = AlertDialog.Builder(this)
                .setTitle("确认登录？")
                .setPositiveButton("确定"
                ) { _, _ ->
                    val client = OkHttpClient()
                    val formBody: RequestBody = FormBody.Builder()
                            .add("uid", myApplication.uid)
                            .add("token", myApplication.token)
                            .add("role_type", myApplication.roleType)
                            .add("scan_token", token)
                            .build()
                    val request: Request = Request.Builder()
                            .url(Global.WEBSITE + "appapi/scan_login")
                            .post(formBody)
                            .build()
                    client.newCall(request).enqueue(ScanLoginCallback(this))
                }
                .setNegativeButton("取消"
                ) { dialog, _ -> dialog.dismiss() }
                .setCancelable(false)
                .create()
        alertDialog.show()
    }

    /**
     * Back launches the home screen instead of finishing, so this activity, its timer and its
     * location listeners stay alive; other keys get the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            val home = Intent(Intent.ACTION_MAIN)
            home.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

            home.addCategory(Intent.CATEGORY_HOME)
            startActivity(home)
            true
        } else super.onKeyDown(keyCode, event)
    }

    /**
     * Forwards every GPS fix to the proxy; getLocation reads getLastKnownLocation rather than the
     * value passed here. The provider callbacks are deliberately empty.
     */
    private val listener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            proxy.notifyLocation(location)
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * Satellites used in the current fix, written by gpsStatusListener; getLocation takes a GPS
     * sample only when it is above 3.
     */
    private var inUse = 0

    private var locationManager: LocationManager? = null
    private lateinit var proxy: GpsStatusProxy
    /**
     * Stores at most one sample per call in loc[position]. With the buffer not full, GPS enabled
     * and at least 4 satellites in use, it takes the last GPS fix, and if that is null it falls
     * back to the network provider; otherwise it uses the network provider directly. For example,
     * inUse 3 goes to the network path and inUse 5 to GPS.
     */
    fun getLocation() {
        // GPS being off only produces a toast; the network fallback below still runs.
        if (!JudgeNetAndGPS().isGpsEnabled(this)) Toast.makeText(this, "GPS定位未打开！", Toast.LENGTH_SHORT).show()

        val providerList = locationManager!!.getProviders(true)
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val gpsIndex: Int = providerList.indexOf(LocationManager.GPS_PROVIDER)
        // Once position reaches loc.size, or while loc is still empty because the interval request
        // has not succeeded, nothing is recorded.
        if (position < loc.size) {
            if (gpsIndex != -1) {
                if (inUse > 3) {
                    val location = locationManager!!.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                            ?: return useNetGetPosition(providerList, df)

                    // The raw fix goes through wgs_gcj_encrypts and then google_bd_encrypt, so
                    // stored lat and lon are in the output system of the second call.
                    val gcj = CoordinateConversion.wgs_gcj_encrypts(location.latitude, location.longitude)
                    val point = CoordinateConversion.google_bd_encrypt(gcj.lat, gcj.lng)
                    // Besides the buffer entry, the latest converted point is kept in
                    // MyApplication.
                    myApplication.point = point //经纬度

                    val locationMap = HashMap<String, String>()
                    locationMap["lat"] = point.lat.toString()
                    locationMap["lon"] = point.lng.toString()
                    locationMap["time"] = df.format(Date(System.currentTimeMillis()))
                    locationMap["type"] = LocationManager.GPS_PROVIDER
                    loc[position] = locationMap
                    position += 1
                } else {
                    useNetGetPosition(providerList, df)
                }
            } else {
                useNetGetPosition(providerList, df)
            }
        }
    }

    /**
     * Records a network-provider sample only when that provider is enabled and has a cached fix;
     * otherwise nothing is stored and position stays the same.
     */
    private fun useNetGetPosition(providerList: List<String>, df: SimpleDateFormat) {
        val networkIndex = providerList.indexOf(LocationManager.NETWORK_PROVIDER)
        if (networkIndex != -1) {
            //网络定位
            val location = locationManager!!.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    ?: return
            val gcj = CoordinateConversion.wgs_gcj_encrypts(location.latitude, location.longitude)
            val point = CoordinateConversion.google_bd_encrypt(gcj.lat, gcj.lng)
            myApplication.point = point //经纬度
            val locationMap = HashMap<String, String>()
            locationMap["lat"] = point.lat.toString()
            locationMap["lon"] = point.lng.toString()
            locationMap["time"] = df.format(Date(System.currentTimeMillis()))
            locationMap["type"] = LocationManager.NETWORK_PROVIDER
            loc[position] = locationMap
            position += 1
        }
    }

    /**
     * Keeps the most recent accepted result in bdLocation; rejected or null results leave the
     * previous fix in place.
     */
    inner class MyLocationListener : BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation?) {
            if (location == null) return
            //忽略定位类型为 62、63、67 及 162 至 167 的结果
            if (62 != location.locType
                    && 63 != location.locType
                    && 67 != location.locType
                    && !(location.locType >= 162 && location.locType < 168)
            )
                bdLocation = location
        }
    }

    /**
     * Written from the location client's callback and read by the sign dialog, signUploadLocation
     * and sendForSignIn, so sign-in may use a newer fix than the one that was checked.
     */
    private var bdLocation: BDLocation? = null
    /**
     * Uploads the current client fix, tagged with the network provider type and the current time,
     * as the last position before signing. Status 1 chains into sendForSignIn; any other status
     * shows a clock-in or clock-out failure based on signType.
     */
    private fun signUploadLocation() {
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        OkHttpUtils.use(
                Global.WEBSITE + "appapi/upload_lonlat",
                FormBody.Builder()
                        .add("uid", sp.getString("UID", "").toString())
                        .add("token", sp.getString("TOKEN", "").toString())
                        .add("role_type", sp.getString("ROLE_TYPE", "").toString())
                        .add("lon", bdLocation!!.longitude.toString())
                        .add("lat", bdLocation!!.latitude.toString())
                        .add("upload_type", LocationManager.NETWORK_PROVIDER)
                        .add("upload_date_time", df.format(Date(System.currentTimeMillis())))
                        .build(), object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread { Toast.makeText(this@MainActivity, "网络出错，请稍后重试！", Toast.LENGTH_SHORT).show() }
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val json = response.body!!.string()
                        Log.e("signUploadLocation", json)
                        val `object` = JSONObject(json)
                        ActivityManager.checkIsLogin(this@MainActivity, `object`)
                        if (`object`.optInt("status") == 1)
                            sendForSignIn()
                        else runOnUiThread {
                            ToastUtil.showToast(this@MainActivity,
                                    if (signType == "1") "打卡上班失败" else "打卡下班失败")
                        }
                    } catch (e: JSONException) {
                        runOnUiThread {
                            Toast.makeText(this@MainActivity,
                                    "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
    }

    /**
     * Posts each non-null buffer slot as its own request, only when upload is true and a network
     * is available. upload is cleared first so another call cannot resend while these are in
     * flight.
     */
    fun uploadLocation() {
        if (!upload)
            return
        if (!NetworkUtils.isNetWorkAvailable(this)) return
        upload = false
        for (i in loc.indices) {
            if (loc[i] == null)
                continue
            val client = OkHttpClient()
            val formBody = FormBody.Builder()
                    .add("uid", sp.getString("UID", "").toString())
                    .add("token", sp.getString("TOKEN", "").toString())
                    .add("role_type", sp.getString("ROLE_TYPE", "").toString())
                    .add("lon", loc[i]!!["lon"].toString())
                    .add("lat", loc[i]!!["lat"].toString())
                    .add("upload_type", loc[i]!!["type"].toString())
                    .add("upload_date_time", loc[i]!!["time"].toString())
                    .build()
            val request = Request.Builder()
                    .url(Global.WEBSITE + "appapi/upload_lonlat")
                    .post(formBody)
                    .build()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {}
                override fun onResponse(call: Call, response: Response) {
                    try {
                        val json = response.body!!.string()
                        Log.e("231`2`12`1", json)
                        val `object` = JSONObject(json)
                        ActivityManager.checkIsLogin(this@MainActivity, `object`)
                        if (`object`.optInt("status") == 1) {
                            // Any single status-1 response resets position and time, even if other
                            // slots' requests failed, so later samples overwrite the buffer from
                            // slot 0.
                            position = 0
                            time = 0
                        } else upload = true
                    } catch (e: JSONException) {
                        runOnUiThread { Toast.makeText(this@MainActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show() }
                    }
                }
            })
        }
    }

    /**
     * Returns true when no schedule is loaded. The current time becomes HHMM, for example 21:35
     * becomes 2135. After today's start, it returns true if today's shift crosses midnight (end
     * below start) or if now is before its end; at or before today's start, only yesterday's
     * overnight shift can match, while now is before its end. Example: yesterday 2200 to 600 and
     * now 300 gives true.
     */
    fun checkIsWork(): Boolean {
        if (workTime.isEmpty()) return true
        val now = Calendar.getInstance()
        now.timeInMillis = System.currentTimeMillis()
        // DAY_OF_WEEK runs from Sunday = 1, so weekDay is 0 for Sunday through 6 for Saturday, and
        // Sunday's yesterday wraps to index 6.
        val weekDay = now[Calendar.DAY_OF_WEEK] - 1
        val time = workTime[weekDay]
        val yesterdayTime = if (weekDay == 0) workTime[6] else workTime[weekDay - 1]
        val currentTime: Int = now[Calendar.HOUR_OF_DAY] * 100 + now[Calendar.MINUTE]
        if (currentTime > time["start_time"]!!) {
            if (time["end_time"]!! < time["start_time"]!!) return true
            if (currentTime < time["end_time"]!!) return true
        } else {
            if (yesterdayTime["end_time"]!! < yesterdayTime["start_time"]!!) {
                if (yesterdayTime["end_time"]!! > currentTime) return true
            }
        }
        return false
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun hasOpPermission(): Int {
        var flag = 2
        try {
            val systemService = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            @SuppressLint("DiscouragedPrivateApi") val method: Method = systemService::class.java.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String::class.java)
            val mode = method.invoke(systemService, 10021, Process.myUid(), packageName)
            flag = if (mode == AppOpsManager.MODE_ALLOWED) 1 else 0
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return flag
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private fun startAlarm() {
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        val service = PendingIntent.getService(this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
        val triggerAtMillis = System.currentTimeMillis() + 10000
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, service)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT -> alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, service)
            else -> alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, service)
        }
    }

    /**
     * Downloads the province, city and district tree. On status 1 it empties the three tables and
     * reinserts every level, storing provinceId on each city and cityId on each district, then
     * writes first=false so the download is not repeated.
     */
    private fun initArea() {
        val client = OkHttpClient()
        val formBody = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .build()
        val request = Request.Builder()
                .post(formBody)
                .url(Global.WEBSITE + "appapi/get_area_list")
                .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                try {
                    val json = response.body!!.string()
                    val `object` = JSONObject(json)
                    Log.e("111111111111", `object`.toString())
                    if (`object`.optInt("status") == 1) {
                        // The database name and version passed here must match whatever else opens
                        // province.db through DatabaseHelper.
                        val dataBase = DatabaseHelper(this@MainActivity, "province.db", null, 1)
                        val database: SQLiteDatabase = dataBase.writableDatabase
                        // Tables are cleared rather than merged, so after a full pass the local
                        // rows match the server list exactly.
                        database.execSQL("delete from province")
                        database.execSQL("delete from city")
                        database.execSQL("delete from district")
                        val provinceArray = `object`.optJSONArray("all_area_list")
                        for (i in 0 until provinceArray.length()) {
                            val cvProvince = ContentValues()
                            val province = JSONObject(provinceArray[i].toString())
                            val provinceId = province.optString("pro_id")
                            cvProvince.put("id", provinceId)
                            cvProvince.put("name", province.optString("pro_name"))
                            database.insert("province", null, cvProvince)
                            // getJSONArray throws JSONException when city_list is missing, which
                            // ends in the toast below with first still true, so the download is
                            // tried again on the next creation.
                            val cityArray = province.getJSONArray("city_list")
                            for (j in 0 until cityArray.length()) {
                                val cvCity = ContentValues()
                                val city = JSONObject(cityArray[j].toString())
                                val cityId = city.optString("city_id")
                                cvCity.put("id", cityId)
                                cvCity.put("name", city.optString("city_name"))
                                cvCity.put("provinceId", provinceId)
                                database.insert("city", null, cvCity)
                                val districtArray = city.optJSONArray("district_list")
                                for (k in 0 until districtArray.length()) {
                                    val district = JSONObject(districtArray[k].toString())
                                    val cvDis = ContentValues()
                                    cvDis.put("id", district.optString("district_id"))
                                    cvDis.put("name", district.optString("district_name"))
                                    cvDis.put("cityId", cityId)
                                    database.insert("district", null, cvDis)
                                }
                            }
                        }
                        // first=false is only written after all inserts and closes complete.
                        database.close()
                        dataBase.close()
                        val editor: SharedPreferences.Editor = getSharedPreferences("USERINFO", Context.MODE_PRIVATE).edit()
                        editor.putBoolean("first", false)
                        editor.apply()
                    }
                } catch (e: JSONException) {
                    runOnUiThread { Toast.makeText(this@MainActivity, "获取地域信息失败，请联系管理员！", Toast.LENGTH_SHORT).show() }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
            }
        })
    }

    /**
     * now is stored as "time" to mark the day of this fetch. On status 1 the raw work_week array
     * is cached as work_time and parsed into workTime; network and parse failures leave the
     * current schedule unchanged.
     */
    private fun sendForWorkTime(now: Long) {
        val client = OkHttpClient()
        val formBody = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .build()
        val request = Request.Builder()
                .post(formBody)
                .url(Global.WEBSITE + "appapi/get_security_worktime")
                .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                val json = response.body!!.string()
                try {
                    val `object` = JSONObject(json)
                    ActivityManager.checkIsLogin(this@MainActivity, `object`)
                    if (`object`.optInt("status") == 1) {
                        val array = `object`.getJSONArray("work_week")
                        val editor: SharedPreferences.Editor = getSharedPreferences("USERINFO", Context.MODE_PRIVATE).edit()
                        // work_time and time go into the same edit, so onResume's same-day path
                        // always finds a work_time string to parse.
                        editor.putString("work_time", array.toString())
                        workTime.clear()
                        getWorkTime(array)
                        editor.putLong("time", now)
                        editor.apply()
                    }
                } catch (e: JSONException) {
                }
            }
        })
    }

    /**
     * Each element is "HH:MM,HH:MM" and becomes start and end as HH*100+MM; for example
     * "22:00,06:30" gives 2200 and 630. A malformed element throws NumberFormatException or
     * IndexOutOfBoundsException, which the callers' JSONException handlers do not catch.
     */
    private fun getWorkTime(array: JSONArray) {
        if (array.toString() == "") {
            Toast.makeText(applicationContext, "未获取值班时间，请重新打开APP！", Toast.LENGTH_SHORT).show()
            return
        }
        workTime.clear()
        for (i in 0 until array.length()) {
            val date = array[i].toString().split(",")
            val start = date[0].split(":")
            val end = date[1].split(":")
            val time = HashMap<String, Int>()
            time["start_time"] = start[0].toInt() * 100 + start[1].toInt()
            time["end_time"] = end[0].toInt() * 100 + end[1].toInt()
            workTime.add(time)
        }
    }

    /**
     * Runs on every return to the screen: version check, fee status for roles other than 1,
     * schedule refresh at most once per calendar day, and the latest message.
     */
    override fun onResume() {
        super.onResume()
        checkUpdate()
        if (myApplication.roleType != "1")
            sendForFeeStatus()

        val lastTime = sp.getLong("time", 0L)
        val now = Calendar.getInstance()
        now.timeInMillis = System.currentTimeMillis()
        // No stored fetch time means the schedule has never been fetched, so it is requested now.
        if (lastTime == 0L)
            sendForWorkTime(now.timeInMillis)
        else {
            val last = Calendar.getInstance()
            last.timeInMillis = lastTime
            // Compares year, month and day of the last fetch with now; a different date fetches
            // again, the same date reparses the cached work_time string.
            if (!((last[Calendar.YEAR] == now[Calendar.YEAR]
                            && last[Calendar.MONTH] == now[Calendar.MONTH]
                            && last[Calendar.DAY_OF_MONTH] == now[Calendar.DAY_OF_MONTH])))
                sendForWorkTime(now.timeInMillis)
            else {
                workTime.clear()
                getWorkTime(JSONArray(sp.getString("work_time", "")))
            }
        }

        sendForMessage()
    }

    /**
     * Posts the credentials and company id. On status 1 it records the fee status and days left;
     * "1" shows the blocking dialog on every response, "3" only on the first response of this
     * instance, and annual_fee is stored for the payment screen.
     */
    private fun sendForFeeStatus() {
        val client = OkHttpClient()
        val formBody = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("company_id", myApplication.companyId)
                .build()
        val request = Request.Builder()
                .url(Global.WEBSITE + "appapi/get_company_fee")
                .post(formBody)
                .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("111111111111", e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // A missing body ends the callback silently.
                    val body = response.body ?: return
                    val json = body.string()
                    val `object` = JSONObject(json)
                    ActivityManager.checkIsLogin(this@MainActivity, `object`)
                    if (`object`.optInt("status") == 1) {
                        annualFeeStatus = `object`.optString("annual_fee_status")
                        days = `object`.optInt("diff_day")
                        if (annualFeeStatus == "1")
                            runOnUiThread { showFeeDialog() }
                        else if (annualFeeStatus == "3" && firstAlert) {
                            firstAlert = false
                            runOnUiThread { showFeeDialog() }
                        }
                        annualFee = `object`.optDouble("annual_fee")
                    }
                    Log.e("sendForFeeStatus", json)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    runOnUiThread { Toast.makeText(this@MainActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show() }
                }
            }
        })
    }

    /**
     * Only the satellite count is used, copied into inUse for getLocation's GPS threshold; the
     * other callbacks are empty.
     */
    private val gpsStatusListener: GpsStatusListener = object : GpsStatusListener {
        override fun onFixed() {}
        override fun onUnFixed() {}
        override fun onStart() {}
        override fun onStop() {}

        /**
         * @param inUse 用于定位的卫星数量
         */
        override fun onSignalStrength(inUse: Int, visible: Int) {
            this@MainActivity.inUse = inUse
        }
    }

    /**
     * Role 0 stops the location client, cancels all notifications from this app, cancels the timer
     * and removes GPS updates and the proxy registration. Other roles only stop the client, which
     * is null for role 1.
     */
    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
        if (roleType == 0) {
            if (mClient != null) mClient!!.disableLocInForeground(true)
            if (mClient != null) mClient!!.stop()
            val manager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancelAll()
            timer.cancel()
            if (locationManager != null) locationManager!!.removeUpdates(listener)
            // set only where the guard granted the location
            if (::proxy.isInitialized) proxy.unRegister()
        } else if (mClient != null) mClient!!.stop()
    }

    /**
     * Requests Global.permissions when any is missing. When all are granted and the op check
     * returns 0 for a non-police role, it offers a jump to the permission settings page, and on
     * API 30 and up it also asks for all-files access.
     */
    private fun checkAllPermission() {
        if (!PermissionManager.checkPermission(this, Global.permissions)) {
            PermissionManager.requestPermission(this, "为了正常使用，请允许读写权限!", Global.PERMISSIONS_CODE, Global.permissions)
        } else if (hasOpPermission() == 0 && roleType != 1) {
            AlertDialog.Builder(this)
                    .setTitle("请设置权限管理，勾选允许后台弹出界面！")
                    .setCancelable(true)
                    .setPositiveButton("确定"
                    ) { dialog, _ ->
                        dialog.dismiss()
                        PermissionPageUtils(this).jumpPermissionPage()
                    }.create().show()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            HPermissions.with(this)
                    .permission(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                    .request(object : OnPermission {
                        override fun hasPermission(granted: MutableList<String>?, all: Boolean) {
                        }

                        override fun noPermission(denied: MutableList<String>?, never: Boolean) {
                            // Only a permanent denial leads to the settings page; a plain denial
                            // is ignored.
                            if (never) {
                                ToastUtil.showToast(this@MainActivity, "被永久拒绝授权，请手动授予存储权限")
                                // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                HPermissions.startPermissionActivity(this@MainActivity, denied)
                            }
                        }
                    })
        }
    }

    /**
     * Called by EasyPermissions when requested permissions are refused; permanent refusal opens
     * the app settings dialog.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        Toast.makeText(this, "用户授权失败", Toast.LENGTH_SHORT).show()
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms))
            AppSettingsDialog.Builder(this).build().show()
    }

    /**
     * After a grant, the op check is repeated and the settings page opened if it returns 0.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        Toast.makeText(this, "用户授权成功", Toast.LENGTH_SHORT).show()
        if (hasOpPermission() == 0) {
            PermissionPageUtils(this).jumpPermissionPage()
            ToastUtil.showToast(this, "请勾选允许后台弹出界面！")
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * The update library's button callback only logs the button id.
     */
    override fun onButtonClick(id: Int) {
        Log.e("TAG", id.toString())
    }

    @get:LayoutRes
    private val layoutId: Int
        get() = R.layout.activity_main

    /**
     * Shared by every instance: the tile list, its adapter, the recorded tile indices, the role
     * and the latest instance.
     */
    companion object {
        /**
         * Both indices are set while a grid is built and keep their old values when the current
         * role's rules contain no matching tile, 0 at first.
         */
        private var messagePosition = 0
        private var missionPosition = 0

        var roleType = 0
        private val data = ArrayList<HashMap<String, Any>>()
        private lateinit var adapter: MainGridAdapter
        lateinit var instance: Activity

        /**
         * Sets the badge on the message tile (true) or the mission tile (false) and redraws.
         * adapter must already be set by initView, and notifyDataSetChanged must run on the main
         * thread, so callers need to be there.
         */
        fun updateGridView(message: Boolean) {
            Log.e("1111111111111111111", "" + missionPosition + messagePosition)
            data[if (message) messagePosition else missionPosition]["check"] = true
            adapter.notifyDataSetChanged()
        }
    }
}
