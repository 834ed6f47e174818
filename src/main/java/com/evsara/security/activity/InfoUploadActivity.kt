/*
 * Runs an event-report screen: the user enters a description and address, picks an event type from
 * a server-loaded spinner, and may attach up to three photos, one video with its first frame, and
 * one voice recording. A Baidu LocationClient sends location fixes; the first usable fix fills the
 * address box, and the latest fix supplies coordinates and the province, city and district names,
 * which are looked up in a local SQLite database. On submit, each attachment is uploaded in its
 * own slot of `check`, and a slot turns true when the server accepts its file. Each success posts
 * a message to `handler`, which sends the final form once every slot is true. Any failed upload
 * cancels the other pending calls, clears the attachments and closes the progress dialog.
 */
package com.evsara.security.activity

import android.Manifest
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.os.PowerManager
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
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
import com.evsara.security.audio.AudioBusiness
import com.evsara.security.audio.MediaBusiness
import com.evsara.security.audio.RecordVoiceInfo
import com.evsara.security.database.DatabaseHelper
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.PictureCompress
import com.evsara.security.utils.RecognizeUtil
import com.evsara.security.utils.ToastUtil
import com.evsara.security.video.VideoCompress
import com.mylhyl.acp.Acp
import com.mylhyl.acp.AcpListener
import com.mylhyl.acp.AcpOptions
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
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class InfoUploadActivity : AutoLayoutActivity(), View.OnClickListener,
    AudioManager.OnAudioFocusChangeListener {
    private var audioManager: AudioManager? = null
    private lateinit var arrayAdapter: ArrayAdapter<String>
    private var bdLocation: BDLocation? = null
    private var hasToken = false
    private var audioBusiness: AudioBusiness? = null
    private var mClient: LocationClient? = null
    private var mTime = 0
    private lateinit var myApplication: MyApplication
    /**
     * Photo slot (0, 1 or 2) being captured. onClick sets it before camera(), and saveFileName and
     * onActivityResult read it to choose the slot's path and name.
     */
    private var position = 0
    /**
     * Recording state used by recordEvent: 0 before recording, 1 while recording, 2 after it
     * finishes. No branch handles 2, so further taps on the record button do nothing.
     */
    private var recordId = 0
    /**
     * Non-null only after recordFinish. Its presence is what makes sendForInfoUpload upload a
     * voice file in slot 5.
     */
    private var recordInfo: RecordVoiceInfo? = null
    private lateinit var uploadDialog: AlertDialog
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * OCR text for photo slots 0, 1 and 2. The three are concatenated in slot order into the
     * description box.
     */
    private var firstText = ""
    private var secondText = ""
    private var thirdText = ""
    /**
     * Spinner labels, with a placeholder at index 0. typeIdList has no placeholder, so spinner
     * position p maps to typeIdList[p - 1]. For example, position 2 reads typeIdList[1].
     */
    private var typeList = ArrayList<String>()
    private var typeIdList = ArrayList<String>()
    private val myLocationListener = MyLocationListener()
    /**
     * Set to false after the first accepted fix, so later fixes never overwrite an address the
     * user has edited.
     */
    private var first = true
    /**
     * Address from the first fix, sent as a form field with every file upload.
     */
    private var uploadAddress = ""
    /**
     * Raw camera output path for each photo slot. upImageFileName holds the name of the compressed
     * copy, and an empty string marks an empty slot.
     */
    private var imageFilePath = arrayListOf("", "", "")
    private var upImageFileName = arrayListOf("", "", "")
    /**
     * Server-side name of the video. An empty string means no video is sent, and sendForInfoUpload
     * then marks slots 3 and 4 done.
     */
    var upVideoFileName = ""
    var videoName = ""
    /**
     * Local name, inside filePath, of the video's first-frame image. It is uploaded in slot 4
     * under videoFirstUpName.
     */
    var videoFirstName = "video.jpg"
    var videoFirstUpName = ""
    /**
     * App-specific external pictures directory ending in "/", set in onCreate. Every local photo,
     * video and frame path is built by prefixing it.
     */
    var filePath = ""
    /**
     * Completion flags for six upload slots: 0–2 photos, 3 video, 4 video first frame, 5 voice. A
     * slot goes false when its file is attached and true when the server accepts it. Example:
     * after two photos are attached the flags are [false,false,true,true,true,true], and the
     * report is sent only after both photo uploads succeed.
     */
    private var check = arrayListOf(true, true, true, true, true, true)

    /**
     * Created as an activity field on the main thread, so reportInformation runs on the UI thread.
     * Every successful upload sends message 0. Only the upload that leaves no false flag gets past
     * checkUpload; earlier ones return.
     */
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 0) {
                if (!checkUpload()) {
                    return
                }
                reportInformation()
            }
        }
    }
    private var voice = ""


    /**
     * Indexed by slot in the same order as check. Slots 3 and 4 share the video message.
     */
    private val uploadFailMessages = arrayListOf(
        "第一张图片上传失败！",
        "第二张图片上传失败！",
        "第三张图片上传失败！",
        "视频上传失败！",
        "视频上传失败！",
        "语音上传失败！"
    )
    /**
     * One OkHttpClient per slot, created by upload. Pending slots' clients are cancelled through
     * their dispatchers when an upload fails or the user cancels the dialog.
     */
    private val clientList: ArrayList<OkHttpClient?> = arrayListOf(null, null, null, null, null, null)

    /**
     * 数据上报之后刷新上报图片等布局
     * @param  无
     * @return 无
     */
    private fun resetUploadFile() {
        imageFilePath = arrayListOf("", "", "")
        upImageFileName = arrayListOf("", "", "")
        upVideoFileName = ""
        videoName = ""
        videoFirstUpName = ""
        // All flags return to true so that no slot counts as pending in the next submission.
        check = arrayListOf(true,true,true,true,true,true)
        findViewById<ImageView>(R.id.add_image1).setImageResource(R.drawable.report_img_pic)
        findViewById<ImageView>(R.id.add_image2).setImageResource(R.drawable.report_img_pic)
        // Slots 2 and 3 are hidden again. onActivityResult reveals each one only after the slot
        // before it is filled.
        findViewById<ImageView>(R.id.add_image2).visibility = View.GONE
        findViewById<ImageView>(R.id.add_image3).setImageResource(R.drawable.report_img_pic)
        findViewById<ImageView>(R.id.add_image3).visibility = View.GONE
        findViewById<ImageView>(R.id.add_video).setImageResource(R.drawable.report_img_video)
        recordInfo = null
    }

    /**
     * 判断文件是否已经全部上传完成
     * @param 无
     * @return 上传完成返回true，否则返回false
     */
    private fun checkUpload(): Boolean {
        // An all-true list, including one with no attachments at all, passes the check.
        for (b in check) {
            if (!b) {
                return false
            }
        }
        return true
    }

    /**
     * 点击事件响应处理
     * @param v view
     * @return 无
     */
    override fun onClick(v: View?) {
        // Compares the tapped view with each view looked up by id. The first match picks the
        // action.
        if (v == findViewById<ImageView>(R.id.record)) {
            recordEvent()
        } else if (v == findViewById<Button>(R.id.info_upload)) {
            if (findViewById<EditText>(R.id.info_address).text.toString() == "") {
                Toast.makeText(applicationContext, "请输入详细地址", Toast.LENGTH_SHORT)
                    .show()
                return
            }
            // An empty id list means the type request failed or returned no types. The spinner
            // then holds only its placeholder.
            if (typeIdList.size == 0) {
                Toast.makeText(applicationContext, "请获取事件类型！", Toast.LENGTH_SHORT).show()
                return
            }
            // Checked before the files go up: the uploads delete them locally.
            if (findViewById<Spinner>(R.id.sp_event_type).selectedItemPosition == 0) {
                ToastUtil.showToast(this, "请选择事件类型")
                return
            }
            sendForInfoUpload()
        } else if (v == findViewById<ImageView>(R.id.add_image1)) {
            // position tells saveFileName and onActivityResult which photo slot the capture
            // belongs to.
            position = 0
            camera()
        } else if (v == findViewById<ImageView>(R.id.add_image2)) {
            position = 1
            camera()
        } else if (v == findViewById<ImageView>(R.id.add_image3)) {
            position = 2
            camera()
        } else if (v == findViewById<ImageView>(R.id.add_video)) {
            video()
        } else if (v == findViewById<AutoLinearLayout>(R.id.back_imageView)) {
            finish()
        }
    }

    /**
     * 发送上报信息
     * @param 无
     * @return 无
     */
    private fun sendForInfoUpload() {
        // A location is required because reportInformation sends coordinates and region ids taken
        // from it.
        if (bdLocation == null) {
            Toast.makeText(applicationContext, "未获取到当前定位！", Toast.LENGTH_SHORT).show()
            return
        }
        // A recording still in progress is finished first, so recordInfo is set and the voice file
        // joins this submission.
        if (recordId == 1) {
            findViewById<ImageView>(R.id.record).setImageResource(R.drawable.report_btn_begin)
            recordFinish()
        }
        // With nothing attached, the form is sent at once without the progress dialog. Only photo
        // slot 0 is tested because slots 1 and 2 become visible only after the slot before them is
        // filled.
        if (upImageFileName[0] == "" && upVideoFileName == "" && recordInfo == null) {
            reportInformation()
            return
        }
        runOnUiThread { uploadDialog.show() }
        // Each filled photo slot uploads its compressed copy from filePath, under the same name
        // used as the server-side file name.
        for (i in upImageFileName.indices) {
            if (upImageFileName[i] != "") {
                upload(filePath + upImageFileName[i], upImageFileName[i], i)
            }
        }
        if (upVideoFileName != "") {
            // video0.mp4 is the fixed output path of both video compression paths.
            upload(filePath + "video0.mp4", upVideoFileName, 3)
            upload(filePath + videoFirstName, videoFirstUpName, 4)
        } else {
            // No video to send (refused, failed or too short to give its first frame): nothing to wait for
            check[3] = true
            check[4] = true
        }
        // The voice name is a 12-digit timestamp, a random number from 0 to 9998 and ".mp3". It is
        // also sent as event_voice in reportInformation, and is empty when nothing was recorded.
        val sdf = SimpleDateFormat("yyMMddHHmmss")
        voice = if (recordInfo != null) {
            sdf.format(Date(System.currentTimeMillis())) + Random().nextInt(9999) + ".mp3"
        } else {
            ""
        }
        if (recordInfo != null) {
            upload(recordInfo!!.path, voice, 5)
        }
    }

    /**
     * 初始化定位
     * @param 无
     * @return 无
     */
    private fun initLocation() {
        // Fixes arrive every 1000 ms in bd09ll coordinates with address details until onDestroy
        // stops the client, so bdLocation always holds the latest accepted fix.
        mClient = LocationClient(this)
        val option = LocationClientOption()
        option.scanSpan = 1000
        option.setCoorType("bd09ll")
        option.setIsNeedAddress(true)
        option.locationMode = LocationClientOption.LocationMode.Hight_Accuracy
        option.isOpenGps = true
        mClient!!.locOption = option
        mClient!!.startIndoorMode()
        mClient!!.registerLocationListener(myLocationListener)
        mClient!!.start()
    }

    /**
     * 处理语音录制事件
     * @param 无
     * @return 无
     */
    private fun recordEvent() {
        // The state becomes 1 before the permission answer arrives, so the button already shows
        // "recording" while the request is pending.
        if (recordId == 0) {
            recordId = 1
            findViewById<TextView>(R.id.record_text).text = "正在录音"
            findViewById<ImageView>(R.id.record).setImageResource(R.drawable.report_btn_stop)
            // startRecord runs only when RECORD_AUDIO is granted.
            Acp.getInstance(this).request(
                AcpOptions.Builder()
                    .setPermissions(Manifest.permission.RECORD_AUDIO)
                    .build(), object : AcpListener {
                    override fun onGranted() {
                        startRecord()
                    }

                    override fun onDenied(permissions: List<String>) {
                        Log.e("msg", "设备权限没拿到")
                    }
                })

        } else if (recordId == 1) {
            // State 2 is final for this activity instance, so only one recording can be made.
            recordId = 2
            findViewById<ImageView>(R.id.record).setImageResource(R.drawable.report_btn_begin)
            recordFinish()
        }
    }

    /**
     * 数据上报
     * @param 无
     * @return 无
     */
    private fun reportInformation() {
        // Checked again here because the handler path reaches this method without going through
        // onClick.
        if (bdLocation == null) {
            Toast.makeText(this, "未获取到当前定位，请稍后重试！", Toast.LENGTH_SHORT).show()
            return
        }
        if (findViewById<Spinner>(R.id.sp_event_type).selectedItemPosition == 0) {
            ToastUtil.showToast(this, "请选择事件类型")
            return
        }
        // Location names become ids in three steps: province by name, city by name and province
        // id, then district by name and city id. A step with no match leaves "0". Later steps then
        // match only rows whose parent id is "0".
        val helper = DatabaseHelper(this, "province.db", null, 1)
        var db = helper.readableDatabase
        var cursor =
            db.query("province", arrayOf("id"), "name=?", arrayOf(bdLocation!!.province), null,null, null)
        var proId = "0"
        if (cursor.moveToNext()) {
            proId = cursor.getString(0)
        }
        cursor.close()
        cursor = db.query(
            "city",
            arrayOf("id"),
            "name=? and provinceId=?",
            arrayOf(bdLocation!!.city, proId),
            null, null, null
        )
        var cityId = "0"
        if (cursor.moveToNext()) {
            cityId = cursor.getString(0)
        }
        cursor.close()
        cursor = db.query(
            "district",
            arrayOf("id"),
            "name=? and cityId=?",
            arrayOf(bdLocation!!.district, cityId),
            null,
            null,
            null
        )
        var districtId = "0"
        if (cursor.moveToNext()) {
            districtId = cursor.getString(0)
        }
        cursor.close()
        db.close()
        helper.close()
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // Filled photo names are joined with commas, skipping empty slots. For example, ["a.jpg",
        // "", "c.jpg"] becomes "a.jpg,c.jpg".
        val sb = StringBuilder()
        for (s in upImageFileName) {
            if (s != "") {
                if (sb.isNotEmpty()) {
                    sb.append(",")
                }
                sb.append(s)
            }
        }
        // Description and address are sent with all spaces and newlines removed.
        val client = OkHttpClient()
        val body = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add(
                "event_content",
                (findViewById<EditText>(R.id.info_text)).text.toString()
                    .replace(" ", "").replace("\n", "")
            )
            .add("event_time", sdf.format(Date(System.currentTimeMillis())))
            .add(
                "event_address",
                (findViewById<EditText>(R.id.info_address)).text.toString()
                    .replace(" ", "").replace("\n", "")
            )
            .add("event_lon", bdLocation!!.longitude.toString())
            .add("event_lat", bdLocation!!.latitude.toString())
            .add("pro_id", proId)
            .add("city_id", cityId)
            .add("district_id", districtId)
            .add("event_img", sb.toString())
            .add("event_voice", voice)
            .add("event_vedio", upVideoFileName)
            .add(
                "event_type",
                typeIdList[findViewById<Spinner>(R.id.sp_event_type).selectedItemPosition - 1]
            )
            .add("event_vedio_img", videoFirstUpName)
            .build()
        client.newCall(
            Request.Builder()
                .url(Global.WEBSITE + "appapi/add_event")
                .post(body).build()
        ).enqueue(
            object :
                Callback {
                // OkHttp calls back on a worker thread, so the reset and the dismissal are posted
                // to the UI thread.
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        resetUploadFile()
                        uploadDialog.dismiss()
                    }
                    ToastUtil.showNetErrorToast(applicationContext)
                }

                // Status 1 closes the activity. Any other status clears the attachments, whose
                // local files the uploads have already deleted, and shows the server's msg.
                override fun onResponse(call: Call, response: Response) {
                    try {
                        val responseString = response.body!!.string()
                        Log.e("111111111111", responseString)
                        val json = JSONObject(responseString)
                        // The parsed response goes to checkIsLogin before the status is read.
                        ActivityManager.checkIsLogin(this@InfoUploadActivity,json)
                        if (json.getInt("status") == 1) {
                            runOnUiThread {
                                Toast.makeText(
                                    applicationContext,
                                    "事件上报成功！",
                                    Toast.LENGTH_SHORT
                                ).show()
                                finish()
                            }
                        } else {
                            runOnUiThread {
                                resetUploadFile()
                                Toast.makeText(
                                    this@InfoUploadActivity,
                                    json.optString("msg"),
                                    Toast.LENGTH_SHORT
                                ).show()
                                uploadDialog.dismiss()
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        runOnUiThread {
                            Toast.makeText(
                                this@InfoUploadActivity,
                                "系统出错，请联系管理员！",
                                Toast.LENGTH_SHORT
                            ).show()
                            uploadDialog.dismiss()
                        }
                    }
                }
            })
    }

    /**
     * 录音完成
     * @param 无
     * @return 无
     */
    private fun recordFinish() {
        // Releases audio focus and stops the recorder, then wraps the recorder's current file in
        // recordInfo. A non-null recordInfo is what sendForInfoUpload treats as a voice
        // attachment.
        audioManager?.abandonAudioFocus(this)
        audioBusiness?.stop()
        findViewById<TextView>(R.id.record_text).text = "录音完成"
        recordInfo = RecordVoiceInfo()
        recordInfo!!.setTime(mTime / 5)
        recordInfo?.path = audioBusiness?.currentFilePath
    }

    /**
     * 开启录音
     * @param 无
     * @return 无
     */
    private fun startRecord() {
        // Slot 5 becomes pending as soon as recording is requested, so the final report waits for
        // the voice upload.
        check[5] = false
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        if (audioManager!!.requestAudioFocus(
                this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        ) {
            // The recorder is prepared only when transient audio focus is granted.
            audioManager!!.unregisterMediaButtonEventReceiver(ComponentName(this, packageName))
            audioBusiness!!.prepareAudio()
        }
    }

    /**
     * 初始化事件监听
     * @param
     * @return 无
     */
    private fun initListener() {
        findViewById<Button>(R.id.info_upload).setOnClickListener(this)
        findViewById<ImageView>(R.id.add_image1).setOnClickListener(this)
        findViewById<ImageView>(R.id.add_image2).setOnClickListener(this)
        findViewById<ImageView>(R.id.add_image3).setOnClickListener(this)
        findViewById<ImageView>(R.id.add_video).setOnClickListener(this)
        findViewById<ImageView>(R.id.record).setOnClickListener(this)
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener(this)
        findViewById<EditText>(R.id.info_text).addTextChangedListener(
            TextChangeListener()
        )
    }

    /**
     * 初始化显示界面
     * @param 无
     * @return 无
     */
    private fun initView() {
        // AudioBusiness gets filePath, so recordings go to the same directory as the photos and
        // video.
        audioBusiness = AudioBusiness.getInstance(filePath)
        // The dialog cannot be dismissed by back or outside taps. Its only button dismisses it and
        // cancels every slot still pending.
        uploadDialog = AlertDialog.Builder(this).setCancelable(false)
            .setPositiveButton("取消上报") { _, _ ->
                uploadDialog.dismiss()
                // Pending slots have a client because their uploads were started by
                // sendForInfoUpload before the dialog appeared.
                for (i in check.indices) {
                    if (!check[i]) {
                        clientList[i]!!.dispatcher.cancelAll()
                    }
                }
            }.create()
        uploadDialog.setView(
            View.inflate(
                this,
                R.layout.info_upload_progress,
                null
            )
        )
        uploadDialog.setTitle("事件上报中(网络较慢会上传较慢，请耐心等待)...")
    }

    /**
     * 文件上传
     * @param file_path 本地文件路径
     * @param upLoadFileName 上传文件名
     * @param slot 文件序号
     * @return 无
     */
    private fun upload(file_path: String, upLoadFileName: String?, slot: Int) {
        val body: RequestBody = RequestBody.create("image/*".toMediaTypeOrNull(), File(file_path))
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "uploaded_event",
                upLoadFileName,
                body
            )
            .addFormDataPart(
                "type",
                if (slot < 3) {
                    "1"
                } else {
                    "0"
                }
            )
            .addFormDataPart("address", uploadAddress)
            .addFormDataPart("name", myApplication.name)
            .build()
        val request = Request.Builder()
            .url(Global.WEBSITE + "applogin/upload_event")
            .post(requestBody)
            .build()
        // A new client is stored per slot so that other slots can cancel it. It uses a 20 s
        // connect timeout and a 15 s write timeout.
        clientList[slot] = OkHttpClient.Builder()
            .connectTimeout(20000, TimeUnit.MILLISECONDS)
            .writeTimeout(15000, TimeUnit.MILLISECONDS)
            .build()
        clientList[slot]!!.newCall(request).enqueue(object : Callback {
            // A network failure in any slot cancels all pending slots, clears the attachments and
            // deletes this slot's local file.
            override fun onFailure(call: Call, e: IOException) {
                for (i in check.indices) {
                    if (!check[i]) {
                        clientList[i]!!.dispatcher.cancelAll()
                    }
                }
                runOnUiThread {
                    resetUploadFile()
                    Toast.makeText(
                        this@InfoUploadActivity,
                        "上传失败！",
                        Toast.LENGTH_SHORT
                    ).show()
                    uploadDialog.dismiss()
                }
                File(file_path).delete()
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // The local file is deleted as soon as any response arrives, before the body
                    // is parsed.
                    File(file_path).delete()
                    val responseString = response.body!!.string()
                    Log.e("upload", responseString)
                    val json = JSONObject(responseString)
                    ActivityManager.checkIsLogin(this@InfoUploadActivity,json)
                    val status = json.optInt("status")
                    if (status == 1) {
                        // Marks this slot done before notifying the handler. Example: with photos
                        // in slots 0 and 1, the first success still leaves a false flag, and the
                        // second makes all flags true and triggers the report.
                        check[slot] = true
                        handler.sendEmptyMessage(0)
                    } else {
                        // A rejection from the server is handled like a network failure, except
                        // that the toast names the failed slot.
                        for (i in check.indices) {
                            if (!check[i]) {
                                clientList[i]!!.dispatcher.cancelAll()
                            }
                        }
                        runOnUiThread {
                            resetUploadFile()
                            uploadDialog.dismiss()
                            Toast.makeText(applicationContext, uploadFailMessages[slot], Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        resetUploadFile()
                        uploadDialog.dismiss()
                        Toast.makeText(
                            applicationContext,
                            "系统出错，请联系管理员！",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })
    }

    /**
     * 响应相机Activity返回的数据
     * @param requestCode 请求码
     * @param resultCode 执行结果返回码
     * @param data intent
     * @return 无
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is processed, so a cancelled capture leaves the slot as it was.
        if (resultCode == RESULT_OK) {
            val sdf = SimpleDateFormat("yyMMddHHmmss")
            when (requestCode) {
                Global.CAMERA_REQUEST -> {
                    // Each capture gets a new upload name, replacing the earlier one when a slot
                    // is retaken.
                    upImageFileName[position] =
                        sdf.format(Date(System.currentTimeMillis())) + Random().nextInt(9999) + ".jpg"
                    // Size is measured in whole MB by integer division. A 5 MB file gives 5 > 4
                    // and is compressed with 8; a 4.9 MB file gives 4 and is compressed with 1.
                    if (File(imageFilePath[position]).length() / 1024 / 1024 > 4) {
                        PictureCompress.compress(
                            8,
                            imageFilePath[position],
                            filePath + upImageFileName[position]
                        )
                    } else {
                        PictureCompress.compress(
                            1,
                            imageFilePath[position],
                            filePath + upImageFileName[position]
                        )
                    }
                    // The preview is decoded from the compressed copy, and the result may be null
                    // if decoding fails.
                    val bitmap: Bitmap? = BitmapFactory.decodeFile(
                        filePath + upImageFileName[position]
                    )
                    check[position] = false
                    // OCR runs only when the selected type's id is "3". The recognized text is
                    // stored for this slot, and all three texts then replace the description.
                    if (findViewById<Spinner>(R.id.sp_event_type).selectedItemPosition != 0) {
                        if (typeIdList[findViewById<Spinner>(R.id.sp_event_type).selectedItemPosition - 1] == "3") {
                            Log.e(
                                "11111111111111",
                                System.currentTimeMillis().toString()
                            )
                            RecognizeUtil.recAccurateBasic(
                                this,
                                filePath + upImageFileName[position]
                            ) { text: String ->
                                Log.e(
                                    "11111111111111",
                                    System.currentTimeMillis().toString()
                                )
                                Log.e("11111111111111", text)
                                when (position) {
                                    0 -> firstText = text
                                    1 -> secondText = text
                                    2 -> thirdText = text
                                }
                                findViewById<EditText>(R.id.info_text).setText(
                                    firstText + secondText + thirdText
                                )
                            }
                        }
                    }
                    // Filling slot 0 or 1 reveals the next slot's add button.
                    when (position) {
                        0 -> {
                            findViewById<ImageView>(R.id.add_image1).setImageBitmap(bitmap)
                            findViewById<ImageView>(R.id.add_image2).visibility = View.VISIBLE
                        }
                        1 -> {
                            findViewById<ImageView>(R.id.add_image2).setImageBitmap(bitmap)
                            findViewById<ImageView>(R.id.add_image3).visibility = View.VISIBLE
                        }
                        2 -> findViewById<ImageView>(R.id.add_image3).setImageBitmap(bitmap)
                    }
                }
                Global.VIDEO_REQUEST -> {
                    // Videos over 100 × 1024 × 1024 = 104857600 bytes are rejected before any slot
                    // is marked pending.
                    if (File(videoName).length().toDouble() > 100 * 1024 * 1024) {
                        Toast.makeText(
                            this,
                            "视频太大，请重新选择，小于100MB！",
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                    // Both video slots become pending before compression starts.
                    check[3] = false
                    check[4] = false
                    if (File(videoName).length().toDouble() > 5 * 1024 * 1024) {//大于5M压缩
                        videoLowCompress(sdf)
                    } else {//不大于5M高质量压缩
                        videoHighCompress(sdf)
                    }
                }
            }
        }
    }

    /**
     * 初始化百度OCR Token
     * @param 无
     * @return 无
     */
    private fun initAccessToken() {
        // On success hasToken becomes true. Errors are shown as a toast posted to the UI thread.
        OCR.getInstance(this).initAccessToken(object : OnResultListener<AccessToken> {
            override fun onResult(result: AccessToken) {
                hasToken = true
            }

            override fun onError(error: OCRError?) {
                runOnUiThread {
                    ToastUtil
                        .showToast(this@InfoUploadActivity, "百度OCR初始化出错，请联系管理员！")
                }
            }
        }, applicationContext)
    }

    /**
     * 弹出高质量的压缩弹窗
     * @param sdf 文件命名用的时间格式
     * @return 无
     */
    private fun videoHighCompress(sdf: SimpleDateFormat) {
        // Shows a non-cancelable progress dialog. The dialog, this activity, sdf and a
        // MediaMetadataRetriever are passed to the high-quality compression listener. The output
        // always goes to filePath + "video0.mp4".
        val mmr = MediaMetadataRetriever()
        val alertDialog = AlertDialog.Builder(this)
            .create().apply {
                setView(
                    View.inflate(
                        this@InfoUploadActivity,
                        R.layout.alert_progress,
                        null
                    )
                )
                setTitle("视频压缩中...")
                setCancelable(false)
                show()
            }
        VideoCompress.compressVideoHigh(
            videoName,
            "${filePath}video0.mp4",
            VideoHighCompressListener(
                alertDialog, this, sdf, mmr
            )
        )
    }

    /**
     * 弹出低质量的压缩弹窗
     * @param sdf 文件命名用的时间格式
     * @return 无
     */
    private fun videoLowCompress(sdf: SimpleDateFormat) {
        // Same as videoHighCompress, but uses low-quality compression and its listener. Chosen for
        // source files over 5 MB.
        val mmr = MediaMetadataRetriever()
        val alertDialog = AlertDialog.Builder(this)
            .create().apply {
                setView(
                    View.inflate(
                        this@InfoUploadActivity,
                        R.layout.alert_progress,
                        null
                    )
                )
                setTitle("视频压缩中...")
                setCancelable(false)
                show()
            }
        VideoCompress.compressVideoLow(
            videoName,
            "${filePath}video0.mp4",
            VideoLowCompressListener(
                alertDialog, this, sdf, mmr
            )
        )
    }

    /**
     * On API 21 and above, camera presence is read from camera2's id list; on older versions it is
     * assumed.
     */
    private fun camera() {
        var hasCamera = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                val cameraManager = getSystemService(
                    CAMERA_SERVICE
                ) as CameraManager
                val cameraIds = cameraManager.cameraIdList
                if (cameraIds.isNotEmpty() && (cameraIds[0] != null || cameraIds[1] != null)) {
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
        // The capture intent is launched when some app can handle it or a camera was found.
        if (intent.resolveActivity(packageManager) != null || hasCamera) {
            // saveFileName records the raw path for the current slot. The FileProvider authority
            // must match the provider the app declares.
            val imageFile = saveFileName()
            if (imageFile != null) {
                val fileUri = FileProvider.getUriForFile(
                    applicationContext,
                    "com.evsara.security.provider", imageFile
                )
                // Write permission lets the camera app write into the app-private file behind the
                // content URI.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
                startActivityForResult(intent, Global.CAMERA_REQUEST)
            }
        }
    }

    /**
     * 获取图片名称
     * @param 无
     * @return 图片名称
     */
    private fun saveFileName(): File? {
        // Names have one-second resolution, so two captures in the same second share a path.
        val sdf = SimpleDateFormat("yyMMddHHmmss")
        imageFilePath[position] = filePath + sdf.format(Date(System.currentTimeMillis())) + ".jpg"
        var imageFile: File? = null
        try {
            // The File is assigned before createNewFile, so it is still returned when
            // createNewFile throws.
            imageFile = File(imageFilePath[position])
            imageFile.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return imageFile
    }

    private fun video() {
        val sdf = SimpleDateFormat("yyMMddHHmmss")
        // videoName is the capture target. onActivityResult reads it to check the size and as the
        // compression source.
        videoName = filePath + sdf.format(Date(System.currentTimeMillis())) + ".mp4"
        var imageFile: File? = null
        try {
            imageFile = File(videoName)
            imageFile.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (imageFile != null) {
            val intent = Intent()
            intent.action = MediaStore.ACTION_VIDEO_CAPTURE
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            val fileUri = FileProvider.getUriForFile(
                applicationContext,
                "com.evsara.security.provider", imageFile
            )
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
            startActivityForResult(intent, Global.VIDEO_REQUEST)
        }
    }

    /**
     * 监听音频焦点
     * @param focusChange -1 焦点丢失
     */
    override fun onAudioFocusChange(focusChange: Int) {
        // Only permanent focus loss releases focus here; transient losses are ignored.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            audioManager?.abandonAudioFocus(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutID())
        ActivityManager.addActivity(this)
        // The !! throws if external storage is unavailable. The trailing "/" lets names be
        // appended directly.
        filePath =
            this.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.absolutePath + "/"
        myApplication = application as MyApplication
        val powerManager = getSystemService(
            Context.POWER_SERVICE
        ) as PowerManager
        // A dim-screen lock that is not reference-counted, so one release undoes any number of
        // acquires.
        wakeLock = powerManager.newWakeLock(
            PowerManager.SCREEN_DIM_WAKE_LOCK,
            "myapp:mywakelock"
        )
        wakeLock?.setReferenceCounted(false)
        initAccessToken()
        val folder = File(filePath)
        if (!folder.exists()) {
            folder.mkdir()
        }
        // The adapter is backed by typeList, so sendForEventType only needs to refill the list and
        // call notifyDataSetChanged.
        arrayAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item, typeList
        )
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.sp_event_type).adapter = arrayAdapter
        findViewById<Spinner>(R.id.sp_event_type).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The placeholder at position 0 triggers nothing.
                if (position == 0) {
                    return
                }
                // Switching to type id "3" runs OCR on every filled photo slot, each result
                // filling its own text field.
                if (typeIdList[position - 1] == "3") {
                    for (i in upImageFileName.indices) {
                        if (upImageFileName[i] != "") {
                            RecognizeUtil.recAccurateBasic(
                                this@InfoUploadActivity,
                                filePath + upImageFileName[i]
                            ) { text: String ->
                                Log.e(
                                    "11111111111111",
                                    System.currentTimeMillis().toString()
                                )
                                Log.e("11111111111111", text)
                                when (i) {
                                    0 -> firstText = text
                                    1 -> secondText = text
                                    2 -> thirdText = text
                                }
                                findViewById<EditText>(R.id.info_text).setText(
                                    firstText + secondText + thirdText
                                )
                            }
                        }
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // The type request is asynchronous. initView creates uploadDialog and audioBusiness before
        // initListener enables the clicks that use them.
        sendForEventType()
        initView()
        initLocation()
        initListener()
    }

    /**
     * 获取事件类型列表
     * @param 无
     * @return 无
     */
    private fun sendForEventType() {
        val body = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .build()
        OkHttpUtils.use(Global.WEBSITE + "appapi/get_event_type",
            body, object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    showNetError()
                }

                // Both lists are rebuilt from scratch with the placeholder first. A status other
                // than 1 leaves only the placeholder and an empty id list, which onClick then
                // blocks.
                override fun onResponse(call: Call, response: Response) {
                    val responseString = response.body!!.string()
                    Log.e("sendForEventType", responseString)
                    try {
                        val json = JSONObject(responseString)
                        typeIdList.clear()
                        typeList.clear()
                        typeList.add("选择事件类型")
                        if (json.optInt("status") == 1) {
                            val eventTypeList = json.optJSONArray("event_type_list")
                            if (eventTypeList != null) {
                                for (i in 0 until eventTypeList.length()) {
                                    val eventType = eventTypeList.getJSONObject(i)
                                    typeList.add(eventType.optString("event_type_name"))
                                    typeIdList.add(eventType.optString("id"))
                                }
                            }
                        }
                        runOnUiThread {
                            arrayAdapter.notifyDataSetChanged()
                            // After the refresh the spinner returns to the placeholder, so the
                            // user has to pick a type again.
                            findViewById<Spinner>(R.id.sp_event_type).setSelection(0)
                        }
                    } catch (e: JSONException) {
                        showJsonError()
                    }
                }
            })
    }

    /**
     * 响应网络出错
     * @param 无
     * @return 无
     */
    private fun showNetError() {
        runOnUiThread {
            ToastUtil.showNetErrorToast(
                this@InfoUploadActivity
            )
        }
    }

    /**
     * 响应json数据解析出错
     * @param 无
     * @return 无
     */
    private fun showJsonError() {
        runOnUiThread {
            ToastUtil.showJsonErrorToast(
                this@InfoUploadActivity
            )
        }
    }

    override fun onResume() {
        super.onResume()
        if (wakeLock != null) {
            // Acquired with a timeout of 600000 ms (10 minutes) each time the screen resumes.
            wakeLock!!.acquire(600000L)
        }
    }

    override fun onPause() {
        super.onPause()
        // Released on pause. Because the lock is not reference-counted, this undoes the acquire
        // from onResume.
        if (wakeLock != null) {
            wakeLock!!.release()
        }
        audioManager?.abandonAudioFocus(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the wake lock and media and recording resources and stops location updates. The
        // activity is then removed from ActivityManager, which onCreate registered it with.
        wakeLock?.let { wakeLock!!.release() }
        wakeLock = null
        MediaBusiness.release()
        audioBusiness?.release()
        mClient?.stop()
        mClient = null
        ActivityManager.removeActivity(this)
    }

    private fun getLayoutID(): Int {
        return R.layout.activity_info_upload
    }

    /**
     * 定位监听
     */
    inner class MyLocationListener : BDAbstractLocationListener() {
        /**
         * Null fixes and fixes whose locType is 62, 63, 67 or from 162 to 167 are dropped, keeping
         * the previous bdLocation. Each other fix replaces it, and only the first one fills the
         * address box and uploadAddress.
         */
        override fun onReceiveLocation(location: BDLocation?) {
            if(location == null){
                return
            }
            if (62 == location.locType || 63 == location.locType || 67 == location.locType || (162 <= location.locType && location.locType < 168)) {
                return
            }
            bdLocation = location
            if (first) {
                runOnUiThread {
                    findViewById<EditText>(R.id.info_address).setText(
                        location.addrStr,
                        TextView.BufferType.EDITABLE
                    )
                }
                uploadAddress = location.addrStr
                first = false
            }
        }
    }
}
