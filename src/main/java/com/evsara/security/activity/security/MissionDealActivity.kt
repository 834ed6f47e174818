/*
 * Drives one security order through its handling screen: first reporting arrival, then closing or
 * deferring the order with up to three photos, one video and one voice recording as evidence.
 * Attachments are captured through camera intents and a recorder, then compressed into the
 * external pictures directory. On submit, upload posts each attachment with its own OkHttp client.
 * The five-slot check list ties these steps together: a false slot still waits for upload, each
 * successful upload sets its slot back and messages the main-thread handler, and once every slot
 * is true sendForDealMission posts the order status with the uploaded file names. A failed upload
 * or request cancels the pending clients, deletes their files, resets the attachments and rolls
 * type back.
 */
package com.evsara.security.activity.security

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.os.PowerManager
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.model.LatLng
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.audio.AudioBusiness
import com.evsara.security.audio.MediaBusiness
import com.evsara.security.audio.RecordVoiceInfo
import com.evsara.security.bean.OrderBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.PictureCompress
import com.evsara.security.video.VideoCompress
import com.mylhyl.acp.Acp
import com.mylhyl.acp.AcpListener
import com.mylhyl.acp.AcpOptions
import com.zhy.autolayout.AutoLinearLayout

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random
import java.util.concurrent.TimeUnit

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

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

class MissionDealActivity : AppCompatActivity(), View.OnClickListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Upload slots 0 to 2 are the photos, 3 is the video and 4 is the voice recording; true means
     * nothing is pending for that slot. For example, [true, false, true, true, true] means the
     * second photo still waits, so checkUpload returns false.
     */
    private val check = arrayListOf(true, true, true, true, true)
    private var recordState = 0
    /**
     * Photo slot 0..2 chosen by the last tapped add_image view. saveFileName and onActivityResult
     * both index by it, so it must not change between starting the camera and receiving its
     * result.
     */
    private var position = 0
    private var mTime = 0
    private var recordInfo: RecordVoiceInfo? = null
    /**
     * Server file name for the voice recording, built in uploadFile and sent by
     * sendForDealMission; it stays empty when nothing was recorded.
     */
    private var voice = ""
    /**
     * Server name of the compressed video, set only when compression succeeds; non-empty means
     * filePath + video0.mp4 holds a video to upload.
     */
    var upVideoFileName = ""
    /**
     * Full path of the raw captured video that the camera writes into; the compressors read from
     * it.
     */
    var videoName = ""
    /**
     * Raw camera output path per photo slot; the compressed copy lives at filePath plus the
     * matching upImageFileName entry.
     */
    private var imageFilePath = arrayListOf("", "", "")
    /**
     * Server name per photo slot, which is also the file name of its compressed copy under
     * filePath; an empty entry means the slot has no photo.
     */
    private var upImageFileName = arrayListOf("", "", "")
    /**
     * Directory ending in a slash, so names can be appended directly; set in onCreate before
     * anything reads it.
     */
    var filePath = ""
    private lateinit var tel: String
    private lateinit var name:String
    private var mClient: LocationClient? = null
    /**
     * Lets only the first accepted location fix set uploadAddress.
     */
    private var first = true
    /**
     * Address text sent with each upload; it stays empty if no accepted fix arrived before
     * uploading.
     */
    private var uploadAddress = ""
    /**
     * One client per upload slot, indexed like check, so cancelAllClient can cancel just that
     * slot's calls; entries stay null until upload fills them.
     */
    private val clientList = arrayListOf<OkHttpClient?>(null, null, null, null, null)

    /**
     * Receives fixes from the client started in initLocation and keeps the address of the first
     * usable one.
     */
    inner class MyLocationListener : BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation?) {
            if (location == null) return
            // skip failed fixes (62, 63, 67) and server errors (162..167)
            if (62 != location.locType &&
                    63 != location.locType &&
                    67 != location.locType) {
                // Clearing first here means later fixes never overwrite the address.
                if (location.locType !in 162..167 && first) {
                    first = false
                    uploadAddress = location.addrStr
                }
            }
        }
    }

    /**
     * Starts a location client that asks for addresses in bd09ll coordinates with a 1000 ms scan
     * span; it keeps running until onDestroy stops it.
     */
    private fun initLocation() {
        mClient = LocationClient(this)
        val option = LocationClientOption()
        option.setScanSpan(1000)
        option.setCoorType("bd09ll")
        option.setIsNeedAddress(true)
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy)
        option.openGps = true
        mClient?.locOption = option
        mClient?.startIndoorMode()
        // myLocationListener is declared further down, but property initializers run at
        // construction, before onCreate calls this, so it is already set.
        mClient?.registerLocationListener(myLocationListener)
        mClient?.start()
    }

    /**
     * Progress dialog shown while attachments upload; it is built in initView, so it is null
     * before onCreate.
     */
    private var uploadDialog: AlertDialog ?= null

    private val myLocationListener = MyLocationListener()

    /**
     * Order status this screen works toward: "1" shows the arrive layout, arrive_position sets
     * "2", and already_del and already_delay set "3" and "4". Failure handlers roll it back, and
     * the back key returns it to the caller.
     */
    private lateinit var type: String

    private lateinit var orderBean: OrderBean

    private lateinit var myApplication: MyApplication

    /**
     * Keeps the screen on while the user captures and uploads.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Fetched in startRecord and null until a recording starts, which is why the abandon calls use
     * safe calls.
     */
    private var am: AudioManager? = null

    /**
     * Recorder created in initView with filePath as its directory.
     */
    private var mAudioManage: AudioBusiness? = null

    /**
     * Expects a "data" bundle holding a serializable OrderBean under "data", plus "tel" and "name"
     * extras; the non-null assertions throw if any is missing. filePath is set before initView
     * because the recorder is created there with that directory.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutID())

        filePath = "${this.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.path}/"

        val bundle = intent.getBundleExtra("data")
        orderBean = bundle!!.getSerializable("data") as OrderBean
        type = orderBean.status
        tel = intent.getStringExtra("tel")!!
        name = intent.getStringExtra("name")!!
        myApplication = application as MyApplication

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "myapp:mywakelock")
        // Not reference counted, so one release frees the lock however many times onResume
        // acquired it.
        wakeLock?.setReferenceCounted(false)

        initView()
        initListener()
        initLocation()
    }

    override fun onResume() {
        super.onResume()
        // 10 * 60 * 1000 = 600000 ms, so the lock lapses after ten minutes even if onPause never
        // runs.
        wakeLock?.acquire(10 * 60 *1000L /*10 minutes*/)
    }

    override fun onPause() {
        super.onPause()
        wakeLock?.release()
        // Giving up focus and pausing playback means no sound continues while the screen is
        // hidden.
        am?.abandonAudioFocus(this)
        if (MediaBusiness.isPlaying()) {
            MediaBusiness.pause()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        wakeLock?.release()
        wakeLock = null
        MediaBusiness.release()
        mAudioManage?.release()
        mClient?.stop()
    }

    private fun getLayoutID(): Int = R.layout.activity_mission_deal

    /**
     * Every clickable view routes to onClick, which tells the views apart by comparing v with
     * fresh findViewById lookups.
     */
    private fun initListener() {
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener(this)
        findViewById<Button>(R.id.arrive_position).setOnClickListener(this)
        findViewById<Button>(R.id.start_nav).setOnClickListener(this)
        findViewById<Button>(R.id.already_del).setOnClickListener(this)
        findViewById<Button>(R.id.already_delay).setOnClickListener(this)
        findViewById<ImageView>(R.id.add_image1).setOnClickListener(this)
        findViewById<ImageView>(R.id.add_image2).setOnClickListener(this)
        findViewById<ImageView>(R.id.add_image3).setOnClickListener(this)
        findViewById<ImageView>(R.id.add_video).setOnClickListener(this)
        findViewById<ImageView>(R.id.record).setOnClickListener(this)
    }

    private fun initView() {
        // Status "1" shows the arrival step; any other status goes straight to the handling form.
        if (orderBean.status == "1") {
            findViewById<AutoLinearLayout>(R.id.arrive_layout).visibility = View.VISIBLE
        } else findViewById<AutoLinearLayout>(R.id.mission_deal).visibility = View.VISIBLE
        mAudioManage = AudioBusiness.getInstance(filePath)
        findViewById<TextView>(R.id.mission_type).text = orderBean.event_type
        findViewById<TextView>(R.id.mission_name).text = orderBean.security_name
        findViewById<TextView>(R.id.mission_time).text = orderBean.create_time
        // Built once and reused for every submit; it is not cancelable, so the user can't dismiss
        // it while uploads run.
        uploadDialog = AlertDialog.Builder(this).setCancelable(false).create()
        uploadDialog?.setView(View.inflate(this, R.layout.info_upload_progress, null))
        uploadDialog?.setTitle("事件处理中(网络较慢会上传较慢，请耐心等待)...")
    }

    /**
     * Arrival submits only the status. The handle and delay buttons first upload the attachments,
     * and the order request follows once every upload finishes.
     */
    override fun onClick(v: View?) {
        when(v) {
            // Unlike the back key in onKeyDown, this finishes without setting a result.
            findViewById<AutoLinearLayout>(R.id.back_imageView) -> {finish()}
            findViewById<Button>(R.id.arrive_position) -> {
                type = "2"
                sendForDealMission()
            }
            findViewById<Button>(R.id.already_del) -> {
                type = "3" //发送请求
                uploadFile()
            }
            findViewById<Button>(R.id.already_delay) -> {
                type = "4" //发送请求
                uploadFile()
            }
            findViewById<Button>(R.id.start_nav) -> {startNav()}
            findViewById<ImageView>(R.id.record) -> {recordEvent()}
            // position picks the slot that the camera result fills.
            findViewById<ImageView>(R.id.add_image1) -> {position = 0; camera()}
            findViewById<ImageView>(R.id.add_image2) -> {position = 1; camera()}
            findViewById<ImageView>(R.id.add_image3) -> {position = 2; camera()}
            findViewById<ImageView>(R.id.add_video) -> {video()}
        }
    }

    /**
     * Runs for each slot still marked pending: it cancels that slot's queued and running calls and
     * deletes its compressed file. Photos are found by upImageFileName, the video at video0.mp4
     * and the voice at the recording path. Because it reads upImageFileName and recordInfo, it
     * must run before resetUploadFile clears them.
     */
    private fun cancelAllClient() {
        for (i in 0 until check.size) {
            if (!check[i]) {
                clientList[i]!!.dispatcher.cancelAll()
                var file: File?= null
                if (i < 3) {
                    file = File(filePath + upImageFileName[i])
                } else if (i == 3) {
                    file = File(filePath + "video0.mp4")
                } else if (i == 4) {
                    if (recordInfo != null) {
                        file = File(recordInfo!!.path)
                    }
                }
                if(file != null && file.exists()) {
                    file.delete()
                }
            }
        }
    }

    /**
     * Returns true only when no slot is pending.
     */
    private fun checkUpload():Boolean {
        for (state in check) {
            if (!state) return false
        }
        return true
    }

    /**
     * Created on the main thread, so its messages run there. Upload callbacks post message 0 after
     * each success, and only a message that finds every slot done submits the order. uploadFile
     * also runs on the main thread, so every upload is queued and voice is set before any message
     * is handled.
     */
    private val handler = object: Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when(msg.what) {
                0 -> {
                    if (checkUpload()) sendForDealMission()
                    else return
                }
            }
        }
    }

    /**
     * Posts one file as multipart form data together with the user name, address and a type flag,
     * using a fresh client stored in clientList[index]. Success marks the slot done and notifies
     * handler. A network failure, a status other than 1 or unparsable JSON cancels every other
     * pending slot, resets the attachments, closes the dialog and sets type back to "2". Both
     * callbacks delete the local file at path.
     */
    private fun upload(path: String, fileName: String, index: Int) {
        val photo = File(path)
        val fileBody = RequestBody.create("image/*".toMediaTypeOrNull(), photo)
        // The type part is "1" for photos (index below 3) and "0" for the video and voice, so
        // index 3 sends "0".
        val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("uploaded_order", fileName, fileBody)
                .addFormDataPart("name", myApplication.name)
                .addFormDataPart("address", uploadAddress)
                .addFormDataPart("type", if (index < 3) "1" else "0")
                .build()
        val post = Request
                .Builder()
                .url("${Global.WEBSITE}applogin/upload_order")
                .post(requestBody)
                .build()
        // Each call gets its own client, replacing any earlier one at that index, so cancelling
        // its dispatcher reaches only this slot's calls.
        clientList[index] = OkHttpClient.Builder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .writeTimeout(15000, TimeUnit.MILLISECONDS)
                .build()
        clientList[index]!!.newCall(post).enqueue(object : Callback{
            override fun onFailure(call: Call, e: IOException) {
                //网络连接失败
                runOnUiThread {

                    // "2" is the value arrive_position sets, so the next attempt starts again from
                    // the arrived status.
                    type = "2"

                    Toast.makeText(this@MissionDealActivity, "网络访问出错！", Toast.LENGTH_SHORT).show()
                    // Cancels and deletes the other pending slots before resetUploadFile clears
                    // the names they are found by.
                    cancelAllClient()
                    resetUploadFile()
                    uploadDialog!!.dismiss()
                }
                File(path).delete()
            }

            override fun onResponse(call: Call, response: Response) {

                try {
                    // The file is removed as soon as the server answers, whatever the status.
                    File(path).delete()
                    val jsonObject = JSONObject(response.body!!.string().also { Log.e("1111111111", it) })
                    ActivityManager.checkIsLogin(this@MissionDealActivity, jsonObject)
                    if (jsonObject.optInt("status") == 1) {
                        // The slot is marked done before the message is posted, so the handler's
                        // checkUpload sees it.
                        check[index] = true
                        handler.sendEmptyMessage(0)
                    } else {
                        runOnUiThread {
                            type = "2"

                            cancelAllClient()
                            resetUploadFile()
                            uploadDialog!!.dismiss()

                            Toast.makeText(applicationContext, "处理失败！", Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        type = "2"

                        cancelAllClient()
                        resetUploadFile()
                        uploadDialog!!.dismiss()

                        Toast.makeText(applicationContext, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show()
                    }
                }

            }
        })
    }

    /**
     * Stops a running recording first so its file is complete. It then either submits directly
     * when there is nothing to attach, or shows the dialog and starts one upload per attachment.
     * The order request itself is sent later by handler, once every slot reports success.
     */
    private fun uploadFile() {
        if (recordState == 1) {
            findViewById<ImageView>(R.id.record).setImageResource(R.drawable.report_btn_begin)
            recordFinish()
        }

        // Only slot 0 is checked among photos: resetUploadFile hides add_image2 and add_image3,
        // and each becomes visible only after the slot before it gets a photo.
        if (upImageFileName[0] == "" && upVideoFileName == "" && recordInfo == null) {
            sendForDealMission()
            return
        }
        uploadDialog!!.show()

        // Empty names mark slots without a photo and are skipped; each upload keeps its slot
        // index, so its result lands in the matching check entry.
        for (i in 0 until upImageFileName.size) {
            if (upImageFileName[i] == "") continue
            val path = filePath + upImageFileName[i]
            upload(path, upImageFileName[i], i)
        }

        if (upVideoFileName != "") {
            // The compressed copy is uploaded under the generated server name; this method does
            // not send the raw capture at videoName.
            upload(filePath + "video0.mp4", upVideoFileName, 3)
        }

        val simpleDateFormat = SimpleDateFormat("yyMMddHHmmss")

        // The name is twelve timestamp digits, then a random number from 0 to 9998, then .mp3.
        voice = if (recordInfo == null) {
            ""
        } else
            simpleDateFormat.format(Date(System.currentTimeMillis())) + Random().nextInt(9999) + ".mp3"

        if (recordInfo != null) {
            upload(recordInfo!!.path, voice, 4)
        }
    }

    /**
     * Starts the capture only when a camera activity resolves or the camera service lists a
     * camera; before Lollipop a camera is assumed. The photo is written through a FileProvider URI
     * to the file that saveFileName creates, and nothing happens if that file is null.
     */
    private fun camera() {
        var hasCamera = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                val cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
                val ids = cameraManager.cameraIdList
                if (ids.isNotEmpty()) hasCamera = true
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            } catch (e: CameraAccessException) {

                e.printStackTrace()
            }

        } else hasCamera = true

        val openCameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (openCameraIntent.resolveActivity(packageManager) != null || hasCamera) {
            val file = saveFileName()
            if (file != null) {
                val imageUri = FileProvider.getUriForFile(applicationContext, "com.evsara.security.provider", file)
                openCameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                // CAMERA_REQUEST is handled in onActivityResult as a photo for slot `position`.
                startActivityForResult(openCameraIntent, Global.CAMERA_REQUEST)
            }
        }
    }

    /**
     * Records a timestamped raw path for the current slot and creates the empty file the camera
     * will write into. The File is built before createNewFile, so an exception there is logged and
     * the File is still returned.
     */
    private fun saveFileName():File? {
        val simpleDateFormat = SimpleDateFormat("yyMMddHHmmss")
        imageFilePath[position] = "$filePath${simpleDateFormat.format(Date(System.currentTimeMillis()))}.jpg"
        var file:File? = null
        try {
            file = File(imageFilePath[position])
            file.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return file
    }

    /**
     * Follows the same pattern as saveFileName for the video: a timestamped .mp4 path in
     * videoName, an empty file, and a capture intent that writes to it through the FileProvider
     * URI. The result arrives in onActivityResult.
     */
    private fun video() {
        val simpleDateFormat = SimpleDateFormat("yyMMddHHmmss")
        videoName = "$filePath${simpleDateFormat.format(Date(System.currentTimeMillis()))}.mp4"
        var file: File? = null
        try {
            file = File(videoName)
            file.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (file != null) {
            val intent = Intent()
            intent.action = MediaStore.ACTION_VIDEO_CAPTURE
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            val videoUri = FileProvider.getUriForFile(applicationContext, "com.evsara.security.provider",file)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri)
            // VIDEO_REQUEST is handled in onActivityResult as the video.
            startActivityForResult(intent, Global.VIDEO_REQUEST)
        }
    }

    /**
     * Only a permanent loss is handled, by giving the focus up; other focus changes are ignored.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when(focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                am?.abandonAudioFocus(this)
            }
        }
    }

    /**
     * Stops the recorder and stores its file path in a new recordInfo, which uploadFile uses to
     * decide whether a voice upload is needed. The time is mTime divided by 5 with integer
     * division, so an mTime of 12 gives 2.
     */
    private fun recordFinish() {
        am?.abandonAudioFocus(this)
        mAudioManage?.stop()
        findViewById<TextView>(R.id.record_text).text = "录音完成"
        recordInfo = RecordVoiceInfo()
        recordInfo!!.time = mTime / 5
        recordInfo!!.path = mAudioManage?.currentFilePath
    }

    /**
     * Marks the voice slot pending, then starts the recorder only once transient audio focus is
     * granted.
     */
    private fun startRecord() {
        check[4] = false
        am = getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        val result = am!!.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            am!!.unregisterMediaButtonEventReceiver(ComponentName(
                    this,
                    this.packageName))

            mAudioManage!!.prepareAudio()
        }
    }

    private fun recordEvent() {
        // recordState 0 means idle, 1 recording and 2 finished. In state 2 taps do nothing until
        // resetUploadFile sets it back to 0.
        when (recordState) {
            0 -> {
                recordState = 1
                findViewById<TextView>(R.id.record_text).text = "正在录音"
                findViewById<ImageView>(R.id.record).setImageResource(R.drawable.report_btn_stop)

                // Recording starts from the permission callback, once RECORD_AUDIO is granted.
                Acp.getInstance(this)
                        .request(
                                AcpOptions
                                        .Builder()
                                        .setPermissions(Manifest.permission.RECORD_AUDIO)
                                        .build(),
                                object : AcpListener {
                                    override fun onGranted() {
                                        startRecord()
                                    }

                                    override fun onDenied(permissions: MutableList<String>) {
                                        Log.e("msg", "设备权限没拿到")
                                    }
                                })
            }

            1 -> {
                // Moving to 2 blocks further taps; uploadFile finishes a recording still in state
                // 1 by itself.
                recordState = 2
                findViewById<ImageView>(R.id.record).setImageResource(R.drawable.report_btn_begin)
                recordFinish()
            }
        }
    }

    /**
     * The back key returns RESULT_CANCELED with the current type in "value", so the caller learns
     * whether arrival was already reported even though the order was not closed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        if(keyCode == KeyEvent.KEYCODE_BACK) {
            val intent = Intent()
            intent.putExtra("value", type)
            setResult(Activity.RESULT_CANCELED, intent)
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Posts the order status to order_handle. Type "2" sends only who and when, while "3" and "4"
     * also send the note text, the joined photo names, the voice name and the video name collected
     * by the uploads. Success stores type in orderBean and either switches to the handling form or
     * finishes with RESULT_OK. Any failure rolls type back one step: "2" goes to "1" and the
     * others go to "2".
     */
    private fun sendForDealMission() {
        val stringBuilder = StringBuilder()
        // The names of the photos taken are joined with commas: "a.jpg" or "a.jpg,b.jpg".
        if (type != "2") {
            for (s in upImageFileName) {
                if (s == "") continue
                if (stringBuilder.isNotEmpty()) stringBuilder.append(",")
                stringBuilder.append(s)
            }
        }
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val body: FormBody

        if (type == "2") {
            body = FormBody.Builder()
                    .add("uid",myApplication.uid)
                    .add("token", myApplication.token)
                    .add("order_id", orderBean.order_id)
                    .add("handle_time", simpleDateFormat.format(Date(System.currentTimeMillis())))
                    .add("handle_username", name)
                    .add("handle_telephone", tel)
                    .add("status", type)
                    .build()
        } else {
            // Spaces and line breaks are stripped from the note, so "a b" followed by a new line
            // and "c" is sent as "abc".
            body = FormBody.Builder()
                    .add("uid",myApplication.uid)
                    .add("token", myApplication.token)
                    .add("order_id", orderBean.order_id)
                    .add("handle_time", simpleDateFormat.format(Date(System.currentTimeMillis())))
                    .add("handle_username", name)
                    .add("handle_telephone", tel)
                    .add("handle_text", findViewById<EditText>(R.id.info_text).text.toString().replace(" ", "").replace("\n", ""))
                    .add("finish_img", stringBuilder.toString())
                    .add("voice", voice)
                    .add("vedio", upVideoFileName)
                    .add("status", type)
                    .build()
        }
        OkHttpClient().newCall(Request.Builder()
                .url("${Global.WEBSITE}appapi/order_handle")
                .post(body)
        .build()).enqueue(object : Callback{
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    type = if (type == "2") "1" else "2"
                    resetUploadFile()
                    uploadDialog!!.dismiss()
                    Toast.makeText(this@MissionDealActivity, "网络访问出错！", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                val jsonObject = JSONObject(response.body!!.string().also {
                    Log.e("1111111111111111", it)
                })
                ActivityManager.checkIsLogin(this@MissionDealActivity, jsonObject)
                if (jsonObject.optInt("status") == 1) {
                    // Later reads of orderBean.status see the state the server accepted.
                    orderBean.status = type
                    if (type == "2") {
                        runOnUiThread {
                            findViewById<AutoLinearLayout>(R.id.arrive_layout).visibility = View.GONE
                            findViewById<AutoLinearLayout>(R.id.mission_deal).visibility = View.VISIBLE
                        }
                    }
                    if (type == "3") {
                        runOnUiThread {
                            Toast.makeText(this@MissionDealActivity, "已处置反馈！", Toast.LENGTH_SHORT).show()
                            val intent = Intent()
                            intent.putExtra("value", "3")
                            setResult(RESULT_OK, intent)
                            finish()
                        }
                    }
                    if (type == "4")
                        runOnUiThread {
                            Toast.makeText(this@MissionDealActivity, "已处置延期！", Toast.LENGTH_SHORT).show()
                            val intent = Intent()
                            intent.putExtra("value", "4")
                            setResult(RESULT_OK, intent)
                            finish()
                        }
                } else runOnUiThread {
                        Toast.makeText(this@MissionDealActivity, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show()
                    // The dialog and attachments are only used for handle and delay requests, so a
                    // failed arrival only shows a toast and rolls back.
                    if (type != "2") {
                        uploadDialog!!.dismiss()
                        resetUploadFile()
                    }
                    type = if (type == "2") "1" else "2"
                }
                } catch (e: JSONException) {
                    runOnUiThread {
                        Toast.makeText(this@MissionDealActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show()
                        if (type != "2") {
                            uploadDialog!!.dismiss()
                            resetUploadFile()
                        }
                        type = if (type == "2") "1" else "2"
                    }
                }

            }
        })
    }

    /**
     * Offers three navigation apps in a dialog. The order's coordinates are in bd09ll, which the
     * first app takes unchanged; the other two get them converted by bdToGaoDe.
     */
    private fun startNav() {
        val dialog = AlertDialog.Builder(this).create()
        val view = View.inflate(this, R.layout.navi_alert_dialog, null)
        dialog.setView(view)
        dialog.show()
        // show() has already run, so the dialog's window holds the inflated view and this lookup
        // can find it; the other lookups search the inflated view directly.
        val baiduMap = dialog.findViewById<TextView>(R.id.baidu_map)
        val gaodeMap = view.findViewById<TextView>(R.id.gaode_map)
        val tencentMap = view.findViewById<TextView>(R.id.tencent_map)
        val cancel = view.findViewById<TextView>(R.id.nav_cancel)
        baiduMap!!.setOnClickListener{
            if (!isInstalled("com.baidu.BaiduMap")) {
                Toast.makeText(this, "请先安装百度地图客户端", Toast.LENGTH_SHORT).show()
            } else {
                val intent = Intent()
                intent.data = Uri.parse("baidumap://map/navi?" +
                        "coord_type=bd09ll&" +
                        "src=$packageName&" +
                        "location=${orderBean.event_lat},${orderBean.event_lon}")
                startActivity(intent)
            }
        }

        gaodeMap.setOnClickListener {
            if (!isInstalled("com.autonavi.minimap")) {
                Toast.makeText(this, "请先安装高德地图客户端", Toast.LENGTH_SHORT).show()
            } else {
                val bd09Lat = orderBean.event_lat.toDouble()
                val bd09Lon = orderBean.event_lon.toDouble()
                val gcjLatLng = bdToGaoDe(bd09Lat, bd09Lon)

                val intent = Intent(
                        "android.intent.action.VIEW",
                        Uri.parse(
                                "amapuri://route/plan?sourceApplication=maxuslife" +
                                "&dlat=${gcjLatLng.latitude}&dlon=${gcjLatLng.longitude}&dev=0&t=0"))
                intent.setPackage("com.autonavi.minimap")
                startActivity(intent)
            }
        }

        tencentMap.setOnClickListener {
            if (!isInstalled("com.tencent.map")) {
                Toast.makeText(this, "请先安装腾讯地图客户端", Toast.LENGTH_SHORT).show()
            } else {
                val bd09Lat = orderBean.event_lat.toDouble()
                val bd09Lon = orderBean.event_lon.toDouble()
                val gcjLatLng = bdToGaoDe(bd09Lat, bd09Lon)

                startActivity(Intent("android.intent.action.VIEW",
                        Uri.parse("qqmap://map/routeplan?type=drive&" +
                                "tocoord=${gcjLatLng.latitude},${gcjLatLng.longitude}")))
            }
        }
        cancel.setOnClickListener {
            dialog.dismiss()
        }
    }


    /**
     * Subtracts fixed offsets, converts the point to polar form, corrects radius and angle by
     * small sine and cosine terms, and converts back. For latitude 0.006 and longitude 0.0065, x
     * and y are 0, so z and theta are 0 and the result is (0, 0). LatLng takes latitude first.
     */
    fun bdToGaoDe(bd_lat: Double, bd_lon: Double): LatLng {
        val gg_lat: Double
        val gg_lon: Double
        val x = bd_lon - 0.0065
        val y = bd_lat - 0.006
        val z = sqrt(x * x + y * y) - 0.00002 * sin(y * Math.PI * 3000.0 / 180.0)
        val theta = atan2(y, x) - 0.000003 * cos(x * Math.PI * 3000.0 / 180.0)
        gg_lon = z * cos(theta)
        gg_lat = z * sin(theta)
        return LatLng(gg_lat, gg_lon)
    }

    /**
     * Linear scan over getInstalledPackages for an exact package name match.
     */
    private fun isInstalled(packageName: String): Boolean {
        val packageInfoList = packageManager.getInstalledPackages(0)
        for (packageInfo in packageInfoList) {
            if (packageInfo.packageName == packageName) {
                return true
            }
        }
        return false
    }

    /**
     * Only RESULT_OK is handled, so a cancelled capture leaves the slot untouched. A photo gets a
     * new server name, is compressed from its raw file into filePath under that name, is shown in
     * its slot and is marked pending; the next slot's view is made visible.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            val simpleDateFormat = SimpleDateFormat("yyMMddHHmmss")
            when (requestCode) {
                Global.CAMERA_REQUEST -> {
                    upImageFileName[position] = "${simpleDateFormat.format(Date(System.currentTimeMillis()))}${Random().nextInt(9999)}.jpg"
                    // Sizes are in whole MiB: a raw file of 5 MiB gives 5 and takes argument 8,
                    // while one of 4.9 MiB truncates to 4 and takes 1.
                    if (File(imageFilePath[position]).length() / 1024 / 1024 > 4)
                        PictureCompress.compress(8, imageFilePath[position], filePath + upImageFileName[position])
                    else PictureCompress.compress(1, imageFilePath[position], filePath + upImageFileName[position])
                    val bitmap = BitmapFactory.decodeFile(filePath + upImageFileName[position])
                    check[position] = false
                    when (position) {
                        0 -> {
                            findViewById<ImageView>(R.id.add_image1).setImageBitmap(bitmap)
                            findViewById<ImageView>(R.id.add_image2).visibility = View.VISIBLE
                        }
                        1 -> {findViewById<ImageView>(R.id.add_image2).setImageBitmap(bitmap)
                            findViewById<ImageView>(R.id.add_image3).visibility = View.VISIBLE
                        }
                        2 -> findViewById<ImageView>(R.id.add_image3).setImageBitmap(bitmap)
                    }
                }
                Global.VIDEO_REQUEST -> {
                    // Set before the size check, marking the video slot as pending; a rejected or
                    // failed video sets it back.
                    check[3] = false
                    // 100 MiB is 104857600 bytes; larger files are rejected without compressing.
                    if (File(videoName).length() > 1024*1024*100) {
                        Toast.makeText(this, "视频太大，请重新选择，小于100MB！", Toast.LENGTH_SHORT).show()
                        // pending only if an earlier video still waits for its upload
                        check[3] = upVideoFileName == ""
                        return
                    }
                    // Above 5 MiB (5242880 bytes) the low compressor runs, otherwise the high one;
                    // both write to filePath + video0.mp4.
                    if (File(videoName).length() > 1024*1024*5) {
                        videoLowCompress(simpleDateFormat)
                    } else videoHighCompress(simpleDateFormat)
                }
            }
        }
    }

    /**
     * Shows a non-cancelable dialog while the compressor writes video0.mp4. Success names the
     * upload and previews the first frame; failure keeps the slot pending only if an earlier
     * compressed video is still waiting. There is one video slot and one output path, so a new
     * video takes the place of an earlier one.
     */
    private fun videoHighCompress(df: SimpleDateFormat) {
        val retriever = MediaMetadataRetriever()
        val alert = AlertDialog.Builder(this).create()
        alert.setView(View.inflate(this, R.layout.alert_progress, null))
        alert.setTitle("视频压缩中...")
        alert.setCancelable(false)
        alert.show()
        VideoCompress.compressVideoHigh(videoName, filePath + "video0.mp4",
                object : VideoCompress.CompressListener {
                    override fun onStart() {
                    }

                    override fun onSuccess() {
                        alert.dismiss()
                        // Setting this name is what makes uploadFile send the video; check[3]
                        // stays false from onActivityResult until that upload succeeds.
                        upVideoFileName = "${df.format(Date(System.currentTimeMillis()))}${Random().nextInt(9999)}.mp4"
                        // show the first frame of the compressed video as preview
                        retriever.setDataSource(filePath + "video0.mp4")
                        findViewById<ImageView>(R.id.add_video).setImageBitmap(retriever.frameAtTime)
                        retriever.release()
                    }

                    override fun onFail() {
                        alert.dismiss()
                        check[3] = upVideoFileName == ""
                    }

                    override fun onProgress(percent: Float) {
                    }
                })
    }

    /**
     * Matches videoHighCompress except that it calls compressVideoLow, which is used for raw files
     * above 5 MiB.
     */
    private fun videoLowCompress(df: SimpleDateFormat) {
        val retriever = MediaMetadataRetriever()
        val alert = AlertDialog.Builder(this).create()
        alert.setView(View.inflate(this, R.layout.alert_progress, null))
        alert.setTitle("视频压缩中...")
        alert.setCancelable(false)
        alert.show()
        VideoCompress.compressVideoLow(videoName, filePath + "video0.mp4",
                object : VideoCompress.CompressListener {
                    override fun onStart() {
                    }

                    override fun onSuccess() {
                        alert.dismiss()
                        upVideoFileName = "${df.format(Date(System.currentTimeMillis()))}${Random().nextInt(9999)}.mp4"
                        // show the first frame of the compressed video as preview
                        retriever.setDataSource(filePath + "video0.mp4")
                        findViewById<ImageView>(R.id.add_video).setImageBitmap(retriever.frameAtTime)
                        retriever.release()
                    }

                    override fun onFail() {
                        alert.dismiss()
                        check[3] = upVideoFileName == ""
                    }

                    override fun onProgress(percent: Float) {
                    }
                })
    }

    /**
     * Returns every attachment to the empty state: recording idle, no slot pending, no names or
     * paths, default images, and the second and third photo views hidden. It deletes no files; in
     * upload failures, cancelAllClient deletes the pending ones before this runs.
     */
    private fun resetUploadFile() {
        //重置音频
        recordState = 0
        check[0] = true
        check[1] = true
        check[2] = true
        check[3] = true
        check[4] = true
        recordInfo = null

        //重置图片
        imageFilePath = arrayListOf("", "", "")
        upImageFileName = arrayListOf("", "", "")

        //重置视频
        upVideoFileName = ""
        videoName = ""


        //视图变为初始状态
        findViewById<ImageView>(R.id.add_image1).setImageResource(R.drawable.report_img_pic)
        findViewById<ImageView>(R.id.add_image2).setImageResource(R.drawable.report_img_pic)
        findViewById<ImageView>(R.id.add_image3).setImageResource(R.drawable.report_img_pic)
        findViewById<ImageView>(R.id.add_image2).visibility = View.GONE
        findViewById<ImageView>(R.id.add_image3).visibility = View.GONE
        findViewById<ImageView>(R.id.add_video).setImageResource(R.drawable.report_img_video)

    }

}
