/*
 * Lets a user fill in and submit a new company record, optionally prefilled by text recognition on
 * a photo of its business license. On start, the company types are loaded into a spinner through
 * two parallel lists of names and ids. Tapping the image view opens the camera, which writes into
 * a fixed file; onActivityResult compresses that file under a generated name, fetches an OCR token
 * the first time, and posts the photo for recognition off the UI thread, copying recognised fields
 * into the form. Submitting checks the required fields, then either posts the form directly or
 * first uploads the photo. After an upload, the server-side image name reaches the form post
 * through a main-thread Handler.
 */
package com.evsara.security.activity.police

import android.annotation.SuppressLint
import android.content.Intent
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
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
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Random

import kotlinx.android.synthetic.main.activity_add_company.*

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
 * The activity is its own click listener; onClick dispatches on which view was tapped.
 */
class AddCompanyActivity : AutoLayoutActivity(), View.OnClickListener {
    /**
     * Names shown by the spinner; typeIdList holds the id at the same index, so the selected
     * spinner position picks the id sent as company_type. Both lists are cleared and refilled
     * together.
     */
    private var typeList = ArrayList<String>()
    private var typeIdList = ArrayList<String>()

    /**
     * Photo directory with a trailing slash, set in onCreate; the raw capture is always filePath
     * plus image.jpg, and compressed copies sit beside it.
     */
    private var filePath = ""
    /**
     * Empty until a photo is taken, then the generated local file name, then, after a successful
     * upload, the name the server returned. Empty means the form is posted without a photo.
     */
    private var image2 = ""
    /**
     * Full path of the compressed photo, read by both OCR and upload.
     */
    private var image2Path = ""

    /**
     * OCR access token; empty means not fetched yet, and a failed fetch leaves it empty so the
     * next capture tries again.
     */
    private var token = ""
    private lateinit var myApplication: MyApplication
    private lateinit var loadingDialog: LoadingDialog
    private lateinit var typeAdapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any of the synthetic view properties are touched.
        setContentView(R.layout.activity_add_company)
        myApplication = application as MyApplication
        ActivityManager.addActivity(this)
        title_text.text = "新增单位"
        // The !! throws if the app-specific external directory is unavailable.
        filePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.path + "/"
        initView()
        initListener()
        // Runs after initView because its response callback calls notifyDataSetChanged on
        // typeAdapter, a lateinit field assigned there.
        sendForGetCompanyType()
    }

    private fun initListener() {
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener(this)
        bt_add.setOnClickListener(this)
        index_image2.setOnClickListener(this)
    }

    private fun initView() {
        loadingDialog = LoadingDialog(this, OkHttpUtils.getInstance())
        loadingDialog.setTitle("新增中...")
        typeAdapter =
            ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, typeList)
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sp_company_type.adapter = typeAdapter
    }

    private fun camera() {
        var hasCamera = false
        try {
            val cameraManager =
                getSystemService(CAMERA_SERVICE) as CameraManager
            val cameraIdList = cameraManager.cameraIdList
            // Any non-empty id list sets hasCamera: camera ids are non-null, so the first operand
            // of || decides and cameraIdList[1] is not evaluated.
            if (cameraIdList.isNotEmpty() && (cameraIdList[0] != null || cameraIdList[1] != null)) {
                hasCamera = true
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
        val takePhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The capture starts if some app handles the intent or a camera id was found.
        if (takePhotoIntent.resolveActivity(packageManager) != null || hasCamera) {
            //创建用于保存图片的文件
            val photoFile = saveFileName()
            if (photoFile != null) {
                // getUriForFile throws IllegalArgumentException unless a FileProvider with this
                // authority is declared and its paths cover filePath.
                val photoUri = FileProvider.getUriForFile(
                    applicationContext,
                    "com.evsara.security.provider",
                    photoFile
                )
                // The camera app writes the picture into photoUri, so it needs write permission on
                // it; the result intent's data is not read afterwards.
                takePhotoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                // CAMERA_REQUEST is the only code handled in onActivityResult.
                startActivityForResult(takePhotoIntent, Global.CAMERA_REQUEST)
            }
        }
    }

    private fun saveFileName(): File? {
        var photoFile: File? = null
        try {
            // The File is assigned before createNewFile, so it is returned even if creation
            // throws. createNewFile returning false for an existing file is harmless because the
            // camera overwrites it.
            photoFile = File(filePath + "image.jpg")
            photoFile.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return photoFile
    }

    /**
     * Formats the capture time as twelve digits, two per field, to help keep photo names unique.
     */
    @SuppressLint("SimpleDateFormat")
    val df = SimpleDateFormat("yyMMddHHmmss")//设置日期格式
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled captures are ignored, leaving image2 and the form as they were.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                Global.CAMERA_REQUEST -> {
                    // The name is the uid, then the twelve-digit timestamp, then an unpadded
                    // random number from 0 to 9998, then .jpg.
                    val imageName =
                        myApplication.uid + df.format(Date(System.currentTimeMillis())) + Random().nextInt(
                            9999
                        ) + ".jpg"
                    // Dividing bytes by 1024 gives whole KB. A 3,000,000-byte photo is 2929 KB,
                    // which is over 1024, so compress gets 4; a 500,000-byte photo is 488 KB, so
                    // it gets 1.
                    if (File(filePath + "image.jpg").length() / 1024 > 1024) {
                        PictureCompress.compress(4, filePath + "image.jpg", filePath + imageName)
                    } else {
                        PictureCompress.compress(1, filePath + "image.jpg", filePath + imageName)
                    }
                    // Both fields are set here because OCR and upload read them later.
                    image2Path = filePath + imageName
                    image2 = imageName
                    Glide.with(this).load(image2Path).into(index_image2)

                    // The OCR token is kept in a field, so it is fetched once per activity
                    // instance and reused for later captures. The OCR call blocks, so it runs off
                    // the UI thread.
                    if (token == "") {
                        sendForGetToken()
                    } else {
                        Thread { businessLicense() }.start()
                    }
                }
                else -> {
                }
            }
        }
    }

    private fun sendForGetToken() {
        // A fresh client is built for each call; its callbacks arrive on an OkHttp thread.
        val okHttpClient = OkHttpClient()
        val requestBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .build()
        val request = Request
            .Builder()
            .post(requestBody)
            .url(Global.WEBSITE + "appapi/get_baidu_token")
            .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Failure is silent: token stays empty and OCR is skipped for this photo.
                runOnUiThread {
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val responseData = response.body!!.string()
                try {
                    val jsonObject = JSONObject(responseData)
                    ActivityManager.checkIsLogin(this@AddCompanyActivity, jsonObject)
                    if (jsonObject.optInt("status") == 1) {
                        // The token is stored before OCR runs, so later captures go straight to
                        // businessLicense. If access_token2 is missing, optString yields an empty
                        // string and the next capture fetches again.
                        token = jsonObject.optString("access_token2")
                        // Called directly on the OkHttp callback thread, which is already off the
                        // UI thread.
                        businessLicense()
                    }
                } catch (e: JSONException) {

                }
            }
        })
    }

    /**
     * Posts the photo to the business-license OCR endpoint and copies the recognised fields into
     * the form. Every view update goes through runOnUiThread because this runs on the OkHttp
     * callback thread or a thread of its own.
     */
    private fun businessLicense() {
        try {
            // 本地文件路径
            val imgStr = Base64Util.encode(FileUtil.readFileByBytes(image2Path))
            val imgParam = URLEncoder.encode(imgStr, "UTF-8")
            val param = "image=$imgParam"
            val url = Global.BAIDU_CLOUD + "rest/2.0/ocr/v1/business_license"
            // A blocking call whose reply is parsed as JSON; any exception (I/O, parsing, a
            // missing key) lands in the catch and leaves the form unchanged.
            val result = HttpUtil.post(url, token, param)
            val jsonObject = JSONObject(result)

            // The presence of words_result marks success. It maps field names to objects that each
            // carry a words string.
            if (jsonObject.optJSONObject("words_result") != null) {
                val data = jsonObject.optJSONObject("words_result")!!
                val keys = data.keys()
                // Keys other than the seven checked below are only logged; each matching key is
                // copied into its EditText.
                for (k in keys) {
                    Log.e("2313123123", k)
                    Log.e("2313123123", data.getJSONObject(k).getString("words"))
                    //单位名称
                    if (k == "单位名称") {
                        runOnUiThread {
                            et_company_name.setText(data.getJSONObject(k).getString("words"))
                        }
                    }
                    //地址
                    if (k == "地址") {
                        runOnUiThread {
                            et_company_address.setText(data.getJSONObject(k).getString("words"))
                        }
                    }
                    //经营范围
                    if (k == "经营范围") {
                        runOnUiThread {
                            et_business_scope.setText(data.getJSONObject(k).getString("words"))
                        }
                    }
                    //法人
                    if (k == "法人") {
                        runOnUiThread {
                            et_person_name.setText(data.getJSONObject(k).getString("words"))
                        }
                    }
                    //社会信用代码
                    if (k == "社会信用代码") {
                        runOnUiThread {
                            et_code.setText(data.getJSONObject(k).getString("words"))
                        }
                    }
                    //注册资本
                    if (k == "注册资本") {
                        runOnUiThread {
                            et_registered_capital.setText(data.getJSONObject(k).getString("words"))
                        }
                    }
                    //有效期
                    if (k == "有效期") {
                        runOnUiThread {
                            et_enterprise_validity.setText(data.getJSONObject(k).getString("words"))
                        }
                    }
                }
            } else {
                // Without words_result the reply is read for error_msg; if that key is absent,
                // getString throws and no toast appears.
                runOnUiThread {
                    ToastUtil.showToast(
                        applicationContext,
                        jsonObject.getString("error_msg")
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun sendForGetCompanyType() {
        val requestBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .build()

        OkHttpUtils.use(
            Global.WEBSITE + "appapi/get_company_type", requestBody,
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    ToastUtil.showNetErrorToast(applicationContext)
                }

                override fun onResponse(call: Call, response: Response) {
                    val responseData = response.body!!.string()
                    Log.e("sendForGetCompanyType", responseData)
                    // the list that the spinner shows changes on the UI thread only
                    runOnUiThread { try {
                        val jsonObject = JSONObject(responseData)
                        ActivityManager.checkIsLogin(this@AddCompanyActivity, jsonObject)
                        // The lists are cleared before the status check, so a refused reply leaves
                        // the spinner empty, and onClick then refuses to submit.
                        typeList.clear()
                        typeIdList.clear()
                        if (jsonObject.optInt("status") == 1) {
                            val listArray = jsonObject.optJSONArray("list")
                            if (listArray != null) {
                                for (i in 0 until listArray.length()) {
                                    val subJsonObj = listArray.getJSONObject(i)
                                    // Ids and names are added in pairs, so index i in both lists
                                    // refers to the same type.
                                    typeIdList.add(subJsonObj.optString("id"))
                                    typeList.add(subJsonObj.optString("company_type"))
                                }
                            }
                        }
                        runOnUiThread {
                            typeAdapter.notifyDataSetChanged()
                        }
                    } catch (e: JSONException) {
                        ToastUtil.showJsonErrorToast(applicationContext)
                    } }
                }
            }
        )
    }

    /**
     * Reached only after the checks in onClick, so the spinner position is not -1 and can index
     * typeIdList.
     */
    private fun sendForAddCompany() {
        val requestBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("group_id", myApplication.groupId)
            .add("company_name", et_company_name.text.toString())
            .add("person_liable", et_name.text.toString())
            .add("householder_tel", et_telephone.text.toString())
            .add("address", et_company_address.text.toString())
            .add("company_type", typeIdList[sp_company_type.selectedItemPosition])
            .add("company_code", et_code.text.toString())
            .add("legal_person", et_person_name.text.toString())
            .add("business_scope", et_business_scope.text.toString())
            .add("registered_capital", et_registered_capital.text.toString())
            .add("enterprise_validity", et_enterprise_validity.text.toString())
            .add("business_license", image2)
            .build()
        // Every callback path closes the loading dialog opened in onClick.
        OkHttpUtils.use(Global.WEBSITE + "appapi/api_company", requestBody,
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        loadingDialog.dismiss()
                        ToastUtil.showNetErrorToast(this@AddCompanyActivity)
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    val responseData = response.body!!.string()
                    try {
                        val jsonObject = JSONObject(responseData)
                        ActivityManager.checkIsLogin(this@AddCompanyActivity, jsonObject)
                        runOnUiThread {
                            // The server's msg is shown whatever the status. The screen finishes
                            // only on status 1, so a rejected form stays open for editing.
                            ToastUtil.showToast(this@AddCompanyActivity, jsonObject.optString("msg"))
                            loadingDialog.dismiss()
                            if (jsonObject.getInt("status") == 1) {
                                finish()
                            }
                        }
                    } catch (e: JSONException) {
                        runOnUiThread {
                            loadingDialog.dismiss()
                            ToastUtil.showJsonErrorToast(applicationContext)
                        }
                    }

                }
            })
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there.
     * It carries the server image name from upload's callback into sendForAddCompany.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            val bundle = msg.data
            // Replaces the local file name with the uploaded one, so business_license in the form
            // names the server copy.
            image2 = bundle.getString("image", "")
            sendForAddCompany()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
    }

    override fun onClick(v: View?) {
        when (v) {
            // when compares v to each view by equality to find the tapped one.
            findViewById<AutoLinearLayout>(R.id.back_imageView) -> {
                finish()
            }
            bt_add -> {
                // Checks run in the order name, person, phone, type; only the first empty field
                // is reported.
                if (et_company_name.text.toString() == "") {
                    ToastUtil.showToast(this@AddCompanyActivity, "请输入单位名称")
                } else if (et_name.text.toString() == "") {
                    ToastUtil.showToast(this@AddCompanyActivity, "请输入负责人姓名")
                } else if (et_telephone.text.toString() == "") {
                    ToastUtil.showToast(this@AddCompanyActivity, "请输入负责人电话")
                } else if (sp_company_type.selectedItemPosition == -1) {
                    // no type came (the type request failed or was refused): none can be sent
                    ToastUtil.showToast(this@AddCompanyActivity, "请选择单位类型")
                } else {
                    loadingDialog.show()
                    // With no photo the form is posted now; otherwise the photo is uploaded first,
                    // and the handler posts the form once the upload succeeds.
                    if (image2 == "") {
                        sendForAddCompany()
                    } else {
                        upload()
                    }
                }
            }
            index_image2 -> camera()
        }
    }

    private fun upload() {
        // Sends the compressed file as the part body with a wildcard image media type.
        val fileBody = RequestBody.create(
            "image/*".toMediaTypeOrNull(), File(
                image2Path
            )
        )
        val multipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("uid", myApplication.uid)
            .addFormDataPart("token", myApplication.token)
            .addFormDataPart("role_type", myApplication.roleType)
            .addFormDataPart("uploaded_cor_img", image2, fileBody)
            .addFormDataPart("type", "2")
            .build()
        val request = Request.Builder()
            .url(Global.WEBSITE + "appapi/upload_company_img")
            .post(multipartBody)
            .build()
        OkHttpUtils.getInstance().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    loadingDialog.dismiss()
                    ToastUtil.showNetErrorToast(this@AddCompanyActivity)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val responseData = response.body!!.string()
                    val jsonObject = JSONObject(responseData)
                    ActivityManager.checkIsLogin(this@AddCompanyActivity, jsonObject)
                    Log.e("upload-------------", jsonObject.toString())
                    // Only status 1 continues to the form post; the dialog then stays open until
                    // sendForAddCompany's callback closes it.
                    if (jsonObject.optInt("status") == 1) {
                        val message = Message()
                        val data = Bundle()
                        data.putString("image", jsonObject.getString("image"))
                        message.data = data
                        handler.sendMessage(message)
                    } else {
                        runOnUiThread {
                            loadingDialog.dismiss()
                            Toast.makeText(applicationContext, "上传失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        loadingDialog.dismiss()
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
}
