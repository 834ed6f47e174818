/*
 * Registers a user for one of three role types by collecting form fields and camera photos, then
 * posting them to the server. A tap on a photo target sets `type` and launches the camera into a
 * file from saveFileName; onActivityResult compresses it into that slot's fixed file, shows it,
 * marks the slot pending in `check` and picks a server file name (for role "0", slot 0 gets its
 * name only after ID-card OCR succeeds). The register button validates the form, then sends the
 * already-registered request, sends the form directly, or calls uploadFile. Each successful upload
 * marks its slot done and posts message 0, and the handler sends the form only when every slot is
 * done. Network callbacks run off the main thread and reach the views through runOnUiThread.
 */
package com.evsara.security.activity.start

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.FileProvider

import com.baidu.ocr.sdk.OCR
import com.baidu.ocr.sdk.OnResultListener
import com.baidu.ocr.sdk.exception.OCRError
import com.baidu.ocr.sdk.model.AccessToken
import com.baidu.ocr.sdk.model.IDCardParams
import com.baidu.ocr.sdk.model.IDCardResult
import com.evsara.security.R
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.PictureCompress
import com.zhy.autolayout.AutoLayoutActivity

import kotlinx.android.synthetic.main.activity_register.*

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random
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

class RegisterActivity : AutoLayoutActivity(), View.OnClickListener {

    /**
     * Photo slot 0–3 currently being captured. It is set before camera() and read later by
     * saveFileName, onActivityResult and operateCard. Slot 0 is the ID front for role "0" and the
     * licence photo for other roles.
     */
    private var type: Int = 0
    /**
     * App-specific pictures directory with a trailing slash, set in onCreate; raw captures and
     * compressed copies are both written here.
     */
    private var filePath: String = ""
    /**
     * Fixed per-slot names of the compressed copies, so a retake overwrites the previous file.
     * These are the files that get uploaded and deleted.
     */
    private val photoNames = arrayListOf("image1.jpg", "image2.jpg", "image3.jpg", "image4.jpg")
    /**
     * Raw camera output path per slot, given a timestamped name by saveFileName.
     */
    private val capturePaths = arrayListOf("", "", "", "")
    /**
     * Per slot, true means nothing is waiting to upload. onActivityResult sets it false, a
     * successful upload sets it true, and uploadFile sets it true for slots without a file name.
     */
    private val check: ArrayList<Boolean> = arrayListOf(true, true, true, true)
    private lateinit var uploadDialog: AlertDialog
    /**
     * Server-side file names per slot, also sent in the register form; an empty name means that
     * slot has no usable photo. Slot 1 is the ID front or licence, slot 2 the ID back, slot 3 the
     * security card and slot 4 the face.
     */
    private var fileName1: String = ""
    private var fileName2: String = ""
    private var fileName3: String = ""
    private var fileName4: String = ""
    /**
     * Read from the intent in onCreate. "0" shows the security section and all four photos, "1"
     * shows the police number, and any other value shows the company licence photo.
     */
    private var roleType: String = "0"
    /**
     * Mirrors the is_register switch; when true, the register button takes the short
     * already-registered path.
     */
    private var isRegistered = false
    /**
     * Main-thread hand-off for upload callbacks. Message 0 arrives after each successful upload,
     * and checkUpload makes every message return early until no slot is pending.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                0 -> {
                    if (!checkUpload()) {
                        return
                    }
                    sendForRegister()
                }
            }
        }
    }
    /**
     * Progress dialog shown while the ID-card OCR runs.
     */
    private lateinit var dialog: AlertDialog
    /**
     * "1" for male, "2" for female; defaults to "1" and is set by the radio group or by the OCR
     * result.
     */
    private var sex = "1"
    /**
     * One client per photo slot, kept so cancelAllClient can cancel that slot's calls.
     */
    private val clientList: ArrayList<OkHttpClient?> = arrayListOf(null, null, null, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        filePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.path + "/"

        title_text.text = "注册"
        roleType = intent.getStringExtra("role_type")!!
        initView()
        initDialog()
        // Starts fetching the OCR token; success needs no action, and only an error is reported to
        // the user.
        initAccessToken()
    }

    private fun initDialog() {
        dialog = AlertDialog.Builder(this)
                .create()
        dialog.setTitle("身份证识别中")
        dialog.setView(ProgressBar(this))
    }

    private fun initAccessToken() {
        OCR.getInstance(this).initAccessToken(object : OnResultListener<AccessToken> {
            override fun onResult(result: AccessToken) {

            }

            override fun onError(error: OCRError?) {
                showShortToast("百度OCR初始化出错，请联系管理员！")
            }
        }, applicationContext)
    }

    /**
     * Shows the section for the role, then wires clicks, the switch, the sex radio group and the
     * upload dialog.
     */
    private fun initView() {
        if (roleType == "0") {
            security.visibility = View.VISIBLE
            is_register.visibility = View.VISIBLE
        } else if (roleType == "1") {
            police.visibility = View.VISIBLE
        } else {
            company_layout.visibility = View.VISIBLE
        }
        front_img.setOnClickListener(this)
        back_img.setOnClickListener(this)
        register.setOnClickListener(this)
        security_layout.setOnClickListener(this)
        face_layout.setOnClickListener(this)
        company_layout.setOnClickListener(this)
        back_imageView.setOnClickListener { finish() }
        // Checking the switch hides name, sex and security fields because the already-registered
        // request sends only mobile and ID number.
        is_register.setOnCheckedChangeListener { _, isChecked ->
            isRegistered = isChecked
            if (isChecked) {
                security.visibility = View.GONE
                name_layout.visibility = View.GONE
                sex_layout.visibility = View.GONE
            } else {
                name_layout.visibility = View.VISIBLE
                security.visibility = View.VISIBLE
                sex_layout.visibility = View.VISIBLE
            }
        }
        sexGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                sex_male.id -> sex = "1"
                sex_female.id -> sex = "2"
            }
        }
        // Not cancelable by back press, so the button is the only way out while uploads run; it
        // also cancels pending uploads.
        uploadDialog = AlertDialog.Builder(this)
                .setCancelable(false)
                .setPositiveButton("取消注册") { _, _ ->
                    uploadDialog.dismiss()
                    cancelAllClient()
                }
                .create()
        val dialogView = View.inflate(this, R.layout.info_upload_progress, null)
        uploadDialog.setView(dialogView)
        uploadDialog.setTitle("注册中...")
    }

    /**
     * Touches only slots still pending. It cancels that slot's calls and removes its compressed
     * file, and leaves slots that already uploaded alone.
     */
    private fun cancelAllClient() {
        for (index in check.indices) {
            if (!check[index]) {
                clientList[index]?.dispatcher?.cancelAll()
                val file = File(filePath + photoNames[index])
                if (file.exists()) file.delete()
            }
        }
    }

    /**
     * Role "0" uploads each named slot to the security-photo endpoint; other roles upload only
     * slot 0 as a licence. Example: role "0" with only fileName1 and fileName4 set marks slots 1
     * and 2 done, starts two uploads, and the form goes out after both succeed.
     */
    private fun uploadFile() {
        uploadDialog.show()
        // A photo without a file name (its ID card was not read) is not uploaded, so not waited for
        for (i in check.indices) if (listOf(fileName1, fileName2, fileName3, fileName4)[i] == "") check[i] = true
        if (roleType == "0") {
            if (fileName1 != "") {
                upload(filePath + photoNames[0], fileName1, "uploaded_photo", "applogin/upload_security_photo", 0)
            }
            if (fileName2 != "") {
                upload(filePath + photoNames[1], fileName2, "uploaded_photo", "applogin/upload_security_photo", 1)
            }
            if (fileName3 != "") {
                upload(filePath + photoNames[2], fileName3, "uploaded_photo", "applogin/upload_security_photo", 2)
            }
            if (fileName4 != "") {
                upload(filePath + photoNames[3], fileName4, "uploaded_photo", "applogin/upload_security_photo", 3)
            }
        } else {
            if (fileName1 != "") {
                upload(filePath + photoNames[0], fileName1, "uploaded_license", "applogin/upload_license", 0)
            }
        }
    }

    /**
     * Sends one photo as a multipart form part named `name`, using the cleaned file name. The
     * response decides whether that slot counts as done.
     */
    private fun upload(filePath: String, fileName: String, name: String, url: String, position: Int) {
        //去掉文件名中的所有汉字
        val p = Pattern.compile("[\u4e00-\u9fa5]")
        val m = p.matcher(fileName)
        val result = m.replaceAll("")
        val file = File(filePath)
        val requestBody = RequestBody.create("image/*".toMediaTypeOrNull(), file)
        val requestBodyPart = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(name, result, requestBody)
                .build()
        val request = Request.Builder()
                .url(Global.WEBSITE + url)
                .post(requestBodyPart)
                .build()
        // A new client for each upload replaces any earlier one in this slot, so cancellation
        // reaches the latest call.
        clientList[position] = OkHttpClient
                .Builder()
                .connectTimeout(20 * 1000, TimeUnit.SECONDS)
                .writeTimeout(15 * 1000, TimeUnit.SECONDS)
                .build()
        clientList[position]!!.newCall(request).enqueue(object : Callback {
            // Runs on the OkHttp thread. It drops this slot's file, resets the form on the UI
            // thread, then cancels the other pending slots and deletes their files.
            override fun onFailure(call: Call, e: IOException) {
                deleteFiles(position)
                runOnUiThread {
                    uploadDialog.dismiss()
                    Toast.makeText(this@RegisterActivity, "网络访问出错，请稍后重试！", Toast.LENGTH_SHORT).show()
                    resetUploadFile()
                }
                cancelAllClient()
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // The compressed file is removed as soon as any response arrives, whatever its
                    // status.
                    deleteFiles(position)
                    val str = response.body!!.string()
                    Log.e("upload", str)
                    val jsonObject = JSONObject(str)
                    ActivityManager.checkIsLogin(this@RegisterActivity, jsonObject)
                    // Status 1 marks the slot done and asks the handler to try sending the form.
                    // Any other status aborts the whole registration and clears all photos.
                    if (jsonObject.optInt("status") == 1) {
                        check[position] = true
                        handler.sendEmptyMessage(0)
                    } else {
                        runOnUiThread {
                            uploadDialog.dismiss()
                            resetUploadFile()
                            cancelAllClient()
                            Toast.makeText(applicationContext, "照片上传失败！", Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: JSONException) {
                    // Only a toast is shown here; this slot stays pending, so this response does
                    // not trigger the form.
                    runOnUiThread {
                        Toast.makeText(applicationContext, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show()
                    }
                }
            }

        })
    }

    /**
     * Clears every file name and restores placeholder images, so a later register tap without new
     * photos sends the form directly. It does not change `check` or delete files.
     */
    private fun resetUploadFile() {
        fileName1 = ""
        fileName2 = ""
        fileName3 = ""
        fileName4 = ""
        front_img.setImageResource(R.mipmap.card_front)
        back_img.setImageResource(R.mipmap.card_back)
        face_img.setImageBitmap(null)
        up_face.visibility = View.VISIBLE
        security_img.setImageBitmap(null)
        up_security.visibility = View.VISIBLE
        up_company.visibility = View.VISIBLE
    }

    private fun deleteFiles(position: Int) {
        val file = File(filePath + photoNames[position])
        file.delete()
    }

    /**
     * Builds one of three forms by role, each with role, group, name, a fixed password, sex, ID
     * number and mobile. Role "0" adds all four photo names and the security type, which falls
     * back to "4" when none of the first three is checked. Role "2" adds fileName1 as the licence,
     * and other roles add the police number.
     */
    private fun sendForRegister() {
        val client = OkHttpClient()
        val requestBody = if (roleType == "0") {
            FormBody.Builder()
                    .add("role_type", intent.getStringExtra("role_type")!!)
                    .add("group_id", intent.getStringExtra("group_id")!!)
                    .add("username", name.text.toString())
                    .add("password", "888888")
                    .add("sex", sex)
                    .add("id_card", idCard.text.toString())
                    .add("mobile", mobile.text.toString())
                    .add("security_card", security_card.text.toString())
                    .add("child_security_type", "")
                    .add("security_type",
                            if (security_type1.isChecked) "1"
                            else if (security_type2.isChecked) "2"
                            else if (security_type3.isChecked) "3" else "4")
                    .add("face_photo", fileName4)
                    .add("security_card_photo", fileName3)
                    .add("positive_photo", fileName1)
                    .add("negative_photo", fileName2)
                    .build()
        } else if (roleType == "2") {
            FormBody.Builder()
                    .add("role_type", intent.getStringExtra("role_type")!!)
                    .add("group_id", intent.getStringExtra("group_id")!!)
                    .add("username", name.text.toString())
                    .add("password", "888888")
                    .add("sex", sex)
                    .add("id_card", idCard.text.toString())
                    .add("mobile", mobile.text.toString())
                    .add("business_license", fileName1)
                    .build()
        } else {
            FormBody.Builder()
                    .add("role_type", intent.getStringExtra("role_type")!!)
                    .add("group_id", intent.getStringExtra("group_id")!!)
                    .add("username", name.text.toString())
                    .add("password", "888888")
                    .add("sex", sex)
                    .add("id_card", idCard.text.toString())
                    .add("mobile", mobile.text.toString())
                    .add("police_number", police_num.text.toString())
                    .build()
        }
        val request = Request.Builder()
                .url(Global.WEBSITE + "applogin/register")
                .post(requestBody)
                .build()
        // On failure the form is only reset, with no message. On a response the server's msg is
        // shown and the screen closes when status is the string "1"; a missing status or msg goes
        // to the JSONException branch.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    resetUploadFile()
                    uploadDialog.dismiss()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val str = response.body!!.string()
                    Log.e("1111111111111", str)
                    val jsonObject = JSONObject(str)
                    val status = jsonObject.getString("status")
                    val msg = jsonObject.getString("msg")
                    runOnUiThread {
                        uploadDialog.dismiss()
                        resetUploadFile()
                        Toast.makeText(this@RegisterActivity, msg, Toast.LENGTH_SHORT).show()
                        if (status == "1") {
                            this@RegisterActivity.finish()
                        }
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        Toast.makeText(this@RegisterActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /**
     * Ignores cancelled captures. For an OK result the slot is marked pending before any
     * processing, and the compressed copy is always written to this slot's fixed file.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            val currentTime = System.currentTimeMillis()
            // Twelve digits from two-digit year down to seconds, used to keep generated file names
            // distinct.
            val df = SimpleDateFormat("yyMMddHHmmss")
            // For role "0" slot 0, the name is set only if OCR succeeds. If OCR fails, fileName1
            // stays empty and uploadFile later marks this slot done instead of uploading it.
            check[type] = false
            when (requestCode) {
            //相机
                Global.CAMERA_REQUEST -> {
                    //判断照片大小
                    val file = File(capturePaths[type])
                    // Size in MiB. Example: 2,097,152 bytes is 2.0, which is above 1.5, so the
                    // first compress call is used; a 1,048,576-byte file (1.0) takes the second.
                    val size = (file.length()).toDouble() / 1024f / 1024f
                    if (size > 1.5) {
                        PictureCompress.compress(8, capturePaths[type], filePath + photoNames[type])
                    } else PictureCompress.compress(1, capturePaths[type], filePath + photoNames[type])
                    when (type) {
                        0 -> {
                            if (roleType == "0") {
                                front_img.setImageBitmap(BitmapFactory.decodeFile(filePath + photoNames[type]))
                                operateCard()
                            } else {
                                // Licence name: timestamp plus a random 0–9999 suffix plus ".jpg".
                                fileName1 = df.format(Date(currentTime)) +
                                        Random().nextInt(10000) + ".jpg"
                                company_img.setImageBitmap(BitmapFactory.decodeFile(filePath + photoNames[type]))
                                up_company.visibility = View.GONE
                            }
                        }
                        1 -> {
                            // Embeds the current ID number, which is why onClick requires that
                            // field before capturing the back.
                            fileName2 = "negative" + idCard.text +
                                    df.format(Date(currentTime)) + ".jpg"
                            back_img.setImageBitmap(BitmapFactory.decodeFile(filePath + photoNames[1]))
                        }
                        2 -> {
                            // Embeds the security card number, which onClick requires before this
                            // capture.
                            fileName3 = security_card.text.toString() +
                                    df.format(Date(currentTime)) +
                                    Random().nextInt(10000) + ".jpg"
                            security_img.setImageBitmap(BitmapFactory.decodeFile(filePath + photoNames[2]))
                            up_security.visibility = View.GONE
                        }
                        3 -> {
                            fileName4 = "face" +
                                    df.format(Date(currentTime)) +
                                    Random().nextInt(10000) + ".jpg"
                            face_img.setImageBitmap(BitmapFactory.decodeFile(filePath + photoNames[3]))
                            up_face.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs OCR on slot 0's compressed file. Both ID number and name must be non-empty to accept
     * the result; any other outcome leaves fileName1 as it was.
     */
    private fun operateCard() {
        dialog.show()
        val params = IDCardParams()
        params.imageFile = File(filePath + photoNames[type])
        params.idCardSide = "front"
        params.isDetectDirection = true
        params.imageQuality = 70
        OCR.getInstance(this).recognizeIDCard(params, object : OnResultListener<IDCardResult?> {
            override fun onResult(result: IDCardResult?) {
                if (null != result) {
                    if (result.idNumber.toString() == "" || result.name.toString() == "") {
                        showShortToast("身份证识别失败，请重新拍摄！")
                        dialog.dismiss()
                        return
                    }
                    idCard.setText(result.idNumber.toString())
                    name.setText(result.name.toString())
                    // Any gender value other than the male one selects female.
                    if (result.gender.toString() == "男") {
                        sex_male.isChecked = true
                        sex = "1"
                    } else {
                        sex_female.isChecked = true
                        sex = "2"
                    }
                    //文件名: positive+身份证号+日期时间.jpg
                    val df = SimpleDateFormat("yyMMddHHmmss")
                    // Uses the number just written into idCard, so the name matches the recognised
                    // card.
                    fileName1 = "positive" + idCard.text + df.format(Date(System.currentTimeMillis())) + ".jpg"
                    dialog.dismiss()
                } else {
                    showShortToast("身份证识别失败，请重新拍摄！")
                    dialog.dismiss()
                }
            }

            override fun onError(error: OCRError) {
                showShortToast("身份证识别失败，请重新拍摄！")
                dialog.dismiss()
            }
        })
    }

    /**
     * Records the path in capturePaths before creating the file, so onActivityResult later reads
     * the same path. A failed createNewFile is only logged and the File is still returned.
     */
    private fun saveFileName(): File? {
        val df = SimpleDateFormat("yyMMddHHmmss")
        capturePaths[type] = filePath + df.format(Date(System.currentTimeMillis())) + ".jpg"
        var imgFile: File? = null
        try {
            imgFile = File(capturePaths[type])
            imgFile.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return imgFile
    }

    /**
     * Register tap: mobile and name are required unless the switch is on. Role "1" needs no
     * photos, and other roles upload first only when some photo name is set. Each photo target
     * sets its slot, and the company layout reuses slot 0.
     */
    override fun onClick(v: View?) {
        when (v) {
            register -> {
                if (mobile.text.toString() == "" && !isRegistered) {
                    Toast.makeText(this, "手机号码不能为空！", Toast.LENGTH_SHORT).show()
                    return
                }
                if (name.text.toString() == "" && !isRegistered) {
                    Toast.makeText(this, "姓名不能为空！", Toast.LENGTH_SHORT).show()
                    return
                }
                if (isRegistered) {
                    sendForIsRegistered()
                    return
                }
                if (roleType == "1") {
                    sendForRegister()
                    return
                }
                if (fileName1 == "" && fileName2 == "" && fileName3 == "" && fileName4 == "") {
                    sendForRegister()
                } else {
                    uploadFile()
                }
            }
            front_img -> {
                type = 0
                camera()
            }
            back_img -> {
                if (idCard.text.toString() == "") {
                    Toast.makeText(this, "请先填写身份证号！", Toast.LENGTH_SHORT).show()
                    return
                }
                type = 1
                camera()
            }
            security_layout -> {
                if (security_card.text.toString() == "") {
                    Toast.makeText(this, "请先填写保安证号！", Toast.LENGTH_SHORT).show()
                    return
                }
                type = 2
                camera()
            }
            face_layout -> {
                type = 3
                camera()
            }
            company_layout -> {
                type = 0
                camera()
            }
        }
    }

    /**
     * True only when no slot is pending.
     */
    private fun checkUpload(): Boolean {
        for (done in check) {
            if (!done) return false
        }
        return true
    }

    /**
     * Posts mobile, ID number and is_register=1 to the register endpoint. A network failure is
     * silent; otherwise the server's msg is shown and the screen closes when status is 1.
     */
    private fun sendForIsRegistered() {
        val client = OkHttpClient()
        val requestBody = FormBody.Builder()
                .add("role_type", intent.getStringExtra("role_type")!!)
                .add("group_id", intent.getStringExtra("group_id")!!)
                .add("mobile", mobile.text.toString())
                .add("id_card", idCard.text.toString())
                .add("is_register", "1")
                .build()
        val request = Request.Builder()
                .url(Global.WEBSITE + "applogin/register")
                .post(requestBody)
                .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

            }

            override fun onResponse(call: Call, response: Response) {
                val string = response.body!!.string()
                val jsonObject = try { JSONObject(string) } catch (e: JSONException) {
                    runOnUiThread {
                        Toast.makeText(this@RegisterActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show()
                    }
                    return
                }
                runOnUiThread {
                    Toast.makeText(this@RegisterActivity, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show()
                }
                when (jsonObject.optInt("status")) {
                    1 -> this@RegisterActivity.finish()
                }
            }
        })
    }

    //拍照
    private fun camera() {
        //先判断当前Anroid系统版本
        var canUseCamera = false
        // On API 21 and above the camera list is queried; older versions assume a camera exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                val manager = this.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                val cameraIds = manager.cameraIdList
                canUseCamera = cameraIds.isNotEmpty() && (cameraIds[0] != null || cameraIds[1] != null)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            } catch (e: CameraAccessException) {
                e.printStackTrace()
            }

        } else {
            canUseCamera = true
        }
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Proceeds if some app handles the capture intent or a camera was listed.
        if (captureIntent.resolveActivity(packageManager) != null || canUseCamera) {
            val imgFile = saveFileName()
            if (imgFile != null) {
                // The authority string must match a FileProvider declared with that authority, or
                // getUriForFile throws.
                val imgUri = FileProvider.getUriForFile(applicationContext, "com.evsara.security.provider", imgFile)
                // Lets the camera app write the full-size image into the prepared file instead of
                // returning a thumbnail.
                captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri)
                startActivityForResult(captureIntent, Global.CAMERA_REQUEST)//自己定义的requestCode
            }
        }
    }

    /**
     * Shared by click handlers and the OCR listener callbacks.
     */
    private fun showShortToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
