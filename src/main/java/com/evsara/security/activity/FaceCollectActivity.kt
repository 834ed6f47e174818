/*
 * Drives a registration form that gathers contact details, a company, a security type and
 * health-code data, plus up to four photos (ID card front, card back, face and health code),
 * uploads them and then posts the whole form. Camera captures land in image.jpg and are compressed
 * into image0 to image3.jpg by slot, and the front card is read by the OCR SDK to fill the
 * personal fields. Once both the recognised front card and a face photo exist, the two images go
 * to a face-match service whose score sets isSame. On submit, each photo with a server name is
 * uploaded on its own OkHttp client in clientList, the check flags track which slots are still
 * pending, and sendForSubmit posts the form, directly when no photo exists. Company and child
 * security-type lists are loaded from the server into spinners at start.
 */
package com.evsara.security.activity

import android.app.AlertDialog
import android.app.Dialog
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
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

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
import com.evsara.security.utils.Base64Util
import com.evsara.security.utils.FileUtil
import com.evsara.security.utils.GsonUtils
import com.evsara.security.utils.HttpUtil
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.PictureCompress
import com.evsara.security.utils.ToastUtil
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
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

/**
 * Holds all form state in fields shared between UI listeners and OkHttp or OCR callbacks;
 * background callbacks reach the views through runOnUiThread, and photo slots 0 to 3 are tied
 * together by index across check, clientList and the image<i>.jpg file names.
 */
class FaceCollectActivity : AutoLayoutActivity() {
    private lateinit var myApplication: MyApplication
    private var selectDialog: Dialog? = null
    /**
     * Content URI of a health-code image picked from the gallery; set on request code 8 and
     * cleared by a camera capture of type 3, and uploadHealthCode copies from it only while it is
     * non-null.
     */
    private var uri: Uri? = null
    /**
     * App-specific external pictures directory with a trailing slash; every image path is built by
     * appending a name such as image.jpg or image2.jpg.
     */
    private var filePath = ""
    /**
     * Photo slot of the pending camera capture: 0 card front, 1 card back, 2 face, 3 health code;
     * onActivityResult reads it to pick both the output file image<type>.jpg and the branch to
     * run.
     */
    private var type = 0
    /**
     * Access token for the face-match request, filled by sendForGetToken; empty means it must be
     * fetched before a compare can run.
     */
    private var token = ""
    /**
     * Server-side file names for the four photos; an empty string means that slot has nothing to
     * upload, and both sendForUpload and sendForSubmit read them. frontUpload is set only after
     * OCR reads the card.
     */
    private var frontUpload = ""
    private var behindUpload = ""
    private var faceUpload = ""
    private var healthUpload = ""
    /**
     * Value sent as identity_combine: stays "2" until a face match completes, then becomes "1" for
     * a score of at least 70 or "0" below that.
     */
    private var isSame = "2"
    /**
     * Set once the OCR SDK's access token is initialised; only the front-card button checks it,
     * since only that photo goes through OCR.
     */
    private var hasToken = false
    /**
     * Full company id and name lists from the server, kept in parallel by index.
     */
    private val idList = ArrayList<String>()
    private val nameList = ArrayList<String>()
    /**
     * Filtered copies of the company lists; the company spinner's adapter is bound to
     * nameSortList, so its selected position indexes idSortList when the form is submitted.
     */
    private val idSortList = ArrayList<String>()
    private val nameSortList = ArrayList<String>()
    /**
     * Child security type names and ids kept in parallel; the second spinner shows the names, and
     * its position picks the id sent as security_childtype.
     */
    private val securityTypeList = ArrayList<String>()
    private val securityIdList = ArrayList<Int>()
    /**
     * One OkHttp client per photo slot, indexed like check; each upload stores a new client in its
     * slot, replacing the old one, and cancelAllClient cancels calls through it.
     */
    private val clientList = arrayListOf<OkHttpClient?>(null, null, null, null)
    /**
     * Receives message 3 when the health-code upload reports status 1.
     */
    internal val handler = FaceCollectHandler(this)
    /**
     * Per-slot flags: a new photo sets its slot to false, and a failed front-card OCR sets slot 0
     * back to true; checkUpload reports true only when all four are true, and cancelAllClient acts
     * only on false slots.
     */
    internal val check = arrayListOf(true, true, true, true)
    /**
     * dialog shows a progress bar during OCR and face matching; uploadDialog covers the upload and
     * submit and offers a cancel button.
     */
    private lateinit var dialog: AlertDialog
    internal lateinit var uploadDialog: AlertDialog
    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var securityTypeAdapter: ArrayAdapter<String>

    /**
     * Order matters here: filePath must be set before any capture, myApplication before the
     * network calls that read uid and token, and securityTypeAdapter must be bound before the
     * first child-type response calls notifyDataSetChanged on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_collect)
        val file = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        filePath = file!!.absolutePath + "/"
        // Registered here and removed again in onDestroy.
        ActivityManager.addActivity(this)
        myApplication = application as MyApplication
        // Preselects the third health-code colour, so sendForSubmit sends health_code_color 3
        // unless the user changes it.
        findViewById<Spinner>(R.id.sp_code_color).setSelection(2)
        initSpinner()

        //安保类型的一级类型选择器
        findViewById<Spinner>(R.id.security_spinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Spinner positions start at 0 while parent type ids start at 1, so position 0
                    // requests parent type "1".
                    sendForSecurityChildType((position + 1).toString())
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

        //安保类型的二级类型选择器
        securityTypeAdapter =
            ArrayAdapter(this@FaceCollectActivity, android.R.layout.simple_spinner_item, securityTypeList)
        securityTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.sp_security_type).adapter = securityTypeAdapter
        initDialog()
        initAccessToken()
        initListener()
        // Loads the children of parent type 1 so the second spinner is filled for the default
        // first selection.
        sendForSecurityChildType("1")
    }

    /**
     * Posts the session fields with a parent type id, then replaces securityIdList and
     * securityTypeList with the returned child_security_list; any status other than 1 leaves both
     * lists empty. The spinner refresh and first selection run on the UI thread.
     */
    private fun sendForSecurityChildType(parent_security_type: String) {
        val formBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("parent_security_type", parent_security_type)
            .build()
        OkHttpUtils.use(Global.WEBSITE + "appapi/get_childsecurity_type", formBody, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    ToastUtil.showNetErrorToast(this@FaceCollectActivity)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val result = response.body!!.string()
                Log.e("11111111111111111", result)
                try {
                    val jsonObject = JSONObject(result)
                    // Cleared before the status check, so a failed status empties the second
                    // spinner instead of keeping the previous parent's children.
                    securityIdList.clear()
                    securityTypeList.clear()
                    if (jsonObject.optInt("status") == 1) {
                        val jsonArray = jsonObject.optJSONArray("child_security_list")
                        if (jsonArray != null) {
                            for (i in 0 until jsonArray.length()) {
                                val childType = jsonArray[i] as JSONObject
                                securityIdList.add(childType.optInt("id"))
                                securityTypeList.add(childType.optString("child_type_name"))
                            }
                        }
                    }
                    runOnUiThread {
                        securityTypeAdapter.notifyDataSetChanged()
                        // Selecting 0 only when items exist keeps the spinner from pointing at an
                        // index that is not there.
                        if (securityTypeList.size != 0)
                            findViewById<Spinner>(R.id.sp_security_type).setSelection(0)
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        ToastUtil.showJsonErrorToast(this@FaceCollectActivity)
                    }
                }
            }

        })
    }

    /**
     * Fetches the companies for the session, appends each company_id and company_name to both the
     * full and the filtered lists, then binds the company spinner to nameSortList. A non-1 status,
     * a missing company_list, malformed JSON or a network failure all leave the lists empty, and
     * the submit button then refuses with a toast because idSortList is empty.
     */
    private fun initSpinner() {
        val client = OkHttpClient()
        val formBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .build()
        client.newCall(
            Request.Builder().post(formBody)
                .url(Global.WEBSITE + "appapi/get_company").build()
        )
            .enqueue(object : Callback {
                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    val result = response.body!!.string()
                    Log.e("1111111111111111111", result)
                    try {
                        val jsonObject = JSONObject(result)
                        // Each parsed response in this class is passed to checkIsLogin before its
                        // status is examined.
                        ActivityManager.checkIsLogin(this@FaceCollectActivity, jsonObject)
                        if (jsonObject.optInt("status") != 1)
                            return
                        val jsonArray = jsonObject.optJSONArray("company_list")
                            ?: return
                        for (i in 0 until jsonArray.length()) {
                            // Each entry is re-parsed from its string form into a new JSONObject.
                            val company = JSONObject(jsonArray[i].toString())
                            Log.e("1111111111111111111", company.toString())
                            idList.add(company.optString("company_id"))
                            idSortList.add(company.optString("company_id"))
                            nameList.add(company.optString("company_name"))
                            nameSortList.add(company.optString("company_name"))
                        }
                        adapter = ArrayAdapter(
                            this@FaceCollectActivity,
                            android.R.layout.simple_spinner_item, nameSortList
                        )
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        runOnUiThread {
                            val spinner = findViewById<Spinner>(R.id.group_spinner)
                            spinner.adapter = adapter
                        }
                    } catch (e: JSONException) {
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                }
            })
    }

    /**
     * For each slot whose check flag is false and that has a client, cancels all of that client's
     * calls and deletes its compressed image image<i>.jpg, so an abandoned photo has to be taken
     * again. Slots with true flags keep their files.
     */
    internal fun cancelAllClient() {
        for (i in check.indices) {
            if (!check[i] && clientList[i] != null) {
                clientList[i]!!.dispatcher.cancelAll()
                val file = File(filePath + "image$i.jpg")
                if (file.exists())
                    file.delete()
            }
        }
    }

    /**
     * dialog has no buttons and is reused with different titles for OCR and face matching;
     * uploadDialog's only button runs cancelAllClient before dismissing, stopping uploads still in
     * flight.
     */
    private fun initDialog() {
        dialog = AlertDialog.Builder(this).create()
        dialog.setView(ProgressBar(this))

        //初始化uploadDialog，设置取消按钮，并取消请求
        uploadDialog = AlertDialog.Builder(this)
            .setPositiveButton("取消") { dialogInterface, _ ->
                cancelAllClient()
                dialogInterface.dismiss()
            }
            .create()
        uploadDialog.setTitle("注册中")
        uploadDialog.setView(ProgressBar(this))
    }

    /**
     * Only the front-card button needs hasToken; the back-card and face buttons go straight to the
     * camera. Each button sets type before calling camera so onActivityResult knows which slot the
     * picture belongs to.
     */
    private fun initListener() {
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.front_card).setOnClickListener {
            if (!hasToken) {
                showShortToast("百度OCR出错，请联系管理员！")
                return@setOnClickListener
            }
            type = 0
            camera()
        }
        findViewById<ImageView>(R.id.back_card).setOnClickListener {
            type = 1
            camera()
        }
        findViewById<ImageView>(R.id.face).setOnClickListener {
            type = 2
            camera()
        }
        // Enter key down runs the company filter; returning false lets the EditText still handle
        // the key.
        findViewById<EditText>(R.id.search_edit).setOnKeyListener { _, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.action == KeyEvent.ACTION_DOWN)
                sortSpinner()
            return@setOnKeyListener false
        }
        findViewById<ImageView>(R.id.search_image).setOnClickListener { sortSpinner() }
        findViewById<Button>(R.id.submit).setOnClickListener {
            // An empty idSortList means no company was loaded or none matches the filter, so there
            // is no id to send.
            if (idSortList.size == 0) {
                ToastUtil.showToast(this@FaceCollectActivity, "未获取到授权用户组")
                return@setOnClickListener
            }
            sendForUpload()
        }

        findViewById<ImageView>(R.id.iv_health_code).setOnClickListener {
            showSelectDialog()
        }
    }

    /**
     * Builds the bottom sheet on first use and reuses it afterwards.
     */
    private fun showSelectDialog() {
        if (selectDialog == null)
            initSelectDialog()
        selectDialog?.show()
    }

    /**
     * Creates a full-width dialog at the bottom of the window whose layout offers camera (type 3),
     * gallery and cancel; the camera and gallery results dismiss it in onActivityResult.
     */
    private fun initSelectDialog() {
        selectDialog = Dialog(this, R.style.dialog_bottom_full)
        selectDialog?.setCancelable(true)
        selectDialog?.setCanceledOnTouchOutside(true)
        val window = selectDialog?.window
        window?.setGravity(Gravity.BOTTOM)
        window!!.apply {
            setWindowAnimations(R.style.dialog_animation)
            val v = View.inflate(this@FaceCollectActivity, R.layout.dialog_picture_camera, null)
            v.findViewById<AutoLinearLayout>(R.id.ll_camera).setOnClickListener {
                type = 3
                camera()
            }
            v.findViewById<AutoLinearLayout>(R.id.ll_gallery).setOnClickListener { gotoGallery() }
            v.findViewById<TextView>(R.id.picture_cancel).setOnClickListener { selectDialog?.dismiss() }
            setContentView(v)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Request code 8 is matched in onActivityResult, which takes the picked image's URI as the
     * health code.
     */
    private fun gotoGallery() {
        val intent = Intent(Intent.ACTION_PICK, null)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        startActivityForResult(intent, 8)
    }

    /**
     * True only when every slot flag is true, meaning no slot holds a new photo still marked
     * pending.
     */
    internal fun checkUpload(): Boolean {
        for (b in check) {
            if (!b) return false
        }
        return true
    }

    /**
     * Uploads one photo as a multipart uploaded_photo part under the given name, on a fresh client
     * stored in clientList[code] so cancelAllClient can reach it; FaceCollectUploadCallback
     * receives the path, this activity and the slot index.
     */
    private fun upload(filePath: String, upload_name: String, code: Int) {
        //去掉中文字符
        val p = Pattern.compile("[\\u4e00-\\u9fa5]")
        val m = p.matcher(upload_name)
        val name = m.replaceAll("")
        val body = RequestBody.create("image/*".toMediaTypeOrNull(), File(filePath))
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("uploaded_photo", name, body)
            .build()
        val request = Request.Builder()
            .url(Global.WEBSITE + "applogin/upload_security_photo")
            .post(requestBody).build()
        // Connect timeout 20 seconds and write timeout 15 seconds; the read timeout stays at the
        // builder default.
        clientList[code] = with(OkHttpClient.Builder()) {
            connectTimeout(20000, TimeUnit.MILLISECONDS)
                .writeTimeout(15000, TimeUnit.MILLISECONDS)
        }.build()
        clientList[code]!!.newCall(request).enqueue(FaceCollectUploadCallback(filePath, this, code))
    }

    /**
     * Restores placeholder images for the front, back and face slots and clears their upload
     * names; the health-code image and healthUpload are left as they are.
     */
    internal fun resetUploadFile() {
        findViewById<ImageView>(R.id.front_card).setImageResource(R.mipmap.card_front)
        frontUpload = ""
        findViewById<ImageView>(R.id.back_card).setImageResource(R.mipmap.card_back)
        behindUpload = ""
        findViewById<ImageView>(R.id.face).setImageResource(R.drawable.face_image)
        faceUpload = ""
    }

    /**
     * Requires telephone, name and ID number to be non-empty, then shows uploadDialog. With no
     * photo names at all it posts the form directly; otherwise it starts one upload per non-empty
     * name, all running in parallel on their own client slots.
     */
    private fun sendForUpload() {
        Log.e("front", frontUpload)
        Log.e("back", behindUpload)
        Log.e("face", faceUpload)
        Log.e("health", healthUpload)
        if (findViewById<EditText>(R.id.telephone).text.toString() == "") {
            showShortToast("请输入联系电话！")
            return
        }
        if (findViewById<EditText>(R.id.name).text.toString() == "") {
            showShortToast("请输入姓名！")
            return
        }
        if (findViewById<EditText>(R.id.id_num).text.toString() == "") {
            showShortToast("请输入身份证号！")
            return
        }
        uploadDialog.show()
        // All four names empty means nothing to upload, so the form is posted at once with empty
        // photo fields.
        if (frontUpload == "" && behindUpload == "" && faceUpload == "" && healthUpload == "") {
            sendForSubmit()
            return
        }
        if (frontUpload != "")
            upload(filePath + "image0.jpg", frontUpload, 0)
        if (behindUpload != "")
            upload(filePath + "image1.jpg", behindUpload, 1)
        if (faceUpload != "") {
            upload(filePath + "image2.jpg", faceUpload, 2)
        }
        if (healthUpload != "") {
            // The health code goes to its own endpoint with the session fields, unlike the other
            // three photos.
            uploadHealthCode(filePath + "image3.jpg", healthUpload)
        }
    }

    /**
     * Picks the file to send: with no gallery uri it uses the camera result at filePath; with a
     * uri it copies the picked content, 1024 bytes at a time, into a file in this.filePath named
     * after the healthUpload field. Any exception during the copy shows a toast and stops. The
     * upload uses slot 3 of clientList with a 10 second connect and 15 second write timeout.
     */
    private fun uploadHealthCode(filePath: String, healthUpload: String) {
        val file = if (uri == null) File(filePath)
        else try {
            // this.filePath and this.healthUpload refer to the fields, because the parameters
            // shadow both names.
            File(this.filePath + this.healthUpload).also {
                val fStream: InputStream
                val os: OutputStream
                val parcelFileDescriptor = contentResolver.openFileDescriptor(uri!!, "r")
                if (parcelFileDescriptor != null) {
                    val fileDescriptor = parcelFileDescriptor.fileDescriptor
                    if (!it.exists()) {
                        it.createNewFile()
                    }
                    fStream = FileInputStream(fileDescriptor)
                    os = FileOutputStream(it)
                    val buffer = ByteArray(1024)
                    // read returns -1 at end of stream; only then are the streams flushed and
                    // closed.
                    while (true) {
                        val count = fStream.read(buffer)
                        if (count == -1) {
                            fStream.close()
                            os.flush()
                            os.close()
                            break
                        }
                        os.write(buffer, 0, count)
                    }
                }
            }
        } catch (e: Exception) {
            ToastUtil.showToast(this@FaceCollectActivity, "健康码上传失败！")
            return
        }
        val body = RequestBody.create("image/*".toMediaTypeOrNull(), file)
        Log.e("11111111111", file.exists().toString())
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("uid", myApplication.uid)
            .addFormDataPart("token", myApplication.token)
            .addFormDataPart("role_type", myApplication.roleType)
            .addFormDataPart("health_code", healthUpload, body)
            .build()
        val request = Request.Builder()
            .url(Global.WEBSITE + "appapi/upload_health_code")
            .post(requestBody).build()
        clientList[3] = with(OkHttpClient.Builder()) {
            connectTimeout(10000, TimeUnit.MILLISECONDS)
                .writeTimeout(15000, TimeUnit.MILLISECONDS)
        }.build()
        clientList[3]!!.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Log.e("1111111111111", "Upload Failed！")
                    uploadDialog.dismiss()
                    Toast.makeText(this@FaceCollectActivity, "网络访问出错，请稍后重试！", Toast.LENGTH_SHORT)
                        .show()
                    resetUploadFile()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val json = response.body!!.string()
                    val jsonObject = JSONObject(json)
                    ActivityManager.checkIsLogin(this@FaceCollectActivity, jsonObject)
                    // Status 1 hands control to handler with message 3; any other status dismisses
                    // the dialog, resets the card and face slots and cancels uploads still
                    // pending.
                    if (jsonObject.optInt("status") == 1) {
                        handler.sendEmptyMessage(3)
                    } else {
                        runOnUiThread {
                            uploadDialog.dismiss()
                            resetUploadFile()
                            cancelAllClient()
                            Toast.makeText(applicationContext, "照片上传失败！", Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        Toast.makeText(applicationContext, "系统出错，请联系管理员！", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }
        })
    }

    /**
     * Posts every form field to user_face_collect. Spinner positions become 1-based values for
     * security_type, health_code_color and population_type, while the company id and child type id
     * are looked up by position in idSortList and securityIdList. Photo names are sent as they
     * are, empty for slots without a photo.
     */
    internal fun sendForSubmit() {
        val client = OkHttpClient()
        val formBody = FormBody.Builder()
        formBody.add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("company_id", idSortList[findViewById<Spinner>(R.id.group_spinner).selectedItemPosition])
            .add("username", findViewById<EditText>(R.id.name).text.toString())
            .add("mobile", findViewById<EditText>(R.id.telephone).text.toString())
            .add("id_card", findViewById<EditText>(R.id.id_num).text.toString())
            .add(
                "sex",
                if (findViewById<EditText>(R.id.sex).text.toString() == "男") "1" else if (findViewById<EditText>(
                        R.id.sex
                    ).text.toString() == "女"
                ) "2" else "0"
            )
            .add("nation", findViewById<EditText>(R.id.ethnic).text.toString())
            .add("birthday", findViewById<EditText>(R.id.birthday).text.toString())
            .add("identity_combine", isSame)
            .add("address", findViewById<EditText>(R.id.address).text.toString())
            .add("current_residence", findViewById<EditText>(R.id.now_address).text.toString())
            .add("contacts_1_name", findViewById<EditText>(R.id.contacts1).text.toString())
            .add("contacts_1_telephone", findViewById<EditText>(R.id.contacts1_tel).text.toString())
            .add("contacts_2_name", findViewById<EditText>(R.id.contacts2).text.toString())
            .add("contacts_2_telephone", findViewById<EditText>(R.id.contacts2_tel).text.toString())
            .add("positive_photo", frontUpload)
            .add("negative_photo", behindUpload)
            .add("security_type", (findViewById<Spinner>(R.id.security_spinner).selectedItemPosition + 1).toString())
            .add(
                "security_childtype",
                if (securityIdList.size == 0) "" else securityIdList[findViewById<Spinner>(R.id.sp_security_type).selectedItemPosition].toString()
            )
            .add("face_photo", faceUpload)
            .add(
                "health_code_color",
                (findViewById<Spinner>(R.id.sp_code_color).selectedItemPosition + 1).toString()
            )
            .add("health_code_photo", healthUpload)
            .add(
                "population_type",
                (findViewById<Spinner>(R.id.sp_population_type).selectedItemPosition + 1).toString()
            )
        client.newCall(
            Request.Builder().post(formBody.build())
                .url(Global.WEBSITE + "appapi/user_face_collect").build()
        ).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Log.e("1111111111111", "Submit Failed！")
                    showShortToast("网络出错，请稍后重试！")
                    uploadDialog.dismiss()
                    resetUploadFile()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val json = response.body!!.string()
                Log.e("1111111111111", json)
                try {
                    val jsonObject = JSONObject(json)
                    ActivityManager.checkIsLogin(this@FaceCollectActivity, jsonObject)
                    runOnUiThread {
                        val info = jsonObject.optString("msg")
                        showShortToast(info)
                        // Status 1 closes the activity; otherwise the card and face slots are
                        // cleared so the user retakes them. The server's msg is shown in both
                        // cases.
                        if (jsonObject.optInt("status") == 1)
                            finish()
                        else
                            resetUploadFile()
                        uploadDialog.dismiss()
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        showShortToast("系统出错，请联系管理员！")
                        resetUploadFile()
                        uploadDialog.dismiss()
                    }
                }
            }
        })
    }

    /**
     * Rebuilds the filtered lists from the full ones, keeping entries whose name contains the
     * search text; empty text matches every company. Indices stay paired, so position i in
     * nameSortList still matches idSortList[i].
     */
    private fun sortSpinner() {
        idSortList.clear()
        nameSortList.clear()
        for (i in nameList.indices) {
            if (nameList[i].contains(findViewById<EditText>(R.id.search_edit).text.toString())) {
                nameSortList.add(nameList[i])
                idSortList.add(idList[i])
            }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * On API 21 and above it checks the camera id list; the capture intent starts if some activity
     * resolves it or a camera was found. The photo is written through the FileProvider URI into
     * image.jpg, which onActivityResult then compresses into the slot file.
     */
    private fun camera() {
        var hasCamera = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //5.0及以上
            try {
                val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
                val list = manager.cameraIdList
                if (list.isNotEmpty() && (list[0] != null || list[1] != null))
                    hasCamera = true
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            } catch (e: CameraAccessException) {
                e.printStackTrace()
            }
        } else {
            hasCamera = true
        }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(packageManager) != null || hasCamera) {
            val file = saveFileName()
            file?.let {
                val imageUri = FileProvider.getUriForFile(applicationContext,
                    "com.evsara.security.provider", it)
                // The camera app needs write permission on the content URI to store the picture
                // named in EXTRA_OUTPUT.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                startActivityForResult(intent, Global.CAMERA_REQUEST)
            }
        }
    }

    /**
     * Returns the shared raw capture file image.jpg, creating it if absent; createNewFile just
     * returns false for an existing file, and the File object is returned even when creation
     * throws.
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
     * Camera results compress image.jpg into image<type>.jpg and update the slot chosen by type,
     * while gallery results (code 8) keep the URI for the health code. Results other than
     * RESULT_OK are ignored, so a cancelled capture leaves the slot unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                Global.CAMERA_REQUEST -> {
                    val date = Date(System.currentTimeMillis())
                    val format = SimpleDateFormat("yyMMddHHmmss")
                    // File size in megabytes is bytes / 1024 / 1024; for example 3,145,728 bytes
                    // gives 3.0 and takes the middle branch with argument 8.
                    val length = File(filePath + "image.jpg").length() * 1.0 / 1024 / 1024
                    if (length > 10) {
                        PictureCompress.compress(16, filePath + "image.jpg", filePath + "image$type.jpg")
                    } else if (length > 0.5 && length < 10) {
                        PictureCompress.compress(8, filePath + "image.jpg", filePath + "image$type.jpg")
                    } else {
                        PictureCompress.compress(1, filePath + "image.jpg", filePath + "image$type.jpg")
                    }
                    when (type) {
                        0 -> {
                            check[0] = false
                            // Cleared so an earlier front-card name is not reused; operateCard
                            // sets it again only when OCR reads both a name and an ID number.
                            frontUpload = ""
                            findViewById<ImageView>(R.id.front_card).setImageBitmap(
                                BitmapFactory.decodeFile(filePath + "image0.jpg")
                            )
                            operateCard()
                        }
                        1 -> {
                            check[1] = false
                            // The name joins the current ID field text with a yyMMddHHmmss
                            // timestamp, so a back card taken before the ID field is filled gets a
                            // name with no ID part.
                            behindUpload =
                                "negative" + findViewById<EditText>(R.id.id_num).text + format.format(date) + ".jpg"
                            findViewById<ImageView>(R.id.back_card).setImageBitmap(
                                BitmapFactory.decodeFile(filePath + "image1.jpg")
                            )
                        }
                        2 -> {
                            // The compare runs only once the front card has been recognised; if
                            // the face comes first, operateCard starts the compare when
                            // recognition finishes.
                            if (frontUpload != "") {
                                if (token == "") {
                                    sendForGetToken()
                                } else {
                                    // the compare blocks: off the main thread
                                    Thread { sendForComparePhoto() }.start()
                                }
                            }
                            check[2] = false
                            // Random().nextInt(9999) appends 0 to 9998 after the timestamp,
                            // keeping names from two captures in the same second apart.
                            faceUpload = "face" + format.format(date) + Random().nextInt(9999) + ".jpg"
                            findViewById<ImageView>(R.id.face).setImageBitmap(
                                BitmapFactory.decodeFile(filePath + "image2.jpg")
                            )
                        }
                        3 -> {
                            // Clearing uri makes uploadHealthCode use image3.jpg from this capture
                            // instead of an image picked earlier from the gallery.
                            uri = null
                            check[3] = false
                            healthUpload = "healthCode" + format.format(date) + Random().nextInt(9999) + ".jpg"
                            findViewById<ImageView>(R.id.iv_health_code).setImageBitmap(
                                BitmapFactory.decodeFile(filePath + "image3.jpg")
                            )
                            selectDialog?.dismiss()
                        }
                    }
                }

                8 -> {
                    val date = Date(System.currentTimeMillis())
                    val format = SimpleDateFormat("yyMMddHHmmss")
                    healthUpload = "healthCode" + format.format(date) + Random().nextInt(9999) + ".jpg"
                    // A gallery pick sets the URI and a new name but leaves check[3] unchanged.
                    uri = data!!.data
                    findViewById<ImageView>(R.id.iv_health_code).setImageURI(uri)
                    selectDialog?.dismiss()
                }
            }
        }
    }

    /**
     * Asks the app server for the face-match access token; on status 1 it stores it and calls
     * sendForComparePhoto directly on the OkHttp callback thread, which keeps the blocking compare
     * off the main thread. Other statuses and malformed JSON end without any message.
     */
    private fun sendForGetToken() {
        val client = OkHttpClient()
        val formBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .build()
        val request = Request.Builder()
            .url(Global.WEBSITE + "appapi/get_baidu_token")
            .post(formBody).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { showShortToast("网络请求出错，请稍后重试！") }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val result = response.body!!.string()
                try {
                    val jsonObject = JSONObject(result)
                    ActivityManager.checkIsLogin(this@FaceCollectActivity, jsonObject)
                    if (jsonObject.optInt("status") != 1) {
                        return
                    }
                    token = jsonObject.optString("access_token")
                    sendForComparePhoto()
                } catch (ignored: JSONException) {
                }
            }
        })
    }

    /**
     * Base64-encodes image0.jpg and image2.jpg, sends them with the token as a two-element JSON
     * array to the match endpoint under Global.BAIDU_CLOUD, and waits for the reply, so it must
     * run off the main thread. The progress dialog is shown and dismissed through runOnUiThread.
     */
    private fun sendForComparePhoto() {
        dialog.setTitle("人证合一对比中")
        runOnUiThread { dialog.show() }
        try {
            val img1 = Base64Util.encode(FileUtil.readFileByBytes(
                filePath + "image0.jpg"))
            val img2 = Base64Util.encode(FileUtil.readFileByBytes(
                filePath + "image2.jpg"))
            val images = ArrayList<HashMap<String, String>>()
            val map1 = HashMap<String, String>()
            val map2 = HashMap<String, String>()
            map1["image"] = img1
            // Both entries use the same settings: BASE64 images, LIVE face type, LOW quality
            // control and no liveness control.
            map1["image_type"] = "BASE64"
            map1["face_type"] = "LIVE"
            map1["quality_control"] = "LOW"
            map1["liveness_control"] = "NONE"
            map2["image"] = img2
            map2["image_type"] = "BASE64"
            map2["face_type"] = "LIVE"
            map2["quality_control"] = "LOW"
            map2["liveness_control"] = "NONE"
            images.add(map1)
            images.add(map2)
            val json = GsonUtils.toJson(images)
            val result = HttpUtil.post(Global.BAIDU_CLOUD + "rest/2.0/face/v3/match", token,
                "application/json", json)
            runOnUiThread { dialog.dismiss() }
            val jsonObject = JSONObject(result!!)
            // The reply counts only when error_code is 0 and error_msg is SUCCESS; anything else
            // reports failure and leaves isSame unchanged.
            if (jsonObject.optInt("error_code") != 0 || jsonObject.optString("error_msg") != "SUCCESS")
                runOnUiThread {
                    showShortToast("认证失败！")
                }
            else {
                // A reply without result.score returns without touching isSame.
                val score = jsonObject.optJSONObject("result")?.optString("score") ?: return
                runOnUiThread {
                    // Unparseable scores count as 0.0; for example "85.2" sets isSame to "1" and
                    // "69.9" sets it to "0".
                    if ((score.toDoubleOrNull() ?: 0.0) >= 70) {
                        isSame = "1"
                        showShortToast("认证成功！")
                    } else {
                        isSame = "0"
                        showShortToast("认证失败！")
                    }
                }
            }
        } catch (e: Exception) {
            runOnUiThread { dialog.dismiss() }
            // showShortToast posts to the UI thread itself, so it can be called here on the worker
            // thread.
            showShortToast("认证失败！")
        }

    }

    /**
     * Sends image0.jpg to the OCR SDK as a front-side ID card with direction detection and quality
     * 70. A result with both a name and an ID number fills the personal fields and builds
     * frontUpload from the ID number; otherwise slot 0 is marked done, so it is neither uploaded
     * nor cancelled. When a face photo already exists it starts the compare, fetching the token
     * first if needed.
     */
    private fun operateCard() {
        dialog.setTitle("身份证识别中")
        dialog.show()
        val param = IDCardParams()
        param.setImageFile(File(filePath + "image0.jpg"))
        param.setIdCardSide("front")
        param.setDetectDirection(true)
        param.setImageQuality(70)
        OCR.getInstance(this).recognizeIDCard(param, object : OnResultListener<IDCardResult> {
            override fun onResult(result: IDCardResult?) {
                if (result != null) {
                    if (result.idNumber == null || result.name == null || result.idNumber.toString() == "" || result.name.toString() == "") {
                        runOnUiThread {
                            check[0] = true
                            showShortToast("身份证识别失败，请重新拍摄！")
                            dialog.dismiss()
                        }
                        return
                    }
                    findViewById<EditText>(R.id.name).setText(result.name.toString())
                    findViewById<EditText>(R.id.sex).setText(result.gender.toString())
                    findViewById<EditText>(R.id.ethnic).setText(result.ethnic.toString())
                    findViewById<EditText>(R.id.birthday).setText(result.birthday.toString())
                    findViewById<EditText>(R.id.address).setText(result.address.toString())
                    findViewById<EditText>(R.id.id_num).setText(result.idNumber.toString())
                    val date = Date(System.currentTimeMillis())
                    val format = SimpleDateFormat("yyMMddHHmmss")
                    frontUpload =
                        "positive" + findViewById<EditText>(R.id.id_num).text + format.format(date) + ".jpg"
                    dialog.dismiss()
                    // Slot 0 stays pending so the front image is uploaded with the form.
                    check[0] = false
                    if (faceUpload != "") {
                        if (token != "")
                            Thread { sendForComparePhoto() }.start()
                        else
                            sendForGetToken()
                    }
                } else {
                    runOnUiThread {
                        check[0] = true
                        showShortToast("身份证识别失败，请重新拍摄！")
                        dialog.dismiss()
                    }
                }
            }

            override fun onError(error: OCRError) {
                runOnUiThread {
                    check[0] = true
                    showShortToast("身份证识别失败，请重新拍摄！")
                    dialog.dismiss()
                }
                // The compressed front image is deleted on an SDK error, so a retry needs a new
                // capture.
                val file = File(filePath + "image0.jpg")
                file.delete()
            }
        })
    }

    /**
     * Sets hasToken on success so the front-card button can start; on error only a toast is shown
     * and the button keeps refusing.
     */
    private fun initAccessToken() {
        OCR.getInstance(this).initAccessToken(object : OnResultListener<AccessToken> {
            override fun onResult(result: AccessToken) {
                hasToken = true
            }

            override fun onError(error: OCRError?) {
                showShortToast("百度OCR初始化出错，请联系管理员！")
            }
        }, applicationContext)
    }

    /**
     * Posts the toast through runOnUiThread, so network and worker callbacks can use it.
     */
    private fun showShortToast(msg: String) {
        runOnUiThread {
            Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Unregisters from ActivityManager and cancels any upload still pending, deleting its image
     * file.
     */
    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
        cancelAllClient()
    }
}
