/*
 * Lets the user photograph a face, upload the compressed photo, and run a server-side face search
 * whose result is shown in a dialog. camera() and saveFileName() choose the file names and launch
 * the camera. onActivityResult() compresses the shot and previews it. submitSearch() checks the
 * input and calls upload(), which sends the file in a multipart post. Only when that reply has
 * status 1 does sendForSubmit() post a search form naming the same imageName together with the
 * latest location fix. MyLocationListener feeds bdLocation and the address field from a location
 * client that starts in onCreate and stops in onDestroy.
 */
package com.evsara.security.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.bumptech.glide.Glide
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.PictureCompress
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout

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
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class FaceSearchActivity : AutoLayoutActivity() {

    /**
     * App-specific external pictures directory with a trailing slash; assigned in onCreate, so
     * every path built from it must come later.
     */
    private lateinit var filePath: String
    /**
     * Where the camera writes its full-size shot; always filePath + "faceImage.jpg", so each
     * capture overwrites the last one.
     */
    private var imagePath = ""
    /**
     * Name of the compressed copy under filePath and of the uploaded file; an empty string means
     * no photo is ready, which is what submitSearch tests.
     */
    private var imageName = ""
    /**
     * Decoded compressed photo; assigned in onActivityResult and shown again beside the match in
     * the result dialog.
     */
    private lateinit var bitmap: Bitmap
    /**
     * Built once in onCreate, shown by submitSearch and dismissed on each ending path of the two
     * requests.
     */
    private lateinit var loadingDialog: AlertDialog
    private lateinit var myApplication: MyApplication
    private val myLocationListener = MyLocationListener()
    /**
     * Address of the first accepted fix only; it is sent with the upload and is not changed by
     * later fixes or by edits to the address field.
     */
    private var uploadAddress = ""
    /**
     * Latest accepted fix; it stays null until the listener accepts one, and sendForSubmit stops
     * early while it is null.
     */
    private var bdLocation: BDLocation? = null
    private lateinit var mClient: LocationClient
    /**
     * True until the first accepted fix has filled the address field.
     */
    private var first = true

    /**
     * Clears both names and restores the placeholder image, so submitSearch refuses to run until a
     * new photo is taken.
     */
    private fun resetUploadFile() {
        imagePath = ""
        imageName = ""
        this.findViewById<ImageView>(R.id.take_picture).setImageResource(R.drawable.take_picture)
    }

    /**
     * filePath is set before any click can build a path from it; location updates start last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_search)
        filePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.absolutePath + "/"
        ActivityManager.addActivity(this)
        myApplication = application as MyApplication
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.submit).setOnClickListener {
            submitSearch()
        }
        loadingDialog = AlertDialog.Builder(this)
            .setView(ProgressBar(this))
            .setTitle("布控搜索中...")
            .create()
        findViewById<ImageView>(R.id.take_picture).setOnClickListener { camera() }
        initLocation()
    }

    /**
     * Both guards return before the loading dialog appears, so no request is made without a photo
     * and a non-empty address field.
     */
    private fun submitSearch() {
        if (imageName == "") {
            showShortToast("请拍摄要查询的照片！")
            return
        }
        if (this.findViewById<EditText>(R.id.address).text.toString() == "") {
            showShortToast("请输入地址！")
            return
        }
        loadingDialog.show()
        upload()
    }

    /**
     * Step one of two: posts the compressed file under part name "uploaded_execute" with the user
     * name and uploadAddress. The client gets a 10 s connect and 15 s write timeout. Callbacks
     * arrive off the main thread, so every UI change goes through runOnUiThread.
     */
    private fun upload() {
        val fileBody = File(filePath + imageName).asRequestBody("image/*".toMediaTypeOrNull())
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("uploaded_execute", imageName, fileBody)
            .addFormDataPart("name", myApplication.name)
            .addFormDataPart("address", uploadAddress)
            .build()

        val request = Request.Builder()
            .url(Global.WEBSITE + "applogin/upload_execute")
            .post(requestBody)
            .build()

        OkHttpClient.Builder()
            .connectTimeout(10000, TimeUnit.MILLISECONDS)
            .writeTimeout(15000, TimeUnit.MILLISECONDS)
            .build()
            .newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    File(filePath + imageName)
                    runOnUiThread {
                        this@FaceSearchActivity.resetUploadFile()
                        showShortToast("搜索出错！")
                        loadingDialog.dismiss()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        // The local copy is deleted as soon as any reply arrives, before parsing,
                        // so every later failure path must reset the photo.
                        File(filePath + imageName).delete()
                        // The body can be read only once; the whole text is kept for logging and
                        // parsing.
                        val result = response.body!!.string()
                        Log.e("upload", result)
                        val jsonObject = JSONObject(result)
                        ActivityManager.checkIsLogin(
                            this@FaceSearchActivity,
                            jsonObject
                        )
                        // Status 1 moves to step two; the loading dialog stays up until that
                        // request ends.
                        if (jsonObject.optInt("status") == 1) {
                            runOnUiThread {
                                sendForSubmit()
                            }
                        } else {
                            runOnUiThread {
                                this@FaceSearchActivity.resetUploadFile()
                                showShortToast("搜索图片上传失败！")
                                loadingDialog.dismiss()
                            }
                        }
                    } catch (e: JSONException) {
                        runOnUiThread {
                            this@FaceSearchActivity.resetUploadFile()
                            loadingDialog.dismiss()
                            Toast.makeText(applicationContext, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
    }

    /**
     * Step two: posts the user fields, the imageName used in the upload, the current local time to
     * the second, the typed address (which may differ from uploadAddress) and the latest lat/lon.
     */
    private fun sendForSubmit() {
        if (this.bdLocation == null) {
            runOnUiThread {
                // the photo was uploaded and its local copy deleted: a new photo is needed
                resetUploadFile()
                showShortToast("未获取到位置信息，请稍后重试！")
                loadingDialog.dismiss()
            }
            return
        }
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val client = OkHttpClient()
        val formBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("search_photo", imageName)
            .add("search_date_time", format.format(Date(System.currentTimeMillis())))
            .add("address", this.findViewById<EditText>(R.id.address).text.toString())
            .add("lat", this.bdLocation!!.latitude.toString())
            .add("lon", this.bdLocation!!.longitude.toString())
            .build()

        val request = Request.Builder()
            .post(formBody)
            .url(Global.WEBSITE + "appapi/search_bdface")
            .build()

        client.newCall(request)
            .enqueue(object : Callback {
                // Transport failure: clears imageName and the preview but leaves imagePath and
                // bitmap as they are.
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        this@FaceSearchActivity.imageName = ""
                        this@FaceSearchActivity.findViewById<ImageView>(R.id.take_picture)
                            .setImageResource(R.drawable.take_picture)
                        showShortToast("搜索出错！")
                        loadingDialog.dismiss()
                    }
                }

                // The body is read outside the try, so only JSON parse errors reach the catch
                // below.
                override fun onResponse(call: Call, response: Response) {
                    val result = response.body!!.string()
                    Log.e("111111111111111", result)
                    try {
                        val jsonObject = JSONObject(result)
                        ActivityManager.checkIsLogin(this@FaceSearchActivity, jsonObject)
                        val status = jsonObject.optInt("status")
                        if (status == 1) {
                            // Each attribute row fills the width, with a 20 px left, right and
                            // bottom margin.
                            val layoutParams = AutoLinearLayout.LayoutParams(
                                AutoLinearLayout.LayoutParams.MATCH_PARENT,
                                AutoLinearLayout.LayoutParams.WRAP_CONTENT
                            )
                            layoutParams.setMargins(20, 0, 20, 20)
                            // Width 0 with weights 1 and 2 splits a row one third for the name and
                            // two thirds for the value.
                            val nameParams = AutoLinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            nameParams.weight = 1f
                            val valueParams = AutoLinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            valueParams.weight = 2f
                            val dialogView = LayoutInflater.from(this@FaceSearchActivity)
                                .inflate(R.layout.dialog_face_search, null, false)
                            var score = jsonObject.optString("score")
                            // Keeps at most the first four characters, e.g. "87.6543" becomes "87.6".
                            score = score.take(4)
                            dialogView.findViewById<TextView>(R.id.score).text = score
                            // A score that parses above 75 shows the abnormal marker, e.g. "87.6"
                            // shows it and "70.1" does not; text that does not parse counts as 0.0
                            // and hides it.
                            if ((score.toDoubleOrNull() ?: 0.0) > 75) {
                                dialogView.findViewById<TextView>(R.id.abnormal).visibility =
                                    View.VISIBLE
                            }
                            val searchImage = dialogView.findViewById<ImageView>(R.id.search_image)
                            searchImage.setImageBitmap(this@FaceSearchActivity.bitmap)
                            // Only role type "1" sees the execute_reason row.
                            if (myApplication.roleType == "1") {
                                val reason = jsonObject.optString("execute_reason")
                                dialogView.findViewById<TextView>(R.id.reason).text = reason
                                dialogView.findViewById<AutoLinearLayout>(R.id.reason_layout).visibility =
                                    View.VISIBLE
                            }
                            // A missing or empty array adds no attribute section; otherwise each
                            // element becomes one name/value row in a vertical block.
                            val jsonArray = jsonObject.optJSONArray("execute_target_attribute")
                            if (jsonArray != null && jsonArray.length() != 0) {
                                val layout = AutoLinearLayout(this@FaceSearchActivity)
                                layout.orientation = AutoLinearLayout.VERTICAL
                                layout.layoutParams = layoutParams
                                for (i in 0 until jsonArray.length()) {
                                    // Each element is parsed again from its string form, so an
                                    // element that is not JSON object text throws JSONException,
                                    // which the catch below handles.
                                    val attribute = JSONObject(jsonArray.get(i).toString())
                                    val name = attribute.optString("name")
                                    // ID card numbers are only shown to role type "1"
                                    if (name == "身份证号码" && myApplication.roleType != "1")
                                        continue
                                    val item = AutoLinearLayout(this@FaceSearchActivity)
                                    item.layoutParams = layoutParams
                                    val textViewName = TextView(this@FaceSearchActivity)
                                    textViewName.textSize = 16f
                                    textViewName.gravity = Gravity.CENTER
                                    textViewName.layoutParams = nameParams
                                    textViewName.text = attribute.optString("name")
                                    val textViewValue = TextView(this@FaceSearchActivity)
                                    textViewValue.text = attribute.optString("value")
                                    textViewValue.gravity = Gravity.CENTER
                                    textViewValue.textSize = 16f
                                    textViewValue.layoutParams = valueParams
                                    item.addView(textViewName)
                                    item.addView(textViewValue)
                                    layout.addView(item)
                                }
                                dialogView.findViewById<AutoLinearLayout>(R.id.layout)
                                    .addView(layout)
                            }
                            // The portrait load and the dialog run on the UI thread; the dialog
                            // cannot be cancelled, so only its button closes it.
                            runOnUiThread {
                                Glide.with(applicationContext)
                                    .load(jsonObject.optString("execute_features_photo"))
                                    .into(dialogView.findViewById<ImageView>(R.id.database_portrait))
                                AlertDialog.Builder(this@FaceSearchActivity)
                                    .setCancelable(false)
                                    .setView(dialogView)
                                    .setPositiveButton("确定") { dialog, _ ->
                                        dialog.dismiss()
                                    }.create().show()
                            }
                        }
                        // Runs for every parsed reply, after the dialog is queued when status is
                        // 1: clears the photo, shows the server's msg as a toast and dismisses the
                        // loading dialog, so the toast and the result dialog both appear on
                        // success.
                        runOnUiThread {
                            if (status != 1) {
                                resetUploadFile()
                            }
                            this@FaceSearchActivity.imageName = ""
                            this@FaceSearchActivity.findViewById<ImageView>(R.id.take_picture)
                                .setImageResource(R.drawable.take_picture)
                            showShortToast(jsonObject.optString("msg"))
                            loadingDialog.dismiss()
                        }
                    } catch (e: JSONException) {
                        runOnUiThread {
                            this@FaceSearchActivity.imageName = ""
                            this@FaceSearchActivity.resetUploadFile()
                            this@FaceSearchActivity.findViewById<ImageView>(R.id.take_picture)
                                .setImageResource(R.drawable.take_picture)
                            showShortToast("系统出错，请联系管理员！")
                            loadingDialog.dismiss()
                        }
                    }

                }
            })
    }

    /**
     * Asks for a fix every 1000 ms in bd09ll coordinates with GPS on and addresses included, since
     * the listener reads addrStr; the listener is registered before start().
     */
    private fun initLocation() {
        mClient = LocationClient(this)
        val locationClientOption = LocationClientOption()
        locationClientOption.setScanSpan(1000)
        locationClientOption.setCoorType("bd09ll")
        locationClientOption.setIsNeedAddress(true)
        locationClientOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy)
        locationClientOption.setOpenGps(true)
        mClient.locOption = locationClientOption
        mClient.startIndoorMode()
        mClient.registerLocationListener(myLocationListener)
        mClient.start()
    }

    /**
     * Only a successful camera result is handled. The size is integer division, e.g. 2,500,000
     * bytes gives 2441 KB and then 2 MB, which is > 1.5, so mode 8 is used; 1,900,000 bytes gives
     * 1 MB and mode 1. The compressed copy goes to filePath + imageName and is decoded for the
     * preview.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == Global.CAMERA_REQUEST) {
            val fileSize = File(imagePath).length() / 1024 / 1024
            if (fileSize.toDouble() > 1.5) {
                PictureCompress.compress(8, this.imagePath, filePath + imageName)
            } else {
                PictureCompress.compress(1, this.imagePath, filePath + imageName)
            }
            bitmap = BitmapFactory.decodeFile(this.filePath + imageName)
            this.findViewById<ImageView>(R.id.take_picture).setImageBitmap(bitmap)
        }
    }

    /**
     * Checks for a camera, creates the output file and launches the capture intent, with the
     * result handled in onActivityResult under Global.CAMERA_REQUEST.
     */
    private fun camera() {
        var hasCamera = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                val manager = getSystemService(CAMERA_SERVICE) as CameraManager
                val cameraIds = manager.cameraIdList
                if (cameraIds.isEmpty()) {
                    hasCamera = true
                } else if (cameraIds[0] != null || cameraIds[1] != null) {
                    hasCamera = true
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            } catch (e: CameraAccessException) {
                e.printStackTrace()
            }
        } else {
            hasCamera = true
        }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The intent is started if a camera app resolves or if hasCamera was set above.
        if (intent.resolveActivity(packageManager) != null || hasCamera) {
            val file = saveFileName()
            file?.let {
                // The FileProvider authority string must match the provider declared for this app,
                // or getUriForFile fails.
                val uri = FileProvider.getUriForFile(applicationContext, "com.evsara.security.provider", it)
                // Lets the camera app write into the content URI of the app-private file.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // EXTRA_OUTPUT makes the camera save the full image to the URI instead of
                // returning a thumbnail.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                startActivityForResult(intent, Global.CAMERA_REQUEST)
            }
        }
    }

    /**
     * Picks a new imageName, "faceSearch" plus a 12-digit yyMMddHHmmss stamp plus a random 0–9998
     * plus ".jpg", and points imagePath at the shared raw file.
     */
    private fun saveFileName(): File? {
        val format = SimpleDateFormat("yyMMddHHmmss")
        imageName = "faceSearch" + format.format(Date(System.currentTimeMillis())) + Random().nextInt(
            9999
        ) + ".jpg"
        imagePath = filePath + "faceImage.jpg"
        // The File is assigned before createNewFile, so after a failed create it is still returned
        // non-null; createNewFile also returns false without error when the file already exists.
        var file: File? = null
        try {
            file = File(imagePath)
            file.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return file
    }

    /**
     * Uses the application context, so the toast does not hold a reference to this activity.
     */
    private fun showShortToast(msg: String) {
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Inner class so it can write bdLocation, uploadAddress and first and reach the address field
     * directly.
     */
    inner class MyLocationListener : BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation?) {
            if (location == null) {
                return
            }
            // Ignore results whose location type codes mark a failed fix
            if (62 == location.getLocType() ||
                63 == location.getLocType() ||
                67 == location.getLocType()
            ) {
                return
            }
            // Location types 162 through 167 inclusive are also ignored.
            if (162 <= location.getLocType() && location.getLocType() < 168) {
                return
            }
            bdLocation = location
            // Only the first accepted fix fills the field and uploadAddress, so later fixes never
            // overwrite what the user typed; they only update bdLocation.
            if (first) {
                findViewById<EditText>(R.id.address)
                    .setText(location.addrStr, TextView.BufferType.EDITABLE)
                first = false
                uploadAddress = location.addrStr
            }
        }
    }

    /**
     * Stops location updates started in initLocation and removes this activity from the list it
     * joined in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
        mClient.stop()
    }
}
