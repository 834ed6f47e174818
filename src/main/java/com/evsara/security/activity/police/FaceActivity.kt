/*
 * Lets a user photograph a person, fill in a control form and submit it through three chained
 * network calls. camera() names the files and starts the capture, and onActivityResult compresses
 * the raw shot into a uniquely named copy. The submit button runs checkSubmit, then upload(),
 * faceExecuteInterface() and sendForBaiduFace(), and each call after upload() is started only from
 * the previous one's success callback. imagePath, imageName and filePath are shared across these
 * steps, and resetUploadFile clears them on each failure so that a new photo is required. A Baidu
 * location client runs from onCreate to onDestroy and supplies the address sent with the upload.
 */
package com.evsara.security.activity.police

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.ProgressBar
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
import com.evsara.security.utils.PictureCompress
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout

import kotlinx.android.synthetic.main.activity_face.*

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random
import java.util.concurrent.TimeUnit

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

class FaceActivity : AutoLayoutActivity() {
    private val myLocationListener = MyLocationListener()
    private lateinit var mClient: LocationClient
    private lateinit var dialog: AlertDialog
    private lateinit var datePicker: DatePicker
    private lateinit var loadingDialog: AlertDialog
    /**
     * Sent in the execute_target_attribute list; it starts at the value the male checkbox sets
     * when checked, so an untouched form submits that value.
     */
    private var sex = "男"
    private lateinit var myApplication: MyApplication
    /**
     * Directory prefix ending in "/", set in onCreate; every file path below is built by plain
     * concatenation onto it.
     */
    private var filePath = ""
    /**
     * Raw camera output path; it is non-empty only between saveFileName and the next reset, which
     * is what checkSubmit tests to know a photo exists.
     */
    private var imagePath = ""
    /**
     * Name of the compressed copy inside filePath; the same string is the multipart file name in
     * upload and the execute_target_photo value later.
     */
    private var imageName = ""
    /**
     * Lets only the first accepted location fix set uploadAddress.
     */
    private var first = true
    /**
     * Stays empty, and is sent empty, if no accepted fix has arrived before upload runs.
     */
    private var uploadAddress = ""
    private fun initLocation() {
        mClient = LocationClient(this)
        val option = LocationClientOption()
        // Requests a fix every 1000 ms until onDestroy stops the client, although only the first
        // accepted one is kept.
        option.scanSpan = 1000
        option.coorType = "bd09ll"
        // Address lookup is what fills location.addrStr, which the listener stores.
        option.setIsNeedAddress(true)
        option.locationMode = LocationClientOption.LocationMode.Hight_Accuracy
        option.isOpenGps = true
        mClient.locOption = option
        mClient.startIndoorMode()
        mClient.registerLocationListener(myLocationListener)
        mClient.start()
    }

    /**
     * Called on failure paths and after the last request; clearing imagePath makes checkSubmit
     * reject the next submit until a new photo is taken, and the placeholder image signals that.
     */
    private fun resetUploadFile() {
        imagePath = ""
        imageName = ""
        take_picture.setImageResource(R.drawable.take_picture)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face)
        // getExternalFilesDir returns null when shared storage is unavailable, and the !! then
        // makes onCreate throw.
        filePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.absolutePath + "/"
        ActivityManager.addActivity(this)
        myApplication = application as MyApplication
        datePicker = DatePicker(this)
        val params = AutoLinearLayout.LayoutParams(AutoLinearLayout.LayoutParams.MATCH_PARENT, AutoLinearLayout.LayoutParams.MATCH_PARENT)
        initLocation()
        params.gravity = Gravity.CENTER
        datePicker.layoutParams = params
        dialog = AlertDialog.Builder(this).setView(datePicker).setTitle("选择布控有效时间").setPositiveButton("确定") { _: DialogInterface, _: Int ->
            select_time.text = "${datePicker.year}-${datePicker.month + 1}-${datePicker.dayOfMonth}"
            dialog.dismiss()
        }.create()
        loadingDialog = AlertDialog.Builder(this).setView(ProgressBar(this)).setTitle("布控中...").create()
        select_time.setOnClickListener { dialog.show() }
        back_imageView.setOnClickListener { finish() }
        take_picture.setOnClickListener { camera() }
        male.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            sex = if (isChecked) "男" else "女"
        }
        submit.setOnClickListener { sendForFaceExecute() }
    }

    /**
     * The loading dialog stays up across all three requests; only a failure or the final response
     * dismisses it.
     */
    private fun sendForFaceExecute() {
        if (!checkSubmit()) {
            return
        }
        loadingDialog.show()
        upload()
    }

    /**
     * Runs only after the photo upload succeeded, so imageName already names a file on the server.
     */
    private fun faceExecuteInterface() {
        // Each entry is a JSON object string, and list.toString() joins them as [a, b, c, d],
        // which reads as a JSON array.
        val list = ArrayList<String>()
        list.add("{\"name\":\"姓名\",\"value\":\"${name.text}\"}")
        list.add("{\"name\":\"性别\",\"value\":\"${sex}\"}")
        list.add("{\"name\":\"年龄\",\"value\":\"${age.text}\"}")
        list.add("{\"name\":\"身份证号码\",\"value\":\"${id_card.text}\"}")
        val client = OkHttpClient()
        val body = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("execute_name", face_name.text.toString())
            .add("execute_target_photo", imageName)
            .add("execute_end_datetime", select_time.text.toString())
            .add("execute_reason", reason.text.toString())
            .add("execute_target_attribute", list.toString())
            .build()
        val request = Request.Builder().post(body)
            .url(Global.WEBSITE + "appapi/face_execute")
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    showShortToast("布控出错！")
                    // the uploaded photo's file is gone: a retry needs a new one
                    resetUploadFile()
                    loadingDialog.dismiss()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val responseText = response.body!!.string()
                try {
                    val responseJson = JSONObject(responseText)
                    Log.e("111111111111111111", responseText)
                    ActivityManager.checkIsLogin(this@FaceActivity, responseJson)
                    // optInt gives 0 when status is missing, so a reply without it counts as a
                    // failure.
                    val code = responseJson.optInt("status")
                    // Status 1 starts the last request from this background callback thread; the
                    // loading dialog is then left open for sendForBaiduFace to close.
                    if (code == 1) {
                        sendForBaiduFace(responseJson.optString("execute_id"), responseJson.optString("group_id"))
                    }
                    // The server message is shown on success and failure alike.
                    runOnUiThread {
                        val msg = responseJson.optString("msg")
                        showShortToast(msg)
                        if (code != 1) {
                            resetUploadFile()
                            loadingDialog.dismiss()
                        }
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        resetUploadFile()
                        showShortToast("系统出错，请联系管理员！")
                        loadingDialog.dismiss()
                    }
                }
            }
        })
    }

    /**
     * Last step; it needs the execute_id and group_id returned by face_execute's success response.
     */
    private fun sendForBaiduFace(execute_id: String, group_id: String) {
        val client = OkHttpClient()
        val body = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("execute_id", execute_id)
            .add("group_id", group_id)
            .build()
        val request = Request.Builder().post(body)
            .url(Global.WEBSITE + "appapi/baidu_face_communication")
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    showShortToast("访问出错！")
                    resetUploadFile()
                    loadingDialog.dismiss()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val responseText = response.body!!.string()
                Log.e("111111111111111111", responseText)
                try {
                    val responseJson = JSONObject(responseText)
                    ActivityManager.checkIsLogin(this@FaceActivity, responseJson)
                    runOnUiThread {
                        val msg = responseJson.optString("msg")
                        showShortToast(msg)
                        loadingDialog.dismiss()
                        resetUploadFile()
                        // Only success closes the screen; otherwise the form stays filled and only
                        // the photo has to be taken again.
                        if (responseJson.optInt("status") == 1) {
                            finish()
                        }
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        resetUploadFile()
                        showShortToast("系统出错，请联系管理员！")
                        loadingDialog.dismiss()
                    }
                }
            }
        })
    }

    private fun upload() {
        // The compressed copy written by onActivityResult, not the raw imagePath file.
        val file = File(filePath + imageName)
        val fileBody = RequestBody.create("image/*".toMediaTypeOrNull(), file)
        val multipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("uploaded_execute", imageName, fileBody)
            .addFormDataPart("name", myApplication.name)
            .addFormDataPart("address", uploadAddress)
            .build()
        val request = Request.Builder()
            .url(Global.WEBSITE + "applogin/upload_execute")
            .post(multipartBody)
            .build()
        // This request gets its own client with a 10 s connect timeout and a 15 s write timeout
        // for the file body; the two form posts use default clients.
        OkHttpClient.Builder()
            .connectTimeout(10000L, TimeUnit.MILLISECONDS)
            .writeTimeout(15000L, TimeUnit.MILLISECONDS)
            .build()
            .newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        showShortToast("布控出错！")
                        resetUploadFile()
                        loadingDialog.dismiss()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val responseText = response.body!!.string()
                        // The compressed copy is deleted as soon as any response arrives, before
                        // its status or body is checked.
                        File(filePath + imageName).delete()
                        val responseJson = JSONObject(responseText)
                        ActivityManager.checkIsLogin(this@FaceActivity, responseJson)
                        if (responseJson.optInt("status") == 1) {
                            // Chained on the UI thread because faceExecuteInterface reads text
                            // from the form's views.
                            runOnUiThread {
                                faceExecuteInterface()
                            }
                        } else {
                            runOnUiThread {
                                resetUploadFile()
                                showShortToast("布控图片上传失败！")
                                loadingDialog.dismiss()
                            }
                        }
                    } catch (e: JSONException) {
                        runOnUiThread {
                            resetUploadFile()
                            loadingDialog.dismiss()
                            Toast.makeText(applicationContext, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
    }

    private fun checkSubmit(): Boolean {
        if (imagePath == "") {
            showShortToast("请上传布控照片！")
            return false
        }
        if (face_name.text.toString() == "") {
            showShortToast("请填写布控名称！")
            return false
        }
        // Passes only once the date dialog has replaced the initial placeholder text.
        if (select_time.text.toString() == "点击选择日期") {
            showShortToast("请选择日期！")
            return false
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // CAMERA_REQUEST is the one camera() starts the capture with.
        if (resultCode == Activity.RESULT_OK && requestCode == Global.CAMERA_REQUEST) {
            // Size in MiB: a 2,097,152-byte shot gives 2.0 and takes the call with 8, while a
            // 1,048,576-byte one gives 1.0 and takes the call with 1.
            if (File(imagePath).length() / 1024.0 / 1024 > 1.5) {
                PictureCompress.compress(8, imagePath, filePath + imageName)
            } else {
                PictureCompress.compress(1, imagePath, filePath + imageName)
            }
            // The preview shows the compressed copy, which is exactly the file upload will send.
            take_picture.setImageBitmap(BitmapFactory.decodeFile(filePath + imageName))
        } else if (requestCode == Global.CAMERA_REQUEST) {
            // a cancelled capture wrote no file under the names that saveFileName set
            resetUploadFile()
        }
    }

    private fun camera() {
        // haveCamera only matters when no activity resolves the capture intent; below Lollipop it
        // is set to true without a check.
        var haveCamera = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
                val cameraIdList = manager.cameraIdList
                if (cameraIdList.isEmpty() || cameraIdList[0] != null || cameraIdList[1] != null) {
                    haveCamera = true
                }
            } catch (e1: IllegalStateException) {
                e1.printStackTrace()
            } catch (e1: CameraAccessException) {
                e1.printStackTrace()
            }
        } else {
            haveCamera = true
        }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(packageManager) != null || haveCamera) {
            // The file is assigned before createNewFile runs, so saveFileName returns it even when
            // that call throws, and the capture still starts.
            val file = saveFileName()
            file?.let {
                val uri =
                    FileProvider.getUriForFile(applicationContext, "com.evsara.security.provider", it)
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // With EXTRA_OUTPUT the camera app writes the full image to imagePath and returns
                // no bitmap in data, which is why onActivityResult reads the file.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                startActivityForResult(intent, Global.CAMERA_REQUEST)
            }
        }
    }

    private fun saveFileName(): File? {
        // A fresh name for each capture: "faceExecute", a twelve-digit yyMMddHHmmss stamp, a
        // random number from 0 to 9998 without padding, then ".jpg".
        imageName = "faceExecute" + SimpleDateFormat("yyMMddHHmmss").format(Date(System.currentTimeMillis())) + Random().nextInt(
            9999) + ".jpg"
        // The raw shot always goes to the same faceImage.jpg, so each capture overwrites the
        // previous one; only the compressed copy gets the unique name.
        imagePath = filePath + "faceImage.jpg"
        var file: File? = null
        try {
            file = File(imagePath)
            file.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return file
    }

    private fun showShortToast(msg: String) {
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // mClient is always initialised here, since initLocation runs in onCreate.
        mClient.stop()
        ActivityManager.removeActivity(this)
    }

    inner class MyLocationListener : BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation?) {
            location ?: return
            //定位失败的结果不记录地址
            if (62 == location.locType || 63 == location.locType || 67 == location.locType || (location.locType in 162..167)) {
                return
            }
            // Later fixes keep arriving every second but never replace the first address.
            if (first) {
                first = false
                uploadAddress = location.addrStr
            }
        }
    }
}
