/*
 * Collects a rectification reply for one scored item: the reply text, plus an optional camera
 * photo and an optional recorded video with its cover frame, which it sends to the server. Photo
 * and video capture go through camera intents that write into the app's external pictures folder,
 * and onActivityResult compresses what comes back. On submit, each pending file is uploaded on its
 * own OkHttpClient, and checkList tracks which of the three slots are still in flight. Every
 * successful upload posts message 0 to the main-thread handler, and the handler sends the final
 * reply form only once all slots are done. Any failed upload cancels the other pending ones and
 * resets all upload state; a Baidu location client meanwhile supplies the address sent with each
 * upload.
 */
package com.evsara.security.activity.company

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.view.View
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
import com.evsara.security.activity.ShowPICActivity
import com.evsara.security.activity.VideoViewActivity
import com.evsara.security.bean.IntegralBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.PictureCompress
import com.evsara.security.video.VideoCompress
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

class CompanyFeedBackActivity : AutoLayoutActivity() {
    /**
     * Folder of the app-specific external pictures directory with a trailing slash, so file names
     * can be appended directly; set in onCreate before any capture can start.
     */
    var filePath = ""
    /**
     * Fixed name of the video cover file inside filePath, uploaded in slot 2.
     */
    var videoFirstName = "video.jpg"
    /**
     * One flag per upload slot: true means nothing is pending or the upload succeeded. A fresh
     * all-true list is what the handler treats as "ready to submit".
     */
    var checkList = arrayListOf(true, true, true)

    //0图片 1视频 2视频封面

    private var imageFilePath = ""
    var videoName = ""
    var upVideoFileName = ""
    var videoFirstUpName = ""
    private var upImageFileName = ""
    private lateinit var uploadDialog: AlertDialog
    private lateinit var myApplication: MyApplication
    private var uploadAddress = ""
    private lateinit var bean: IntegralBean
    /**
     * One client per slot, indexed like checkList, so cancelAll can cancel a single slot's calls
     * without touching the others.
     */
    private val clientList = arrayListOf<OkHttpClient?>(null, null, null)
    private var mClient: LocationClient? = null
    private val myLocationListener = MyLocationListener()
    private var first: Boolean = true
    /**
     * Handler() without a looper binds to the thread that builds the activity, so
     * sendForSubmitFeedBack runs on the main thread even though upload callbacks post from OkHttp
     * threads.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 0) {
                // submit only after every pending upload has finished
                for (done in checkList) {
                    if (!done) {
                        return
                    }
                }
                sendForSubmitFeedBack()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_feed_back)
        // The application object supplies name, uid, token and roleType for the upload and submit
        // requests.
        myApplication = application as MyApplication
        // The !! throws if external storage is unavailable; every later path, both captures and
        // compressed outputs, is built on this folder.
        filePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.path + "/"
        // The launching intent must carry an IntegralBean under "data", otherwise the cast fails;
        // initView and the final submit both read it.
        bean = intent.getSerializableExtra("data") as IntegralBean
        findViewById<TextView>(R.id.title_text).text = "整改反馈"
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener { finish() }
        // Shared progress dialog, shown by sendForSubmit and dismissed by whichever callback ends
        // the submission.
        uploadDialog = AlertDialog.Builder(this)
            .setView(ProgressBar(this))
            .setTitle("提交中。。。").create()
        initView()
        initLocation()
    }

    private fun initLocation() {
        mClient = LocationClient(this)
        val option = LocationClientOption()
        // Asks for a fix every 1000 ms; the listener keeps only the first usable one, and
        // onDestroy stops the client.
        option.scanSpan = 1000
        option.setCoorType("bd09ll")
        // The address text is required because the listener stores only addrStr.
        option.setIsNeedAddress(true)
        option.locationMode = LocationClientOption.LocationMode.Hight_Accuracy//设置高精度
        option.setOpenGps(true)
        mClient!!.locOption = option
        mClient!!.startIndoorMode()
        mClient!!.registerLocationListener(myLocationListener)
        mClient!!.start()
    }

    private fun resetUploadFile() {
        imageFilePath = ""
        // Assigns a new all-true list rather than editing the old one, so no slot reads as pending
        // after a failed or finished submission.
        checkList = arrayListOf(true, true, true)
        videoName = ""
        upVideoFileName = ""
        videoFirstUpName = ""
        upImageFileName = ""
        findViewById<ImageView>(R.id.get_picture).setImageResource(R.drawable.report_img_pic)
        findViewById<ImageView>(R.id.get_video).setImageResource(R.drawable.report_img_video)
    }

    private fun camera() {
        var result = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                val cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
                val cameraIds = cameraManager.cameraIdList

                //通过判断含不含有后置摄像头id，判断是否有后置摄像头
                result = cameraIds.isEmpty() || cameraIds[0] != null || cameraIds[1] != null
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            } catch (e: CameraAccessException) {
                e.printStackTrace()
            }
        } else {
            result = true
        }
        val image = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (image.resolveActivity(packageManager) != null || result) {
            // Each photo is captured into the same image.jpg, so a new capture overwrites the
            // previous raw file before it is compressed under a new name.
            val file = saveFileName()
            if (file != null) {
                val imageUri =
                    FileProvider.getUriForFile(applicationContext, "com.evsara.security.provider", file)
                image.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                image.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                // CAMERA_REQUEST is handled in onActivityResult as a photo capture.
                startActivityForResult(image, Global.CAMERA_REQUEST)
            }
        }
    }

    private fun saveFileName(): File? {
        // Records the raw capture path that onActivityResult later reads for size and compression.
        imageFilePath = "${filePath}image.jpg"
        var image: File? = null
        try {
            image = File(imageFilePath)
            image.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return image
    }

    private fun video() {
        // The second-resolution timestamp names the raw recording, so two recordings started
        // within the same second share one file.
        val df = SimpleDateFormat("yyMMddHHmmss")
        val formatTime = df.format(Date(System.currentTimeMillis()))
        videoName = filePath + "$formatTime.mp4"
        var file: File? = null
        try {
            file = File(videoName)
            file.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (file != null) {
            val video = Intent()
            video.action = MediaStore.ACTION_VIDEO_CAPTURE
            video.addCategory(Intent.CATEGORY_DEFAULT)
            val imageUri =
                FileProvider.getUriForFile(applicationContext, "com.evsara.security.provider", file)
            video.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            video.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            // VIDEO_REQUEST is handled in onActivityResult as a video recording.
            startActivityForResult(video, Global.VIDEO_REQUEST)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val df = SimpleDateFormat("yyMMddHHmmss")
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                Global.CAMERA_REQUEST -> {
                    val formatTime = df.format(Date(System.currentTimeMillis()))
                    // Upload name is the timestamp followed by a random number from 0 to 9998, for
                    // example the timestamp, then 1234, then ".jpg".
                    upImageFileName = formatTime + Random().nextInt(9999) + ".jpg"
                    // Integer division rounds the size down, so a 4.9 MB photo gives 4, which is
                    // not above 4 and takes level 1; a 5 MB photo gives 5 and takes level 8.
                    if (File(imageFilePath).length() / 1024 / 1024 > 4) {
                        PictureCompress.compress(8, imageFilePath, "$filePath$upImageFileName")
                    } else {
                        PictureCompress.compress(1, imageFilePath, "$filePath$upImageFileName")
                    }
                    // Marks the photo slot as pending, so the handler will wait for its upload.
                    checkList[0] = false
                    findViewById<ImageView>(R.id.get_picture).setImageBitmap(
                        BitmapFactory.decodeFile("$filePath$upImageFileName")
                    )
                }
                Global.VIDEO_REQUEST -> {
                    // Size check: above 100 MB the recording is rejected with a toast; above 5 MB
                    // it is sent to the low compression, otherwise to the high one. A 50 MB clip
                    // therefore goes to videoLowCompress.
                    if (File(videoName).length() > 100 * 1024 * 1024) {
                        Toast.makeText(this, "视频太大，请重新选择，小于100MB！", Toast.LENGTH_SHORT).show()
                        return
                    } else if (File(videoName).length() > 5 * 1024 * 1024) {
                        videoLowCompress(df)

                    } else {
                        videoHighCompress(df)
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun videoHighCompress(df: SimpleDateFormat) {
        val retriever = MediaMetadataRetriever()
        val dialog = AlertDialog.Builder(this).create()
        dialog.setView(View.inflate(this, R.layout.alert_progress, null))
        dialog.setTitle("视频压缩中...")
        dialog.setCancelable(false)
        dialog.show()
        // Writes to the fixed video0.mp4, which sendForSubmit uploads in slot 1; the dialog cannot
        // be cancelled, so it stays up until the listener closes it.
        VideoCompress.compressVideoHigh(
            videoName,
            "${filePath}video0.mp4",
            VideoHighCompressListener(dialog, this, df, retriever)
        )
    }

    private fun videoLowCompress(df: SimpleDateFormat) {
        val retriever = MediaMetadataRetriever()

        val dialog = AlertDialog.Builder(this).create()
        dialog.setView(View.inflate(this, R.layout.alert_progress, null))
        dialog.setTitle("视频压缩中...")
        dialog.setCancelable(false)
        dialog.show()
        // Same output file and dialog as the high path; only the compression call differs.
        VideoCompress.compressVideoLow(
            videoName,
            "${filePath}video0.mp4",
            VideoLowCompressListener(dialog, this, df, retriever)
        )
    }

    private fun initView() {
        findViewById<TextView>(R.id.reason).text =
            bean.reason + "\n分值:" + bean.score
        // With a photo, image1 shows the photo and any video goes to image2 with the video2
        // marker. Without a photo, a video takes image1 with the video1 marker. Both thumbnails of
        // a video show its firstImage.
        if (bean.photo != "") {
            findViewById<AutoLinearLayout>(R.id.extra_layout).visibility = View.VISIBLE
            Glide.with(applicationContext).load(bean.photo).into(findViewById<ImageView>(R.id.image1))
            findViewById<ImageView>(R.id.image1).setOnClickListener {
                val intent = Intent(this, ShowPICActivity::class.java)
                intent.putExtra("image", bean.photo)
                startActivity(intent)
            }
            if (bean.video != "") {
                findViewById<ImageView>(R.id.video2).visibility = View.VISIBLE
                Glide.with(applicationContext).load(bean.firstImage).into(findViewById<ImageView>(R.id.image2))
                findViewById<ImageView>(R.id.image2).setOnClickListener {
                    val intent = Intent(this, VideoViewActivity::class.java)
                    intent.putExtra("url", bean.video)
                    startActivity(intent)
                }
            }
        } else {
            if (bean.video != "") {
                findViewById<AutoLinearLayout>(R.id.extra_layout).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.video1).visibility = View.VISIBLE
                Glide.with(applicationContext).load(bean.firstImage).into(findViewById<ImageView>(R.id.image1))
                findViewById<ImageView>(R.id.image1).setOnClickListener {
                    val intent = Intent(this, VideoViewActivity::class.java)
                    intent.putExtra("url", bean.video)
                    startActivity(intent)
                }
            }
        }

        findViewById<ImageView>(R.id.get_picture).setOnClickListener { camera() }
        findViewById<ImageView>(R.id.get_video).setOnClickListener { video() }

        findViewById<Button>(R.id.submit).setOnClickListener { sendForSubmit() }
    }

    private fun cancelAll() {
        // Cancels only slots still marked pending; slots already uploaded are left alone.
        for (i in 0 until checkList.size) {
            if (!checkList[i]) {
                clientList[i]?.dispatcher?.cancelAll()
            }
        }
    }

    private fun upload(path: String, fileName: String, position: Int) {
        val image = RequestBody.create("image/*".toMediaTypeOrNull(), File(path))
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("uploaded_examine", fileName, image)
            .addFormDataPart("type", if (position == 0) "1" else "0")
            .addFormDataPart("name", myApplication.name)
            .addFormDataPart("address",uploadAddress)
            .build()
        val request = Request
            .Builder()
            .url(Global.WEBSITE + "applogin/upload_examine")
            .post(requestBody)
            .build()
        // A new client is built for every upload and stored in its slot, replacing any earlier
        // one; connect and write timeouts are 10 s and 15 s.
        clientList[position] = OkHttpClient
            .Builder()
            .connectTimeout(10000, TimeUnit.MILLISECONDS)
            .writeTimeout(15000, TimeUnit.MILLISECONDS)
            .build()
        clientList[position]!!.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    // Runs before resetUploadFile, which replaces checkList; afterwards no slot
                    // would read as pending.
                    cancelAll()
                    uploadDialog.dismiss()
                    resetUploadFile()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val string = response.body!!.string()
                    val json = JSONObject(string)
                    ActivityManager.checkIsLogin(this@CompanyFeedBackActivity, json)
                    val status = json.optInt("status")
                    if (status == 1) {
                        // Removes the local copy once the server accepts it, then marks the slot
                        // done and lets the handler check whether every slot has finished.
                        File(path).delete()
                        checkList[position] = true
                        handler.sendEmptyMessage(0)
                    } else {
                        // cancelAll reads the pending flags, so it runs before the reset clears them
                        runOnUiThread {
                            cancelAll()
                            resetUploadFile()
                            uploadDialog.dismiss()
                            Toast.makeText(applicationContext, "上传失败！", Toast.LENGTH_SHORT)
                                .show()
                        }

                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        uploadDialog.dismiss()
                        Toast.makeText(applicationContext, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    private fun sendForSubmit() {
        // The dialog appears first in both branches; the direct submit below sends a reply with
        // empty file names.
        uploadDialog.show()
        if (upImageFileName == "" && upVideoFileName == "") {
            sendForSubmitFeedBack()
            return
        }
        if (upImageFileName != "") upload("$filePath$upImageFileName", upImageFileName, 0)
        if (upVideoFileName != "") {
            // The video and its cover frame are always uploaded together, as slots 1 and 2,
            // whenever a video upload name is present.
            upload("${filePath}video0.mp4", upVideoFileName, 1)
            upload("$filePath$videoFirstName", videoFirstUpName, 2)
        }
    }

    private fun sendForSubmitFeedBack() {
        val client = OkHttpClient()
        // The reply lists the uploaded file names, not the files, so it is sent only after the
        // uploads have succeeded or when there were none.
        val requestBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("cpintegral_id", bean.id)
            .add("reply_text", findViewById<EditText>(R.id.reply_content).text.toString())
            .add("reply_photo", upImageFileName)
            .add("reply_vedio", upVideoFileName)
            .add("reply_vedio_img", videoFirstUpName)
            .build()
        val request = Request
            .Builder()
            .url(Global.WEBSITE + "appapi/back_company_integral")
            .post(requestBody)
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    uploadDialog.dismiss()
                    resetUploadFile()
                }

            }

            override fun onResponse(call: Call, response: Response) {
                val str = response.body!!.string()
                try {
                    val json = JSONObject(str)
                    ActivityManager.checkIsLogin(this@CompanyFeedBackActivity, json)
                    runOnUiThread {
                        uploadDialog.dismiss()
                        showShortToast(json.optString("msg"))
                        // Status 1 returns result code 666 to the caller and closes the screen;
                        // the upload state is reset whether or not the reply was accepted.
                        if (json.optInt("status") == 1) {
                            setResult(666)
                            finish()
                        }
                        resetUploadFile()
                    }
                } catch (e: JSONException) {
                }
            }
        })
    }

    private fun showShortToast(msg: String) {
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the periodic location requests started in initLocation.
        mClient?.stop()
    }

    inner class MyLocationListener : BDAbstractLocationListener() {
        /**
         * 定位请求回调函数
         * @param location 定位结果
         */
        override fun onReceiveLocation(location: BDLocation?) {
            //获取定位类型、定位错误返回码，具体信息可参照类参考中BDLocation类中的说明
            if (null == location) return
            // Location types 62, 63, 67 and 162 to 167 are skipped, so no address is taken from
            // them.
            if (62 == location.locType ||
                63 == location.locType ||
                67 == location.locType
                || location.locType in 162..167
            ) {
                return
            }
            // Only the first usable result sets the address; later fixes every second leave it
            // unchanged for the rest of the activity.
            if (first) {
                first = false
                uploadAddress = location.addrStr
            }
        }
    }

}
