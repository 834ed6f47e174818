/*
 * Shows a searchable, paged list of pass records for a date range and lets the user attach a
 * travel-code photo to one record. A search posts the session fields, a name filter and the date
 * range to the record-search endpoint, and the response fills list, which the adapter displays.
 * The load and page fields decide whether a response is appended or replaces the list. Attaching a
 * photo runs camera(), onActivityResult, upload and sendForSuppleRecordTravelCodePhoto in that
 * order, linked by the shared position, travelImage, upTravelImage and url fields. Network
 * callbacks run off the UI thread and pass UI work back through runOnUiThread.
 */
package com.evsara.security.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.adapter.PassHistoryAdapter
import com.evsara.security.bean.PassHistoryBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.PictureCompress
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.DateTimePickerDialog
import com.evsara.security.views.LoadingDialog
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.zhy.autolayout.AutoLayoutActivity

import kotlinx.android.synthetic.main.activity_pass_history.*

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
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * The activity is its own click listener for the header views, and onClick picks the action by
 * comparing view identity.
 */
class PassHistoryActivity : AutoLayoutActivity(), View.OnClickListener {

    private lateinit var myApplication: MyApplication
    private lateinit var dateTimePickerDialog: DateTimePickerDialog
    private lateinit var loadingDialog: LoadingDialog
    private lateinit var passHistoryAdapter: PassHistoryAdapter
    private lateinit var submitImage: ImageView
    private lateinit var submitPhotoDialog: AlertDialog
    /**
     * Backing data for the adapter, which is given this same list object in initView; search
     * results are added here, and notifyDataSetChanged makes them visible.
     */
    private val list = arrayListOf<PassHistoryBean>()
    /**
     * Index in list of the record whose photo is being attached; it is set when the adapter's
     * submit-photo button fires and read again after the upload succeeds, so it must still point
     * at that record then.
     */
    private var position = 0
    /**
     * True while a load-more request is pending: the search then asks for page + 1 and appends
     * instead of clearing; finishRefresh resets it.
     */
    private var load = false
    /**
     * Set on pull-to-refresh and cleared by finishRefresh.
     */
    private var refresh = false
    /**
     * Range bounds are kept as sdf strings; they are sent to the server as they are and parsed
     * back to millis to preset the picker.
     */
    private var startTime = ""
    private var endTime = ""
    /**
     * Which bound the picker edits: 1 is the start, and any other value is the end.
     */
    private var type = 1
    /**
     * Directory for captured and compressed photos, ending in a slash so file names can be
     * appended directly.
     */
    private var filePath = ""
    /**
     * Image name returned by the upload endpoint, sent on as travel_code_photo.
     */
    private var upTravelImage = ""
    /**
     * Local file name of the compressed capture; an empty value means no photo has been taken yet,
     * which blocks submit.
     */
    private var travelImage = ""
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    /**
     * Highest page number received so far; the search response decides how it moves.
     */
    private var page = 1
    /**
     * URL returned by the upload endpoint, written into the record once the supplement call
     * succeeds.
     */
    private var url = ""
    /**
     * Format for the timestamp part of compressed photo names.
     */
    val df = SimpleDateFormat("yyMMddHHmmss")

    /**
     * filePath must be set before initView runs, and the layout must be set before any synthetic
     * view lookup; the ActivityManager registration is undone in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutID())
        ActivityManager.addActivity(this)
        myApplication = application as MyApplication
        filePath = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.path + "/"
        initView()
        initListener()
    }

    private fun initView() {
        loadingDialog = LoadingDialog(this, OkHttpUtils.getInstance())
        passHistoryAdapter = PassHistoryAdapter(this, list, true)
        pass_history_list.adapter = passHistoryAdapter
        endTime = sdf.format(Date())
        // The default range is the last 30 days: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms
        // before now; the L keeps the final product in Long, since it exceeds Int's maximum.
        startTime = sdf.format(Date(System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L))
        tv_start.text = startTime
        tv_end.text = endTime
        dateTimePickerDialog = DateTimePickerDialog(this)
        // The picker returns millis, and the chosen value goes to whichever bound type names, so
        // type must be set before the picker is shown.
        dateTimePickerDialog.setOkListener {
            val time = sdf.format(Date(it))
            if (type == 1) {
                startTime = time
                tv_start.text = startTime
            } else {
                endTime = time
                tv_end.text = endTime
            }
        }
        initSubmitImageDialog()
    }

    /**
     * Builds the photo dialog once and reuses it for every record, so onSubmitPhotoClick resets
     * its preview and state before each show.
     */
    private fun initSubmitImageDialog() {
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.dialog_submit_photo, null)
        submitImage = view.findViewById(R.id.iv_submit_image)
        view.findViewById<Button>(R.id.submit_photo).setOnClickListener {
            if (travelImage == "") {
                ToastUtil.showToast(this, "请拍摄行程码")
                return@setOnClickListener
            }
            // Uploads the compressed file; its name is also used as the multipart file name.
            upload(filePath + travelImage, travelImage)
        }
        view.findViewById<Button>(R.id.cancel_photo).setOnClickListener { submitPhotoDialog.dismiss() }
        // Tapping the preview starts a capture, whose result comes back through onActivityResult.
        submitImage.setOnClickListener { camera() }
        submitPhotoDialog = AlertDialog.Builder(this).setView(view).create()
    }

    private fun initListener() {
        tv_start.setOnClickListener(this)
        tv_end.setOnClickListener(this)
        search_image.setOnClickListener(this)
        back_imageView.setOnClickListener(this)
        tv_search.setOnClickListener(this)
        // The keyboard's done action hides the keyboard and runs the same search as the search
        // buttons.
        search_text.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val manager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                manager.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                sendForNormalTrafficRecordsearch()
                return@setOnEditorActionListener true
            }
            false
        }
        // Opens PassFootActivity for the tapped record's mobile number; the lambda's position
        // parameter shadows the field and does not change it.
        pass_history_list.setOnItemClickListener { parent, view, position, id ->
            val bean = list[position]
            val intent = Intent(this, PassFootActivity::class.java)
            intent.putExtra("mobile", bean.mobile)
            startActivity(intent)
        }
        // Pull-to-refresh reloads page 1, and load-more requests the next page; finishRefresh
        // clears both flags when the request ends.
        refreshLayout.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                refresh = true
                sendForNormalTrafficRecordsearch()
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                load = true
                sendForNormalTrafficRecordsearch()
            }
        })
        // Stores which record the photo is for and clears any earlier capture, so an old image
        // cannot be submitted for this record.
        passHistoryAdapter.setOnSubmitPhotoClickListener(object : PassHistoryAdapter.OnSubmitPhotoClickListener {
            override fun onSubmitPhotoClick(position: Int) {
                this@PassHistoryActivity.position = position
                travelImage = ""
                upTravelImage = ""
                submitImage.setImageResource(R.drawable.take_picture)
                submitPhotoDialog.show()
            }
        })
    }

    /**
     * The page sent is 1 unless load is set, and then it is page + 1; for example, after a
     * successful first page, page is 1, so load-more asks for 2.
     */
    private fun sendForNormalTrafficRecordsearch() {
        loadingDialog.setTitle("搜索中")
        loadingDialog.show()
        val body = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("page", if (load) "${page + 1}" else "1")
            .add("execute_name", search_text.text.toString())
            .add("nortrafficrecord_start_day", startTime)
            .add("nortrafficrecord_end_day", endTime)
            .build()
        OkHttpUtils.use(Global.WEBSITE + "appapi/normal_traffic_recordsearch", body, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    finishRefresh()
                    ToastUtil.showNetErrorToast(this@PassHistoryActivity)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the OkHttp callback thread; the list is filled on the UI thread.
                val content = response.body!!.string()
                // Parsing and list updates run on the UI thread; the inner runOnUiThread calls
                // post the toast, adapter refresh and finishRefresh as a further UI-thread task.
                runOnUiThread { try {
                    val json = JSONObject(content)
                    Log.e("222222222222", json.toString())
                    ActivityManager.checkIsLogin(this@PassHistoryActivity, json)
                    if (json.optInt("status") == 1) {
                        // A fresh search replaces the list and restarts the count from 0, so a
                        // non-empty first page leaves page at 1.
                        if (!load) {
                            list.clear()
                            page = 0
                        }
                        val array = json.getJSONArray("list")
                        // page advances only when rows arrive, so an empty load-more leaves it
                        // unchanged and the next load-more asks for the same page again.
                        if (array.length() != 0) {
                            page++
                        }
                        for (i in 0 until array.length()) {
                            val jsonObject = array.getJSONObject(i)
                            var bitmap: Bitmap? = null
                            // Only the second comma-separated part of img is Base64-decoded into a
                            // thumbnail; an empty img leaves bitmap null.
                            if (jsonObject.optString("img") != "") {
                                val img = jsonObject.optString("img")
                                val bytes = Base64.decode(img.split(",")[1], Base64.DEFAULT)
                                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            }
                            // The raw img string is kept in the bean alongside the decoded bitmap.
                            val bean = PassHistoryBean(
                                jsonObject.optString("push_records_id"),
                                jsonObject.optString("device_name"),
                                jsonObject.optString("mobile"),
                                jsonObject.optString("name"),
                                jsonObject.optString("create_time"),
                                jsonObject.optString("address"),
                                jsonObject.optString("img"),
                                jsonObject.optString("health_code_photo"),
                                jsonObject.optString("travel_code_photo"),
                                jsonObject.optString("company_name"),
                                bitmap
                            )
                            list.add(bean)
                        }
                        runOnUiThread {
                            // An empty result shows a toast whose text differs between load-more
                            // and a fresh search; the adapter is refreshed in both cases.
                            if (array.length() == 0)
                                ToastUtil.showToast(this@PassHistoryActivity, if (load) "没有更多了" else "无通行记录")
                            passHistoryAdapter.notifyDataSetChanged()
                            finishRefresh()
                        }
                    } else {
                        runOnUiThread {
                            ToastUtil.showToast(this@PassHistoryActivity, json.getString("msg"))
                            finishRefresh()
                        }
                    }
                } catch (e: JSONException) {
                    // A JSON parse failure still ends the refresh state, so the loading dialog and
                    // refresh indicators do not stay visible.
                    runOnUiThread {
                        finishRefresh()
                        ToastUtil.showJsonErrorToast(this@PassHistoryActivity)
                    }
                } }
            }
        })
    }

    override fun onClick(v: View) {
        when (v) {
            back_imageView -> finish()
            search_image -> sendForNormalTrafficRecordsearch()
            // type is set before the picker opens, so both the preset value and the OK listener
            // act on the start bound here and on the end bound below.
            tv_start -> {
                type = 1
                showTimePicker()
            }
            tv_end -> {
                type = 2
                showTimePicker()
            }
            tv_search -> {
                sendForNormalTrafficRecordsearch()
            }
        }
    }

    /**
     * Presets the picker with the bound it is about to edit; this relies on startTime and endTime
     * always being in sdf format, which initView and the picker listener ensure.
     */
    private fun showTimePicker() {
        val time = if (type == 1) {
            sdf.parse(startTime)!!.time
        } else {
            sdf.parse(endTime)!!.time
        }
        dateTimePickerDialog.setDateTime(time)
        dateTimePickerDialog.show()
    }

    /**
     * Runs at the end of every search outcome; clearing load and refresh here makes the next
     * request a page-1 search unless load-more sets load again.
     */
    private fun finishRefresh() {
        loadingDialog.dismiss()
        refreshLayout.finishRefreshing()
        refreshLayout.finishLoadmore()
        load = false
        refresh = false
    }

    /**
     * First step of attaching a photo: sends the file as the healthtravel_code part. On success it
     * stores the returned image and url and then calls sendForSuppleRecordTravelCodePhoto from the
     * callback thread; the loading dialog stays up until that second call ends.
     */
    private fun upload(path: String, uploadName: String) {
        loadingDialog.setTitle("上传中")
        loadingDialog.show()
        // OkHttp reads a File body when the request is written, so the compressed file must still
        // exist at that point.
        val requestBody = RequestBody.create("image/*".toMediaTypeOrNull(), File(path))
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("uid", myApplication.uid)
            .addFormDataPart("token", myApplication.token)
            .addFormDataPart("role_type", myApplication.roleType)
            .addFormDataPart("healthtravel_code", uploadName, requestBody)
            .build()
        val callback = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    loadingDialog.dismiss()
                    ToastUtil.showNetErrorToast(applicationContext)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val json = JSONObject(response.body!!.string())
                    Log.e("healthtravel_code", json.toString())
                    ActivityManager.checkIsLogin(this@PassHistoryActivity, json)
                    if (json.optInt("status") == 1) {
                        // Both fields are assigned before the next call reads them, which keeps
                        // the two requests in a fixed order.
                        upTravelImage = json.optString("image")
                        url = json.optString("url")
                        sendForSuppleRecordTravelCodePhoto()
                    } else {
                        runOnUiThread {
                            loadingDialog.dismiss()
                            Toast.makeText(applicationContext, "上传失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        loadingDialog.dismiss()
                        ToastUtil.showJsonErrorToast(applicationContext)
                    }
                }
            }
        }
        OkHttpUtils.use(Global.WEBSITE + "appapi/upload_healthtravel_code", body, callback)
    }

    /**
     * Second step: links the uploaded image name to the record at position through its
     * push_records_id.
     */
    private fun sendForSuppleRecordTravelCodePhoto() {
        val body = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("travel_code_photo", upTravelImage)
            .add("push_records_id", list[position].push_records_id)
            .build()
        OkHttpUtils.use(Global.WEBSITE + "appapi/supple_record_travelcodephoto", body, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    loadingDialog.dismiss()
                    ToastUtil.showNetErrorToast(this@PassHistoryActivity)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val content = response.body!!.string()
                Log.e("11111111111111111", content)
                try {
                    val json = JSONObject(content)
                    ActivityManager.checkIsLogin(this@PassHistoryActivity, json)
                    if (json.optInt("status") == 1) {
                        // On success a copy of the local capture is saved to the shared image
                        // collection, and then the record's travel_code_photo is set to the
                        // uploaded url, so the list shows it without a new search.
                        runOnUiThread {
                            try {
                                val bitmap = BitmapFactory.decodeFile("$filePath$travelImage")
                                // The display name joins uid, the current millis and travel.jpg,
                                // so repeated saves by the same user get different names.
                                val displayName = myApplication.uid + System.currentTimeMillis() + "travel" + ".jpg"
                                val values = ContentValues()
                                values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
                                values.put(MediaStore.Images.Media.DESCRIPTION, displayName)
                                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                                val os = contentResolver.openOutputStream(uri!!)
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)
                                os?.close()
                                // The media-scan broadcast is sent only below Android Q.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
                                }
                            } catch (e: IOException) {
                            }
                            // Runs after the gallery save whether or not the save threw an
                            // IOException.
                            list[position].travel_code_photo = url
                            passHistoryAdapter.notifyDataSetChanged()
                            submitPhotoDialog.dismiss()
                            loadingDialog.dismiss()
                        }
                    } else {
                        runOnUiThread {
                            ToastUtil.showToast(this@PassHistoryActivity, json.getString("msg"))
                            loadingDialog.dismiss()
                        }
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        loadingDialog.dismiss()
                        ToastUtil.showJsonErrorToast(this@PassHistoryActivity)
                    }
                }
            }
        })
    }

    fun getLayoutID(): Int {
        return R.layout.activity_pass_history
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // CAMERA_REQUEST is the request code passed to startActivityForResult in camera().
            if (requestCode == Global.CAMERA_REQUEST) {
                // Builds a unique name from uid, a 12-digit yyMMddHHmmss stamp and a random number
                // from 0 to 9998; for example, uid u1 with random 57 gives u1, then the 12 digits,
                // then 57.jpg.
                val name = (myApplication.uid + df.format(Date(System.currentTimeMillis()))
                        + Random().nextInt(9999) + ".jpg")
                // The camera wrote to the fixed image.jpg; the compressed copy goes to the new
                // name, and that name becomes travelImage.
                val length = File(filePath + "image.jpg").length()
                // This is integer division in KiB: 1,048,576 bytes gives 1024, which is not over
                // the limit, so the 1 branch runs; 1,049,600 bytes gives 1025, so the 4 branch
                // runs.
                if (length / 1024 > 1024) {
                    PictureCompress.compress(4, filePath + "image.jpg", filePath + name)
                } else {
                    PictureCompress.compress(1, filePath + "image.jpg", filePath + name)
                }
                val bitmap = BitmapFactory.decodeFile(filePath + name)
                submitImage.setImageBitmap(bitmap)
                travelImage = name
            }
        }
    }

    /**
     * Creates the fixed output file, shares it through the FileProvider authority with write
     * permission and starts the capture app with Global.CAMERA_REQUEST; nothing starts if
     * saveFileName returns null.
     */
    private fun camera() {
        var frontCameraExist = true
        try {
            val cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cameraIdList: Array<out String> = cameraManager.cameraIdList
            if (cameraIdList.isEmpty() || cameraIdList[0] != null || cameraIdList[1] != null){
                frontCameraExist = false
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // 检测摄像头是否存在
        if (intent.resolveActivity(packageManager) != null || !frontCameraExist){
            val imageFile = saveFileName()
            if (imageFile != null){
                val uri: Uri = FileProvider.getUriForFile(applicationContext, "com.evsara.security.provider", imageFile)
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                startActivityForResult(intent, Global.CAMERA_REQUEST)
            }
        }
    }

    /**
     * Every capture targets the same image.jpg; createNewFile leaves an existing file in place,
     * and an exception during creation is printed while the File object is still returned.
     */
    private fun saveFileName(): File? {
        var file: File? = null
        try {
            file = File(filePath + "image.jpg")
            file.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return file
    }

    /**
     * Removes this activity from ActivityManager, undoing the registration made in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
    }
}
