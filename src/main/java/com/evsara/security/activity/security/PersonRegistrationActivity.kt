/*
 * Collects a visitor's personal details, two ID-card photos and a face photo, then registers the
 * visitor with the server. Tapping a photo slot sets type to 0, 1 or 2 and opens the camera, which
 * writes to image.jpg. onActivityResult compresses that shot into image<type>.jpg, shows it and
 * clears that slot's check flag; for slot 0 it also runs ID-card OCR, which fills the form and
 * gives the front photo an upload name. On submit, sendForUpload either posts the form directly or
 * starts one multipart upload per named photo, each on its own client kept in clientList by slot.
 * Location runs continuously, and only the first accepted address is kept and sent with every
 * photo upload.
 */
package com.evsara.security.activity.security

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraAccessException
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

import androidx.core.content.FileProvider

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.ocr.sdk.OCR
import com.baidu.ocr.sdk.OnResultListener
import com.baidu.ocr.sdk.exception.OCRError
import com.baidu.ocr.sdk.model.AccessToken
import com.baidu.ocr.sdk.model.IDCardParams
import com.baidu.ocr.sdk.model.IDCardResult
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.PictureCompress
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.LoadingDialog
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout

import kotlinx.android.synthetic.main.activity_person_registration.*

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class PersonRegistrationActivity : AutoLayoutActivity(), View.OnClickListener {
    /**
     * Shared by the OCR, upload and submit flows: shown in sendForUpload and operateCard, and
     * dismissed in their result callbacks.
     */
    lateinit var loadingDialog: LoadingDialog
    private val myLocationListener = MyLocationListener()
    private var mClient: LocationClient? = null
    private lateinit var myApplication: MyApplication
    /**
     * Photo slot picked by the last tap: 0 front card, 1 back card, 2 face. onActivityResult reads
     * it to name the compressed file image<type>.jpg and to choose which view and flag to update.
     */
    private var type = 0
    /**
     * App-specific pictures directory with a trailing slash, set in onCreate; every image path in
     * this class is this string plus a file name.
     */
    private var filePath: String = ""
    /**
     * Empty until the OCR access-token callback succeeds; while empty, capturing the front card is
     * refused.
     */
    private var token: String = ""

    /**
     * Server-side file name for each photo, 32 hex characters plus ".jpg". Empty means there is
     * nothing to upload for that slot, and submit then sends an empty field.
     */
    private var frontUpload = ""
    private var behindUpload = ""
    private var faceUpload = ""
    /**
     * One client per photo slot, indexed like type; upload fills a slot and cancelAllClient
     * cancels through it.
     */
    private val clientList = ArrayList<OkHttpClient?>(arrayListOf(null, null, null))

    // 定位监听器
    inner class MyLocationListener : BDAbstractLocationListener() {
        // Filters out the listed result types and then stores the address of the first fix that
        // passes.
        override fun onReceiveLocation(location: BDLocation?) {
            if (null == location) return
            // 以下定位结果类型不记录地址
            if (62 == location.locType || 63 == location.locType || 67 == location.locType || location.locType in 162..167) {
                return
            }
            // Only the first accepted fix is stored; later fixes are ignored even though
            // continuous locating keeps running until onDestroy.
            if (first) {
                first = false
                uploadAddress = location.addrStr  // 地址信息
            }
        }
    }

    private fun initLocation() {
        /* 定位*/
        mClient = LocationClient(this)
        // 设置定位参数
        val option = LocationClientOption()
        // Asks for a new fix every 1000 ms.
        option.scanSpan = 1000  //启用连续定位：设置定位间隔
        option.setCoorType("bd09ll")    // 设置坐标类型
        option.setIsNeedAddress(true)
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy) //设置定位模式（高精度模式）
        option.setOpenGps(true)           // 打开GPS
        // Options must be set before start() for this configuration to apply.
        mClient!!.setLocOption(option)
        mClient!!.startIndoorMode() // 开启室内定位模式
        // 注册监听
        mClient!!.registerLocationListener(myLocationListener)
        // 开始定位
        mClient!!.start()
    }

    private var first = true
    private var uploadAddress = ""
    /**
     * One flag per photo slot. onActivityResult and operateCard set a slot to false,
     * cancelAllClient acts only on false slots, and checkUpload is true only when all three are
     * true, so it is true before any photo is taken.
     */
    val check = arrayListOf(true, true, true) // false 表示上传   true 表示取消

    val handler = PersonRegistrationHandler(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_person_registration)
        // Paired with removeActivity in onDestroy.
        ActivityManager.addActivity(this)

        myApplication = application as MyApplication
        loadingDialog = LoadingDialog(this, OkHttpUtils.getInstance())

        filePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.absolutePath+"/"

        // Asynchronous; token stays empty until the success callback runs, so an early tap on the
        // front card is refused.
        initAccessToken() // 创建百度的OCR

        initListener()

        initLocation() // 获取位置
    }

    private fun initAccessToken() {
        OCR.getInstance(this).initAccessToken(object : OnResultListener<AccessToken> {
            override fun onResult(accessToken: AccessToken) {
                token = accessToken.accessToken
            }

            // The listener may be called off the main thread, so the toast is posted to the UI
            // thread.
            override fun onError(error: OCRError) {
                runOnUiThread {
                    ToastUtil.showToast(this@PersonRegistrationActivity, "百度OCR初始化出错，请联系管理员！")
                }
            }
        }, applicationContext)
    }

    private fun initListener() {
        iv_front_card.setOnClickListener(this)
        iv_back_card.setOnClickListener(this)
        iv_face.setOnClickListener(this)
        back_imageView.setOnClickListener(this)
        submit.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v) {
            back_imageView -> {
                finish()
            }
            iv_front_card -> {
                // Only the front card is gated on the token, because only that capture triggers
                // ID-card recognition.
                if (token == "") {
                    ToastUtil.showToast(this, "百度OCR出错，请联系管理员！")
                    return
                }
                type = 0
                camera()
            }
            iv_back_card -> {
                type = 1
                camera()
            }
            iv_face -> {
                type = 2
                camera()
            }
            submit -> {
                sendForUpload()
            }
        }
    }

    /**
     * Posts the typed fields plus the three upload names as a form. Status 1 closes the screen;
     * any other status, a network failure or an unparsable body clears all photos through
     * resetUploadFile and dismisses the dialog.
     */
    fun sendForSubmit() {
        val okHttpClient = OkHttpClient()
        val requestbody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("company_id", myApplication.companyId)
            .add("username", et_name.text.toString())
            .add("mobile", et_telephone.text.toString())
            .add("id_card", et_id_card.text.toString())
            .add("sex", sp_sex.selectedItemPosition.toString())
            .add("nation", et_ethnic.text.toString())
            .add("birthday", et_birthday.text.toString())
            .add("address", et_address.text.toString())
            .add("current_residence", et_visit_address.text.toString())
            .add("positive_photo", frontUpload)
            .add("negative_photo", behindUpload)
            .add("face_photo", faceUpload)
            .build()

        val request = Request.Builder()
            .post(requestbody)
            .url(Global.WEBSITE + "appapi/visitor_register")
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Log.e("1111111111111", "Submit Failed！")
                    ToastUtil.showToast(this@PersonRegistrationActivity, "网络出错，请稍后重试！")
                    loadingDialog.dismiss()
                    resetUploadFile()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Runs on the OkHttp background thread; every UI change below is posted with
                // runOnUiThread.
                val json = response.body!!.string()
                Log.e("1111111111111", json)
                try {
                    val jsonObject = JSONObject(json)
                    ActivityManager.checkIsLogin(this@PersonRegistrationActivity, jsonObject)
                    runOnUiThread {
                        ToastUtil.showToast(this@PersonRegistrationActivity, jsonObject.optString("msg"))
                        if (jsonObject.optInt("status") == 1) {
                            finish()
                        } else {
                            resetUploadFile()
                        }
                        loadingDialog.dismiss()
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        ToastUtil.showToast(this@PersonRegistrationActivity, "系统出错，请联系管理员！")
                        resetUploadFile()
                        loadingDialog.dismiss()
                    }
                }
            }
        })
    }

    /**
     * Phone is checked before name, so with both empty only the phone prompt shows. When no photo
     * has an upload name, the form is submitted at once. Otherwise this method only starts the
     * uploads and does not submit; each upload's callback receives this activity and its slot.
     */
    private fun sendForUpload() {
        if (et_telephone.text.toString() == "") {
            ToastUtil.showToast(this, "请输入联系电话！")
            return
        }
        if (et_name.text.toString() == "") {
            ToastUtil.showToast(this, "请输入姓名！")
            return
        }

        //显示上传加载框
        loadingDialog.setTitle("登记中")
        loadingDialog.show()
        if (frontUpload == "" && behindUpload == "" && faceUpload == "") {
            sendForSubmit()
            return
        }

        // A front photo whose OCR failed has no upload name, so it is skipped here even if
        // image0.jpg exists.
        if (frontUpload != "") {
            upload("${filePath}image0.jpg", frontUpload,0)
        }
        if (behindUpload != "") {
            upload("${filePath}image1.jpg", behindUpload,1)
        }
        if (faceUpload != "") {
            upload("${filePath}image2.jpg", faceUpload,2)
        }
    }

    // 异步上传文件
    private fun upload(filePath: String, fileName: String, position : Int) {
        // Removes characters in the range U+4E00 to U+9FA5. Names built in this class are hex plus
        // ".jpg", so for them newFileName equals fileName.
        val pattern = Pattern.compile("[\u4e00-\u9fa5]") // 去除文件名中的汉字
        val m = pattern.matcher(fileName)
        val newFileName = m.replaceAll("")

        //创建File
        val fileImg = File(filePath)
        //把图片包成Body
        val fileBody = RequestBody.create("image/*".toMediaTypeOrNull(), fileImg)
        //创建请求的body部分
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("uid", myApplication.uid)
            .addFormDataPart("token", myApplication.token)
            .addFormDataPart("role_type", myApplication.roleType)
            .addFormDataPart("visitor_car", newFileName, fileBody)
            .addFormDataPart("name", myApplication.name)
            .addFormDataPart("address", uploadAddress)
            .build()

        val request = Request.Builder()
            .url(Global.WEBSITE + "appapi/upload_visitor_car")
            .post(body)
            .build()

        // A new client replaces any earlier one in this slot, so cancelAllClient reaches only the
        // latest upload for each photo. Connect timeout is 20 s and write timeout 15 s.
        clientList[position] = OkHttpClient.Builder()
            .connectTimeout(20000, TimeUnit.MILLISECONDS)
            .writeTimeout(15000, TimeUnit.MILLISECONDS)
            .build()

        // The callback gets the local path, this activity and the slot index.
        clientList[position]!!.newCall(request).enqueue(PersonRegistrationUploadCallback(filePath,this,position))
    }

    /**
     * Restores the placeholder images and clears the upload names, so the next submit sends no
     * photos. It leaves the check flags and the image files unchanged.
     */
    fun resetUploadFile() {
        iv_front_card.setImageResource(R.mipmap.card_front)
        frontUpload = ""
        iv_back_card.setImageResource(R.mipmap.card_back)
        behindUpload = ""
        iv_face.setImageResource(R.drawable.face_image)
        faceUpload = ""
    }

    /**
     * For each slot whose flag is false and which has a client, cancels every call on that client
     * and deletes image<i>.jpg.
     */
    fun cancelAllClient() {
        for (i in check.indices) {
            if (!check[i] && clientList[i] != null) {
                clientList[i]!!.dispatcher.cancelAll()

                val file = File("${filePath}image$i.jpg")
                if (file.exists()) {
                    file.delete()
                }
            }
        }
    }

    // 调用相机
    private fun camera() {
        // The capture intent is launched if either this flag is true or the intent resolves to an
        // activity.
        var ableCamera = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                val cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
                val cameraIds = cameraManager.cameraIdList
                ableCamera = cameraIds.isEmpty() || cameraIds[0] != null || cameraIds[1] != null
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            } catch (e: CameraAccessException) {
                e.printStackTrace()
            }
        } else {
            ableCamera = true
        }
        //用于保存调用相机拍照后所生成的文件
        val intent = Intent("android.media.action.IMAGE_CAPTURE")
        if (intent.resolveActivity(packageManager) != null || ableCamera) {
            // Every capture writes to the same image.jpg, replacing the previous raw shot;
            // createNewFile does nothing when the file already exists.
            val imageFile = saveFileName()
            imageFile?.apply {
                //使用FileProvider获取Uri
                val imageUri: Uri = FileProvider.getUriForFile(
                    applicationContext,
                    "com.evsara.security.provider",
                    this
                )
                // Lets the camera app write through the content URI. getUriForFile throws if the
                // authority does not match a FileProvider declared for the app.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                // CAMERA_REQUEST is the only one handled in onActivityResult.
                startActivityForResult(intent, Global.CAMERA_REQUEST)
            }
        }
    }

    /**
     * 存放拍照后原文件
     */
    private fun saveFileName(): File? {
        var file: File? = null
        try {
            file = File(filePath+"image.jpg")
            file.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return file
    }

    /**
     * 获取到照片或裁切照片后的回调
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                Global.CAMERA_REQUEST -> {

                    val dateFormat = SimpleDateFormat("yyMMddHHmmss")

                    // 原图大小(MB)
                    val file = File(filePath+"image.jpg")
                    // Size in MB, for example 3,145,728 bytes gives 3.0 and selects factor 8,
                    // while 12,582,912 bytes gives 12.0 and selects 16. That factor is the first
                    // argument to PictureCompress.compress.
                    val fileSize = file.length() * 1.0 / 1024 / 1024
                    if (fileSize > 10.0) {//大于10M
                        PictureCompress.compress(16, filePath+"image.jpg", "${filePath}image${type}.jpg")
                    } else if (fileSize > 1.5 && fileSize < 10.0) {//1.5M~10M
                        PictureCompress.compress(8, filePath+"image.jpg", "${filePath}image${type}.jpg")
                    } else {//小于1.5M
                        PictureCompress.compress(1, filePath+"image.jpg", "${filePath}image${type}.jpg")
                    }

                    // Back and face photos get a fresh upload name on every capture. The front
                    // photo gets its name only after OCR succeeds.
                    when (type) {
                        0 -> {
                            check[0] = false
                            iv_front_card.setImageBitmap(BitmapFactory.decodeFile("${filePath}image0.jpg"))

                            // 身份证识别
                            operateCard()
                        }
                        1 -> {
                            check[1] = false
                            behindUpload = UUID.randomUUID().toString().replace("-", "") + ".jpg"
                            iv_back_card.setImageBitmap(BitmapFactory.decodeFile("${filePath}image1.jpg"))
                        }
                        2 -> {
                            check[2] = false
                            faceUpload = UUID.randomUUID().toString().replace("-", "") + ".jpg"
                            iv_face.setImageBitmap(BitmapFactory.decodeFile("${filePath}image2.jpg"))
                        }
                    }
                }
            }
        }
    }

    /**
     * 身份证识别
     */
    private fun operateCard() {
        // Cleared first, so a failed recognition leaves the front photo without an upload name,
        // and sendForUpload then skips it.
        frontUpload = ""
        loadingDialog.setTitle("身份证识别中")
        loadingDialog.show()
        val param = IDCardParams()
        param.imageFile = File("${filePath}image0.jpg")
        // 设置身份证正反面 FRONT:正面 BACK:反面
        param.idCardSide = IDCardParams.ID_CARD_SIDE_FRONT
        //检测图片方向
        param.isDetectDirection = true
        //设置图片质量
        param.imageQuality = 70

        // Recognises the compressed image0.jpg, not the raw image.jpg.
        OCR.getInstance(this).recognizeIDCard(param, object : OnResultListener<IDCardResult> {
            override fun onResult(result: IDCardResult?) {
                if (result != null) {
                    // An empty ID number or name counts as a failed recognition: the placeholder
                    // image returns and no form field is filled.
                    if (result.idNumber.toString() == "" || result.name.toString() == "") {
                        runOnUiThread {
                            ToastUtil.showToast(this@PersonRegistrationActivity, "身份证识别失败，请重新拍摄！")
                            iv_front_card.setImageResource(R.mipmap.card_front)
                            loadingDialog.dismiss()
                        }
                        return
                    }
                    et_name.setText(result.name.toString())   //姓名
                    // The spinner position chosen here is sent as the sex field in sendForSubmit,
                    // so the server receives 1, 2 or 0.
                    when (result.gender.toString()) {
                        "男" -> sp_sex.setSelection(1)
                        "女" -> sp_sex.setSelection(2)
                        else -> sp_sex.setSelection(0)
                    }

                    et_ethnic.setText(result.ethnic.toString()) //民族
                    et_birthday.setText(result.birthday.toString()) //出生日期
                    et_address.setText(result.address.toString()) //地址
                    et_id_card.setText(result.idNumber.toString())  //身份证号

                    // Only a successful recognition gives the front photo an upload name, which
                    // makes sendForUpload upload it.
                    frontUpload = UUID.randomUUID().toString().replace("-", "") + ".jpg"
                    loadingDialog.dismiss()
                    check[0] = false
                } else {
                    runOnUiThread {
                        iv_front_card.setImageResource(R.mipmap.card_front)
                        ToastUtil.showToast(this@PersonRegistrationActivity, "身份证识别失败，请重新拍摄！")
                        loadingDialog.dismiss()
                    }
                }
            }

            override fun onError(error: OCRError) {
                runOnUiThread {
                    iv_front_card.setImageResource(R.mipmap.card_front)
                    ToastUtil.showToast(this@PersonRegistrationActivity, "身份证识别失败，请重新拍摄！")
                    loadingDialog.dismiss()
                }
                // On error the compressed front image is deleted.
                val file = File("${filePath}image0.jpg")
                file.delete()
            }
        })
    }

    //全部提交后，判断图片完整不完整
    fun checkUpload(): Boolean {
        for (done in check) {
            if (!done) {
                return false
            }
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops continuous locating; mClient is null only if onCreate did not reach initLocation.
        mClient?.stop()

        ActivityManager.removeActivity(this)
    }
}
