/*
 * Lets a user submit a health code and an optional travel-code photo, tagged with the device
 * location, to the server. On create it shows the bitmap held by MyApplication with the code text
 * from the "data" extra, plays a sound and starts periodic location updates, whose latest accepted
 * fix is kept in bdLocation. Tapping the code image opens HealthScanActivity, and the travel
 * button opens the camera; onActivityResult turns either result into healthCode and image file
 * names under filePath. Submitting runs on a worker thread: upload posts each image and stores the
 * server-side names, then one form post sends everything, and the response handler saves the
 * images to the gallery and closes the screen.
 */
package com.evsara.security.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Vibrator
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.ImageUtil
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.PictureCompress
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.LoadingDialog
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * The activity is the click listener for every view that initListener registers, so onClick tells
 * them apart by comparing the clicked view with each looked-up view.
 */
class HealthCodeActivity : AutoLayoutActivity(), View.OnClickListener{

    /**
     * Created in initView and shown when submitting starts; every failure path in upload and in
     * the response callback dismisses it, and so does a parsed response.
     */
    lateinit var  loadingDialog: LoadingDialog
    lateinit var  myApplication: MyApplication
    /**
     * Set in onCreate to the app's external pictures directory and ends with "/", so file names
     * are appended directly, e.g. filePath+"image.jpg".
     */
    var filePath=""
    /**
     * Read in onActivityResult to decide whether a camera result is a health-code capture (1) or a
     * travel-code capture (2); the take_travel click sets it to 2 before calling camera.
     */
    private var type=1

    /**
     * Starts as the required "data" extra and is replaced by a scan result or a decoded capture;
     * submit is refused while it is empty and otherwise sends it as qrCode.
     */
    private var healthCode=""
    /**
     * Server-side name returned by upload for type 1 and sent as health_code_photo; it stays empty
     * until that upload succeeds.
     */
    private var upHealthImage=""
    /**
     * Defaults to the file that the SCAN_REQUEST branch writes. A capture with type 1 replaces
     * it with the compressed file name.
     */
    private var healthImage="healthCode.jpg"//健康码图片
    private var upTravelImage=""
    /**
     * Empty means no travel photo was taken, so the travel upload is skipped and upTravelImage is
     * sent as empty.
     */
    var travelImage = ""

    private lateinit var mediaPlayer: MediaPlayer
    private var mClient: LocationClient? = null
    /**
     * Latest location accepted by MyLocationListener; while null, the address, lon and lat fields
     * are sent as empty strings.
     */
    private var bdLocation:BDLocation?=null
    private val myLocationListener = MyLocationListener()
    /**
     * Gives a 12-digit timestamp for capture file names, so two captures in different seconds get
     * different names even before the random suffix.
     */
    val df = SimpleDateFormat("yyMMddHHmmss")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_health_code)
        myApplication= application as MyApplication
        ActivityManager.addActivity(this)
        // The !! fails fast if external storage is unavailable, because every image path in this
        // class is built from filePath.
        filePath=getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.path+"/"
        findViewById<ImageView>(R.id.iv_health_code).setImageBitmap(myApplication.bitmap)
        // Throws if the caller omits the "data" extra, so callers must always pass the initial
        // code text.
        healthCode=intent.getStringExtra("data")!!
        initView()
        initListener()
        // Location starts last and keeps updating until onDestroy stops the client, so a fix may
        // arrive only after the user has already submitted.
        initLocation()
    }

    private fun initLocation() {
        mClient = LocationClient(this)
        val option = LocationClientOption()
        // A scan span of 1000 ms makes the client report repeatedly, so bdLocation is refreshed
        // about once a second rather than fixed once.
        option.setScanSpan(1000)
        option.coorType = "bd09ll"
        // The address is requested so that addrStr can be sent as the address field.
        option.setIsNeedAddress(true)
        option.locationMode = LocationClientOption.LocationMode.Hight_Accuracy
        option.isOpenGps = true
        mClient!!.locOption = option
        mClient!!.startIndoorMode()
        //注册监听函数
        mClient!!.registerLocationListener(myLocationListener)
        //开启1个周期定位
        mClient!!.start()
    }
    private fun initListener(){
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_health_code).setOnClickListener(this)
        findViewById<TextView>(R.id.take_travel).setOnClickListener(this)
        findViewById<Button>(R.id.submit).setOnClickListener(this)
    }
    private fun  initView(){
        loadingDialog = LoadingDialog(this,OkHttpUtils.getInstance())
        loadingDialog.setTitle("提交中...")
        // The sound is created here and stopped in onDestroy; the player is not released in the
        // shown code.
        mediaPlayer = MediaPlayer.create(this, R.raw.health)
        mediaPlayer.start()
    }


    private fun camera() {
        var isHasCamera = false
        try {
            val mCameraManager = getSystemService(CAMERA_SERVICE) as CameraManager?
            val cameralist = mCameraManager!!.cameraIdList
            if (cameralist.isEmpty() || cameralist[0] != null || cameralist[1] != null) {
                isHasCamera = true
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Returns without opening the camera only when no activity handles the capture intent and
        // the camera check above left isHasCamera false.
        if(intent.resolveActivity(packageManager) == null && !isHasCamera) { return }
        val file: File?= saveFileName()
        if (file!=null){
       val uriForFile=FileProvider.getUriForFile(
                applicationContext, "com.evsara.security.provider",file)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // With EXTRA_OUTPUT the camera app writes the full-size photo to image.jpg, which the
            // CAMERA_REQUEST branch then reads by path; the write flag lets it write there.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile)
            startActivityForResult(intent,Global.CAMERA_REQUEST)
        }
    }

    /**
     * Every capture reuses the single file filePath+"image.jpg"; createNewFile leaves an existing
     * file in place, so each capture overwrites the previous one, and the file is returned even if
     * creation threw.
     */
    private fun saveFileName(): File? {
        var file: File?=null
        try {
             file=File(filePath+"image.jpg")
            file.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return file
    }


    override fun onClick(v: View?) {
        if (v==findViewById<AutoLinearLayout>(R.id.back_imageView)){
            finish()
        }else if (v== findViewById<ImageView>(R.id.iv_health_code)){
            val intent = Intent(this, HealthScanActivity::class.java)
            // The result comes back as SCAN_REQUEST with the text in "SCAN_DATA".
            startActivityForResult(intent,Global.SCAN_REQUEST)
        }  else if (v== findViewById<TextView>(R.id.take_travel)){
            type=2
            camera()
        } else if (v== findViewById<Button>(R.id.submit)){
            if (healthCode !=""){
                sendForScanHealthcodeInfo()
            }else{
                ToastUtil.showToast(this,"请先拍摄健康码")
            }
        }

    }

    /**
     * Network calls must not run on the main thread, so the uploads run in a new thread; upload
     * blocks until each response, which keeps the health upload, the travel upload and the final
     * form post in that order.
     */
    private fun sendForScanHealthcodeInfo() {
        // 首先上传图片
        loadingDialog.show()
        Thread(Runnable {
            // Uploads the file named by healthImage, which is healthCode.jpg after a scan or the
            // compressed capture name; a false result ends the thread, because upload has already
            // dismissed the dialog and shown a message.
            if (upload(1,filePath+healthImage,healthImage)) {
                //如果有行程码就上传行程码
                if (travelImage=="" || upload(2,filePath+travelImage,travelImage)){
                    val body: RequestBody = FormBody.Builder()
                        .add("uid",myApplication.uid)
                        .add("token",myApplication.token)
                        .add("role_type",myApplication.roleType)
                        .add("company_id",myApplication.companyId)
                        .add("mobile",myApplication.username)
                        .add("qrCode",healthCode)
                        .add("health_code_photo",upHealthImage)
                        .add("temperature",
                            if (findViewById<Spinner>(R.id.sp_temperature).selectedItemPosition==1) "异常" else "正常")
                        .add("travel_code",
                            if (findViewById<Spinner>(R.id.sp_travel).selectedItemPosition==1) "异常" else "正常")
                        .add("travel_code_photo",upTravelImage)
                        .add("address",if (bdLocation==null) "" else bdLocation!!.addrStr)
                        .add("lon",if (bdLocation==null) "" else bdLocation!!.longitude.toString())
                        .add("lat",if (bdLocation==null) "" else bdLocation!!.latitude.toString())
                        .build()
                    val callback: Callback = object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            e.printStackTrace()
                            // On a network failure no gallery save or status handling happens.
                            ToastUtil.showNetErrorToast(applicationContext, this@HealthCodeActivity, loadingDialog)
                        }
                        override fun onResponse(call: Call, response: Response) {
                            // The response callback runs on an OkHttp thread, so all view and
                            // dialog work below is posted with runOnUiThread.
                            val string = response.body!!.string()
                            //使用jsonobject解析
                            try {
                                val jsonObject = JSONObject(string)
                                //判断是否登录过期
                                ActivityManager.checkIsLogin(this@HealthCodeActivity,jsonObject)
                                runOnUiThread {
                                    loadingDialog.dismiss()
                                    try {
                                        //保存图片
                                        val fileName = myApplication.uid+System.currentTimeMillis() + "health.jpg"
                                        val values = ContentValues()
                                        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                                        values.put(MediaStore.Images.Media.DESCRIPTION, fileName)
                                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                                        val uri = contentResolver.insert(
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                                        val outputStream = contentResolver.openOutputStream(uri!!)
                                        // The gallery copy is made from the bitmap held by
                                        // MyApplication, not from the uploaded health image file.
                                        myApplication.bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                                        outputStream?.close()
                                        // On Q and later MediaStore.insert already indexes the
                                        // image, so the scanner broadcast is sent only on older
                                        // versions.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                            // Android Q以下插入图片后通知媒体库更新
                                            sendBroadcast(
                                                Intent(
                                                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                    uri
                                                )
                                            )
                                        }
                                    } catch (e: IOException) {
                                    }
                                        if (travelImage!="") {
                                            try {
                                                // The travel copy is decoded from the local file
                                                // that was uploaded, then saved in the same way as
                                                // the health image.
                                                val bitmap = BitmapFactory.decodeFile(filePath + travelImage)
                                                val fileName = myApplication.uid+System.currentTimeMillis() + "travel.jpg"
                                                val values = ContentValues()
                                                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                                                values.put(MediaStore.Images.Media.DESCRIPTION, fileName)
                                                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                                                val uri = contentResolver.insert(
                                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                    values
                                                )
                                                val outputStream = contentResolver.openOutputStream(uri!!)
                                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                                                outputStream?.close()
                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                                    sendBroadcast(
                                                        Intent(
                                                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                            uri
                                                        )
                                                    )
                                                }
                                            } catch (e: IOException) {
                                            }
                                       }
                                    // Status 1 vibrates for 300 ms, shows the server message and
                                    // closes the screen; any other status shows that message in a
                                    // dialog that cannot be dismissed with back, and its button
                                    // also closes the screen.
                                    if (jsonObject.getInt("status")==1){
                                        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
                                        vibrator.vibrate(300)
                                        ToastUtil.showToast(this@HealthCodeActivity,jsonObject.getString("msg"))
                                        finish()
                                    }else{
                                        val builder = AlertDialog.Builder(this@HealthCodeActivity)
                                        builder.setIcon(R.drawable.alert)
                                            .setTitle("扫码异常")
                                            .setMessage(jsonObject.getString("msg"))
                                            .setNegativeButton("确定") { _, _ -> finish() }
                                            .setCancelable(false) // 不响应back键
                                            .show()
                                    }
                                }
                            } catch (e: JSONException) {
                                // A response that is not valid JSON only dismisses the dialog and
                                // shows an error; the screen stays open so the user can submit
                                // again.
                                runOnUiThread{
                                    loadingDialog.dismiss()
                                    ToastUtil.showJsonErrorToast(this@HealthCodeActivity)
                                }
                            }
                        }
                    }
                    val url= Global.WEBSITE+"appapi/scan_healthcode_info"
                    OkHttpUtils.use(url,body,callback)
                }
            }
        }).start()
    }

    /**
     * Posts one image as multipart form field healthtravel_code with the given file name and
     * blocks for the reply; on status 1 it stores the returned "image" name in upHealthImage for
     * type 1 or in upTravelImage for any other type and returns true.
     */
    private fun upload(type:Int, path:String,uploadName:String):Boolean{
        val body = RequestBody.create("image/*".toMediaTypeOrNull(), File(path))
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM) //设置类型，类型为表单类型
            .addFormDataPart("uid",myApplication.uid)
            .addFormDataPart("token",myApplication.token)
            .addFormDataPart("role_type",myApplication.roleType)
            .addFormDataPart("healthtravel_code",uploadName, body)
            .build()
        val request: Request = Request.Builder()
            .url(Global.WEBSITE+"appapi/upload_healthtravel_code")
            .post(requestBody)
            .build()
        //能够执行Call的Call对象
        val call = OkHttpUtils.getInstance().newCall(request)
        //执行网络请求
        val response = try {
            // execute is synchronous, so upload must only be called off the main thread, as
            // sendForScanHealthcodeInfo does.
            call.execute()
        } catch (e: IOException) {
            e.printStackTrace()
            runOnUiThread {
                loadingDialog.dismiss()
                ToastUtil.showNetErrorToast(this)
            }
            // Every false return first dismisses the loading dialog on the UI thread, so the
            // caller only needs to stop.
            return false
        }
        try {
            val jsonObject = JSONObject(response.body!!.string())
            Log.e("healthtravel_code",jsonObject.toString())
            //判断是否登录过期
            ActivityManager.checkIsLogin(this,jsonObject)
            // optInt returns 0 when status is missing, so a reply without it counts as a failure.
            if (jsonObject.optInt("status")==1){
                val imageName=jsonObject.optString("image")
                if (type==1){
                    upHealthImage=imageName
                }else {
                    upTravelImage=imageName
                }
                return true
            }else{
                runOnUiThread {
                    loadingDialog.dismiss()
                    Toast.makeText(applicationContext,"上传失败",Toast.LENGTH_SHORT).show()
                }
                return false
            }
        }catch (e: JSONException) {
            runOnUiThread {
                loadingDialog.dismiss()
                Toast.makeText(applicationContext,"系统出错，请联系管理员！",Toast.LENGTH_SHORT).show()
            }
        }
        // Reached only after a JSONException, which also ends in false.
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results of both requests are ignored, leaving healthCode and the
        // images unchanged.
        if (resultCode== Activity.RESULT_OK) {
            when (requestCode) {
                Global.CAMERA_REQUEST -> {
                    // The name is uid + 12-digit timestamp + Random().nextInt(9999), which is 0 to
                    // 9998 and not zero-padded, + ".jpg".
                    val fileName = myApplication.uid+df.format(Date(System.currentTimeMillis())) + Random().nextInt(9999)+".jpg"
                    // Length in whole KB by integer division, e.g. 2,500,000 bytes gives 2441,
                    // which is above 1024, so 4 is passed to PictureCompress; a 900 KB file passes
                    // 1.
                    val length=File(filePath+"image.jpg").length()/1024
                    if (length>1024){
                        PictureCompress.compress(4, filePath+"image.jpg", filePath+fileName)
                    }else{
                        PictureCompress.compress(1, filePath+"image.jpg", filePath+fileName)
                    }
                    val bitmap=BitmapFactory.decodeFile(filePath+fileName)
                    val options = HmsScanAnalyzerOptions.Creator().setHmsScanTypes(0)
                        .setPhotoMode(true).create()
                    // The compressed bitmap is decoded for codes in photo mode; only the first
                    // result is used below.
                    val hmsScans = ScanUtil.decodeWithBitmap(this, bitmap, options)
                    if (type==1){
                        // The code, preview and healthImage change only when the first result has
                        // non-empty text, so a failed decode keeps the previous health code and
                        // image.
                        if (hmsScans!=null && hmsScans.isNotEmpty() && hmsScans[0] != null && !TextUtils.isEmpty(hmsScans[0].originalValue)) {
                            healthCode=hmsScans[0].originalValue
                            findViewById<ImageView>(R.id.iv_health_code).setImageBitmap(bitmap)
                            healthImage=fileName
                        }else{
                            ToastUtil.showToast(this, "请拍摄正确的健康码")
                        }
                    }else{
                        findViewById<ImageView>(R.id.iv_travel_code).setImageBitmap(bitmap)
                        // Any travel capture is accepted without decoding, and the newest one
                        // replaces the file name to upload.
                        travelImage = fileName
                    }
                }
                Global.SCAN_REQUEST -> {
                    // Requires HealthScanActivity to return "SCAN_DATA"; a missing extra throws.
                    healthCode=data!!.getStringExtra("SCAN_DATA")!!
                    // Writes the scanned bitmap to the default healthCode.jpg, so it matches
                    // healthImage as long as no capture has replaced that name, and upload(1, ...)
                    // then finds the file.
                    ImageUtil.saveImage(myApplication.bitmap,filePath+ "healthCode.jpg")
                    findViewById<ImageView>(R.id.iv_health_code).setImageBitmap(myApplication.bitmap)
                }
            }
        }
    }

    /**
     * The player started in initView and the location client are stopped here; the activity is
     * also unregistered from ActivityManager.
     */
    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
        mediaPlayer.stop()
        mClient?.stop()
    }

    /**
     * An inner class, so it can write the activity's bdLocation field.
     */
    inner class MyLocationListener : BDAbstractLocationListener() {
        /**
         * A fix is kept only when its locType is not 62, 63 or 67 and is outside 162 to 167; each
         * kept fix replaces the previous one, and rejected fixes leave the last good one in place.
         */
        override fun onReceiveLocation(location: BDLocation?) {
            //此处的BDLocation为定位结果信息类，通过它的各种get方法可获取定位相关的全部结果
            if (location == null) {
                //若为null，直接返回
                return
            }
            // 排除定位失败的结果
            if (location.locType != 62 && location.locType != 63 && location.locType != 67 &&
                location.locType !in 162..167
            ) { bdLocation = location }

        }
    }
}
