/*
 * Registers a visitor's vehicle: a photo of the licence plate is taken, shrunk, read by an OCR
 * service to fill in the plate number, and then sent to the server along with the form fields. On
 * start, the activity begins location updates, wires up the buttons and requests an OCR access
 * token. The camera button works only once that token has arrived. Taking a photo writes
 * image.jpg, and onActivityResult compresses it into image0.jpg and gives it a random upload name.
 * Submitting first uploads image0.jpg under that name; only if that succeeds does a second form
 * request register the car, using the same name as car_photo.
 */
package com.evsara.security.activity.security

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.ocr.sdk.OCR
import com.baidu.ocr.sdk.OnResultListener
import com.baidu.ocr.sdk.exception.OCRError
import com.baidu.ocr.sdk.model.AccessToken
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.Base64Util
import com.evsara.security.utils.FileUtil
import com.evsara.security.utils.HttpUtil
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.PictureCompress
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.LoadingDialog
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class VehicleRegistrationActivity : AutoLayoutActivity(), View.OnClickListener {
    private var bdLocation: BDLocation? = null
    private var mClient: LocationClient? = null
    private val myLocationListener: MyLocationListener = MyLocationListener()
    /**
     * Stays true until the first location fix that passes the filter, so the address field is
     * filled only once; later fixes update only bdLocation.
     */
    private var first = true
    /**
     * The app's private pictures directory, with a trailing slash, because every image path is
     * built by appending a bare file name to it.
     */
    private var filePath = ""
    /**
     * Empty until a photo has been processed, and uploadImage treats empty as "no photo yet". The
     * same value is the multipart file name and the car_photo field, which ties the upload to the
     * registration.
     */
    private var uploadName = ""
    /**
     * Set together with hasToken, and only when the OCR token request succeeds; operateCarPhoto
     * sends it with each recognition request.
     */
    private var token = ""
    /**
     * Empty until the first accepted location fix; it is sent as the address part of the image
     * upload.
     */
    private var uploadAddress = ""
    private var hasToken = false

    private lateinit var loadingDialog: LoadingDialog
    private lateinit var myApplication: MyApplication
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_registration)
        ActivityManager.addActivity(this)

        // This must be set before any camera, compression or upload step, because each of them
        // builds its file paths from filePath.
        filePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.path + "/"
        myApplication = application as MyApplication
        loadingDialog = LoadingDialog(this@VehicleRegistrationActivity, OkHttpUtils.getInstance())
        loadingDialog.setTitle("登记中")
        initLocation()
        initListener()
        initAccessToken()
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.take_picture).setOnClickListener(this@VehicleRegistrationActivity)
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener(this@VehicleRegistrationActivity)
        findViewById<Button>(R.id.submit).setOnClickListener(this@VehicleRegistrationActivity)
    }

    override fun onClick(v: View?) {
        if (v == findViewById<ImageView>(R.id.take_picture)) {
            if (!hasToken) {
                ToastUtil.showToast(this@VehicleRegistrationActivity, "百度OCR初始化出错，请联系管理员")
                return
            }
            camera()
        } else if (v == findViewById<AutoLinearLayout>(R.id.back_imageView)) {
            finish()
        } else if (v == findViewById<Button>(R.id.submit)) {
            uploadImage()
        }
    }

    /**
     * name is the form field that carries the file, and path is appended to Global.WEBSITE. The
     * file sent is always the compressed image0.jpg. On status 1 the dialog stays open and
     * sendForSubmit runs, so the dialog covers both requests. Every other outcome dismisses it.
     */
    private fun upload(name: String, path: String) {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        val fileBody = File(filePath + "image0.jpg").asRequestBody("image/*".toMediaTypeOrNull())
        val requestBody = builder.addFormDataPart("uid", myApplication.uid)
                .addFormDataPart("token", myApplication.token)
                .addFormDataPart("role_type", myApplication.roleType)
                .addFormDataPart("name", myApplication.name)
                .addFormDataPart("address", uploadAddress)
                .addFormDataPart(name, uploadName, fileBody)
                .build()
        var request = Request.Builder().url(Global.WEBSITE + path)
                .post(requestBody)
                .build()
        var okHttpClient = OkHttpClient.Builder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)   //设置连接超时时间
                .writeTimeout(15000, TimeUnit.MILLISECONDS).build()

        // OkHttp runs these callbacks off the main thread, so each dialog or toast call is wrapped
        // in runOnUiThread.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    ToastUtil.showToast(this@VehicleRegistrationActivity, "网络出错，请稍后重试")
                    loadingDialog.dismiss()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    var result = response.body!!.string()
                    Log.e("1111111111111", result)
                    var jsonObject = JSONObject(result)
                    // This runs on each parsed reply, whatever its status, before the status is
                    // checked.
                    ActivityManager.checkIsLogin(this@VehicleRegistrationActivity, jsonObject)
                    if (jsonObject.optInt("status") == 1) {
                        sendForSubmit()
                    } else {
                        runOnUiThread {
                            loadingDialog.dismiss()
                            Toast.makeText(applicationContext, "登记失败", Toast.LENGTH_SHORT).show()
                        }
                    }

                } catch (e: JSONException) {
                    runOnUiThread {
                        loadingDialog.dismiss()
                        Toast.makeText(applicationContext, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show()
                    }
                }
            }

        })
    }

    /**
     * The only guard is that a photo has been processed; the plate and address fields are not
     * checked here.
     */
    private fun uploadImage() {
        if (uploadName == "") {
            ToastUtil.showToast(this@VehicleRegistrationActivity, "请拍摄车牌照")
            return
        }
        loadingDialog.show()

        upload("visitor_car", "appapi/upload_visitor_car")

    }

    private fun sendForSubmit() {
        var formBody = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("company_id", myApplication.companyId)
                .add("type", (findViewById<Spinner>(R.id.sp_car_type).selectedItemPosition + 1).toString())
                .add("current_residence", findViewById<EditText>(R.id.et_address).text.toString())
                .add("plate", findViewById<EditText>(R.id.et_number).text.toString())
                .add("car_photo", uploadName)
                .build()

        OkHttpUtils.use(Global.WEBSITE + "appapi/car_register", formBody, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    ToastUtil.showToast(this@VehicleRegistrationActivity, "网络出错，请稍后重试")
                    loadingDialog.dismiss()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val result = response.body!!.string()
                Log.e("11111111111", result)
                try {
                    val jsonObject = JSONObject(result)
                    runOnUiThread {
                        loadingDialog.dismiss()
                        ToastUtil.showToast(this@VehicleRegistrationActivity, jsonObject.optString("msg"))
                        // The server message is shown whatever the status, and the screen closes
                        // only on status 1, so the user can correct the form and submit again.
                        if (jsonObject.optInt("status") == 1) {
                            finish()
                        }
                    }
                } catch (e: JSONException) {
                    loadingDialog.dismiss()
                    runOnUiThread {
                        ToastUtil.showToast(this@VehicleRegistrationActivity, "系统出错，请联系管理员！")
                    }
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The camera writes to image.jpg through EXTRA_OUTPUT, so the result is read from disk and
        // data is not used. CAMERA_REQUEST matches the one passed in camera().
        if (Activity.RESULT_OK == resultCode && requestCode == Global.CAMERA_REQUEST) { //表示的是照相机状态
            //生成压缩图
            val sourcePath = filePath + "image.jpg"
            val outputPath = filePath + "image0.jpg"
            // The size is in megabytes, for example 3,145,728 bytes / 1024 / 1024 = 3.0.
            val file_length = File(filePath + "image.jpg").length() * 1.0 / 1024 / 1024
            Log.e("-----file_length-----", file_length.toString())
            // The tiers pick the first argument passed to PictureCompress. A 12 MB photo gets 16,
            // a 3 MB one gets 8 (the range includes both 0.5 and 10.0), and a 0.3 MB one gets 1.
            // The output always goes to image0.jpg, and image.jpg is left in place for the next
            // capture.
            if (file_length > 10) {//大于10M按2^4倍压缩
                PictureCompress.compress(16, sourcePath, outputPath)
            } else if (file_length in 0.5..10.0) {//0.5M-10M按2^3倍压缩
                PictureCompress.compress(8, sourcePath, outputPath)
            } else {//0-0.5M按原尺寸
                PictureCompress.compress(1, sourcePath, outputPath)
            }
            val file_length_compress = File(outputPath).length() * 1.0 / 1024 / 1024
            Log.e("-----file_length-----", file_length_compress.toString())
            findViewById<ImageView>(R.id.take_picture).setImageBitmap(BitmapFactory.decodeFile(outputPath))
            // Each new photo gets a fresh name, so retaking a picture replaces the name that will
            // be uploaded.
            uploadName = UUID.randomUUID().toString() + ".jpg"
            operateCarPhoto()
        }
    }

    /**
     * The request completes asynchronously, and hasToken stays false until onResult runs. If it
     * fails, only a toast is shown, and the camera button keeps refusing for the rest of the
     * activity's life.
     */
    private fun initAccessToken() {
        OCR.getInstance(this@VehicleRegistrationActivity).initAccessToken(object : OnResultListener<AccessToken> {
            override fun onError(error: OCRError?) {
                ToastUtil.showToast(this@VehicleRegistrationActivity, "百度OCR初始化出错，请联系管理员！")
            }

            override fun onResult(result: AccessToken) {
                hasToken = true
                token = result.accessToken
            }
        }, applicationContext);

    }

    /**
     * This reads the compressed image0.jpg, Base64-encodes it, URL-encodes the result and posts it
     * as a form body to the plate-recognition endpoint on a separate thread. A recognised number
     * is written into the plate field, where the user can still edit it before submitting.
     */
    private fun operateCarPhoto() {
        try {
            var data = HashMap<String, String>()
            val imgStr = Base64Util.encode(FileUtil.readFileByBytes(filePath + "image0.jpg"))
            data["image"] = URLEncoder.encode(imgStr, "UTF-8")
            var param = ""
            // The map holds only "image", so the loop yields "image=<encoded>&".
            for (key in data.keys) {
                param += ("$key=${data[key]}&")
            }
            // This drops the trailing "&", turning "image=abc&" into "image=abc".
            param = param.substring(0, param.length - 1)

            Thread(Runnable {
                try {
                    var result = HttpUtil.post(
                            Global.BAIDU_CLOUD + "rest/2.0/ocr/v1/license_plate",
                            token,
                            "application/x-www-form-urlencoded",
                            param
                    );
                    Log.e("VehicleRegistration", result)
                    // A reply without a words_result object counts as a failed recognition.
                    // Otherwise its number string, or an empty string if that is absent, replaces
                    // the plate field.
                    val jsonObject = JSONObject(result).optJSONObject("words_result")
                    if (jsonObject == null) {
                        this@VehicleRegistrationActivity.runOnUiThread { ToastUtil.showToast(this@VehicleRegistrationActivity, "车牌号识别失败") }
                    } else {
                        this@VehicleRegistrationActivity.runOnUiThread {
                            findViewById<EditText>(R.id.et_number).setText(jsonObject.optString("number"))
                        }
                    }
                } catch (e: Exception) {
                    // The outer catch only covers reading, encoding and starting the thread. A
                    // failed request or an answer that is not JSON counts as a failed recognition.
                    ToastUtil.showToast(this@VehicleRegistrationActivity, "车牌号识别失败")
                }
            }).start()

        } catch (e: Exception) {
            Log.e("1111111111", e.toString())
            ToastUtil.showToast(this@VehicleRegistrationActivity, "车牌号识别失败")
        }

    }

    /**
     * 打开相机应用，进行拍照
     */
    private fun camera() {
        var hasCamera = false
        // Below Lollipop, camera2 is not available, so hasCamera is simply set to true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                val manager = getSystemService(CAMERA_SERVICE) as CameraManager
                val ids = manager.cameraIdList
                hasCamera = !(ids.isNotEmpty() && ids[CameraCharacteristics.LENS_FACING_FRONT] == null && ids[CameraCharacteristics.LENS_FACING_BACK] == null)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            } catch (e: CameraAccessException) {
                e.printStackTrace()
            }
        } else {
            hasCamera = true
        }

        val intentFromCapture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The capture intent is launched if some app can handle it or hasCamera is true; otherwise
        // the tap does nothing.
        if (intentFromCapture.resolveActivity(packageManager) != null || hasCamera) {
            val imgUri: Uri?
            val file: File? = saveFileName()
            if (file == null) {
                return
            }
            // The authority must match the FileProvider declared for the app. A content Uri is
            // needed because the camera app writes into this app's private directory.
            imgUri = FileProvider.getUriForFile(applicationContext, "com.evsara.security.provider", file)//通过FileProvider创建一个content类型的Uri
            // Without this grant the camera app could not write the picture through the Uri.
            intentFromCapture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, imgUri)
            startActivityForResult(intentFromCapture, Global.CAMERA_REQUEST)
        }
    }

    /**
     * This always targets the fixed name image.jpg, so each capture overwrites the last one.
     * createNewFile does nothing when the file already exists, and because the File is assigned
     * before that call, a failure inside it still returns the File.
     */
    private fun saveFileName(): File? {
        var file: File? = null
        try {
            file = File(filePath + "image.jpg")//生成图片文件
            file.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return file
    }

    private fun initLocation() {
        mClient = LocationClient(this@VehicleRegistrationActivity) //声明LocationClient类,
        var option: LocationClientOption = LocationClientOption()
        // Asks for a fix every 1000 ms, so the listener keeps receiving updates until onDestroy
        // stops the client.
        option.setScanSpan(1000)    //扫描时间
        option.setCoorType("bd09ll")    //设置坐标类型
        // This is needed because the listener reads addrStr to fill the address field.
        option.setIsNeedAddress(true)   //设置返回定位结果包含地址信息
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy)    //定位模式，高精度
        option.setOpenGps(true)
        mClient!!.setLocOption(option)
        mClient!!.startIndoorMode()
        mClient!!.registerLocationListener(myLocationListener)
        mClient!!.start()
    }

    /**
     * Stopping the client ends the repeated fixes started in initLocation. removeActivity pairs
     * with the addActivity call in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mClient != null) {
            mClient!!.stop()
            mClient = null
        }
        ActivityManager.removeActivity(this)
    }

    /**
     * Callbacks arrive from the location client rather than the main thread, so the view update is
     * posted with runOnUiThread.
     */
    inner class MyLocationListener : BDAbstractLocationListener() {

        override fun onReceiveLocation(bdLocation: BDLocation?) {
            if (bdLocation == null) {
                return
            }
            // 忽略定位失败的结果类型
            if (62 != bdLocation.locType
                    && 63 != bdLocation.locType
                    && 67 != bdLocation.locType
                    && bdLocation.locType !in 162..167
            ) {
                this@VehicleRegistrationActivity.bdLocation = bdLocation
                if (first) {
                    runOnUiThread {
                        findViewById<EditText>(R.id.et_address).setText(bdLocation.addrStr, TextView.BufferType.EDITABLE)
                    }
                    first = false
                    // uploadAddress keeps this first detected address even if the user edits the
                    // address field; the edited text is sent separately as current_residence in
                    // sendForSubmit.
                    uploadAddress = bdLocation.addrStr
                }
            }
        }
    }
}
