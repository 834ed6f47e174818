/*
 * Loads a list of profile fields from the server into a ListView, lets the user replace the image
 * of a tapped row with a camera shot or a gallery pick, uploads that image, and posts every
 * field's name and value back on submit. onCreate starts the fetch, whose callback rebuilds the
 * shared list and refreshes the adapter. An image tap stores the row index in position and opens a
 * bottom dialog. The dialog's actions start the camera or gallery for a result. onActivityResult
 * then writes a local file named by now, upload posts it, and a successful reply writes that name
 * into the bean at position, so the next submit sends it.
 */
package com.evsara.security.activity.security

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.FileProvider

import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.adapter.MyInfoAdapter
import com.evsara.security.bean.UserInfoBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.PictureCompress
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.LoadingDialog
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.UUID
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

class MyInfoActivity : AutoLayoutActivity(), View.OnClickListener {

    /**
     * Assigned in onCreate before any request is built; uid, token and roleType come from here for
     * both form posts.
     */
    private lateinit var myApplication: MyApplication
    private lateinit var loadingDialog: LoadingDialog
    private lateinit var myInfoAdapter: MyInfoAdapter
    /**
     * Shared by the adapter and both server callbacks: the fetch replaces its contents, and a
     * successful upload edits one entry in place.
     */
    private val list: ArrayList<UserInfoBean> = ArrayList()
    private var selectDialog: Dialog? = null
    /**
     * Index of the row whose image was tapped last; upload's success branch overwrites the bean at
     * this index.
     */
    private var position: Int = 0
    /**
     * App-specific pictures directory with a trailing slash, so every file name below is appended
     * to it directly.
     */
    private var filePath: String = ""
    /**
     * File name the camera writes into, set by saveFileName just before the capture intent starts.
     */
    private var before: String = ""
    /**
     * Random 32-hex-character name plus ".jpg" for the file that is actually uploaded, e.g. a
     * dashless UUID followed by ".jpg".
     */
    private var now: String = ""
    private var upName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_info)
        ActivityManager.addActivity(this)
        // Set first because saveFileName, onActivityResult and upload all build paths from it; the
        // !! throws if the external files directory is unavailable.
        filePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.absolutePath + "/"
        myApplication = application as MyApplication
        initView()
        initListener()
        // Runs after initView because it uses the lateinit loadingDialog and adapter.
        sendForGetSecurityJson()
    }

    private fun initView() {
        //初始化加载Dialog
        loadingDialog = LoadingDialog(this, OkHttpUtils.getInstance())
        //初始化ListView适配器
        myInfoAdapter = MyInfoAdapter(this, list)
        myInfoAdapter.setOnImageClickListener(object : MyInfoAdapter.OnImageClickListener {
            override fun onImageClickListener(position: Int) {
                // Kept on the activity so the index survives the round trip through the camera or
                // gallery activity.
                this@MyInfoActivity.position = position
                showSelectDialog()
            }
        })
        findViewById<ListView>(R.id.list_view).adapter = myInfoAdapter
    }

    private fun initListener() {
        //设置监听器
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener(this)
        findViewById<Button>(R.id.submit).setOnClickListener(this)
    }

    /**
     * 发送POST请求，获取保安个人资料JSON数据
     */
    private fun sendForGetSecurityJson() {
        loadingDialog.setTitle("获取中")
        loadingDialog.show()
        //初始化POST表单，设置UID、Token、角色类型
        val body = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .build()
        //发起POST请求，分析数据
        OkHttpUtils.use(Global.WEBSITE + "appapi/get_security_json", body, object : Callback {

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // The body is read on the OkHttp callback thread, before the switch to the UI
                // thread, since reading it is blocking I/O.
                val responseData = response.body!!.string()
                // the list that the adapter shows changes on the UI thread only
                runOnUiThread { try {
                    val json = JSONObject(responseData)
                    Log.e("222222222222", "status " + json.optInt("status") + " " + json.optString("msg"))
                    //检查是否被踢下线
                    ActivityManager.checkIsLogin(this@MyInfoActivity, json)
                    // Only status 1 rebuilds the list; any other status leaves the old rows in
                    // place and just dismisses the dialog.
                    if (json.optInt("status") == 1) {

                        val array = json.optJSONArray("list")
                        list.clear()
                        array?.let {
                            for (i in 0 until it.length()) {
                                // optJSONObject gives null for entries that are not objects, and
                                // those entries are skipped rather than failing the whole list.
                                val item = it.optJSONObject(i)
                                item?.let {
                                    val bean = UserInfoBean(
                                            it.optString("name"),
                                            it.optString("value"),
                                            it.optInt("type"),
                                            it.optString("photo")
                                    )
                                    list.add(bean)
                                }
                            }
                        }
                    }
                    runOnUiThread {
                        loadingDialog.dismiss()
                        myInfoAdapter.notifyDataSetChanged()
                    }

                } catch (e: JSONException) {
                    runOnUiThread {
                        loadingDialog.dismiss()
                        ToastUtil.showJsonErrorToast(this@MyInfoActivity)
                    }
                } }

            }

            // Network failures are handed to ToastUtil together with the loading dialog; the list
            // is left untouched.
            override fun onFailure(call: Call, e: IOException) {
                ToastUtil.showNetErrorToast(applicationContext, this@MyInfoActivity, loadingDialog)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled captures or picks are ignored, so the dialog stays open and no upload happens.
        if (resultCode == Activity.RESULT_OK) {
            //拍照或图库选择回调
            selectDialog?.dismiss()
            when (requestCode) {
                // CAMERA_REQUEST is the one `camera()` starts with.
                Global.CAMERA_REQUEST -> {
                    now = UUID.randomUUID().toString().replace("-", "") + ".jpg"
                    // The camera wrote the full image into the EXTRA_OUTPUT file named by before,
                    // so the result intent's data is not read here.
                    val filePath = this.filePath + before
                    // Size is checked in whole kilobytes with integer division: a 1,500,000-byte
                    // photo gives 1464, above 1024, so 8 is passed; a 1,048,576-byte photo gives
                    // exactly 1024, so 1 is passed.
                    if (File(filePath).length() / 1024 > 1024) {
                        PictureCompress.compress(8, filePath, this.filePath + now)
                    } else {
                        PictureCompress.compress(1, filePath, this.filePath + now)
                    }
                    upName = now
                    upload()
                }
                // Matches the request code that gotoGallery starts with; the picked image arrives
                // as a content URI in data.
                8 -> {
                    val uri = data!!.data
                    now = UUID.randomUUID().toString().replace("-", "") + ".jpg"
                    val file = File(filePath + now)
                    val resolver = contentResolver
                    //打开指定的uri并且返回ParcelFileDescriptor
                    val parcelFileDescriptor = resolver.openFileDescriptor(uri!!, "r")
                    if (parcelFileDescriptor != null) {
                        if (!file.exists()) {
                            file.createNewFile()
                        }
                        // Copies the picked content into the app's own file in 1024-byte chunks so
                        // upload can read it as a plain File.
                        val fis = FileInputStream(parcelFileDescriptor.fileDescriptor)
                        val fos = FileOutputStream(file)
                        val buffer = ByteArray(1024)
                        var offset = fis.read(buffer)
                        while (offset != -1) {
                            fos.write(buffer, 0, offset)
                            offset = fis.read(buffer)
                        }
                        fis.close()
                        fos.flush()
                        fos.close()
                    }
                    // upName and now hold the same name on both branches, so the multipart file
                    // name matches the local file.
                    upName = now
                    upload()
                }
            }

        }
    }

    /**
     * Posts the file named by now as a multipart form part called uploaded_photo; it depends on
     * onActivityResult having set now and position first.
     */
    private fun upload() {
        val file = File(filePath + now)
        //构造RequestBody对象，设置文件格式
        val requestBody = RequestBody.create("image/*".toMediaTypeOrNull(), file)
        //设置表单类型,设置上传参数
        val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("uploaded_photo", upName, requestBody)
                .build()

        val request = Request.Builder()
                .url(Global.WEBSITE + "applogin/upload_security_photo")
                .post(body)
                .build()

        // A new client is built on each call with 10 s connect and 15 s write timeouts; the read
        // timeout stays at OkHttp's default.
        val client = OkHttpClient.Builder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)//设置连接超时时间
                .writeTimeout(15000, TimeUnit.MILLISECONDS)//设置写入超时时间
                .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                //上传失败
                File(filePath + now).delete()
                runOnUiThread {
                    ToastUtil.showNetErrorToast(this@MyInfoActivity)
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                try {
                    val json = JSONObject(response.body!!.string())
                    //检查是否被踢下线
                    ActivityManager.checkIsLogin(this@MyInfoActivity, json)
                    if (json.optInt("status") == 1) {
                        val bean = list[position]
                        // The row now holds the new file name and its directory and is flagged
                        // local, so a later submit sends this name as the row's value.
                        bean.value = now
                        bean.path = filePath
                        bean.local = true
                        list[position] = bean
                        runOnUiThread {
                            myInfoAdapter.notifyDataSetChanged()
                        }
                    } else {
                        // Any status other than 1 shows the server's msg, and the row is left as
                        // it was.
                        runOnUiThread {
                            ToastUtil.showToast(applicationContext, json.optString("msg"))
                        }
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        ToastUtil.showJsonErrorToast(this@MyInfoActivity)
                    }
                }

            }
        })
    }

    override fun onClick(v: View?) {
        // Matching is by view identity against the two registered views; clicks from any other
        // view fall through and do nothing.
        when (v) {
            findViewById<View>(R.id.back_imageView) -> finish()
            findViewById<View>(R.id.submit) -> {
                sendForSetSecurityJson()
            }
        }
    }

    /**
     * 发送POST请求，提交保安个人资料
     */
    private fun sendForSetSecurityJson() {
        loadingDialog.setTitle("提交中")
        loadingDialog.show()

        // Each row becomes {"name","value"}; ArrayList.toString joins the compact JSONObject
        // strings with ", " inside brackets. For two rows this gives [{"name":"a","value":"b"},
        // {"name":"c","value":"d"}], which is sent as json_list.
        val arrayList = ArrayList<JSONObject>()
        for (bean in list) {
            val json = JSONObject()
            json.put("name", bean.name)
            json.put("value", bean.value)
            arrayList.add(json)
        }

        //初始化POST表单，设置UID、Token、角色类型
        val body = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("json_list", arrayList.toString())
                .build()
        //发起POST请求，分析数据
        OkHttpUtils.use(Global.WEBSITE + "appapi/set_security_json", body, object : Callback {

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val responseData = response.body!!.string()
                try {
                    val json = JSONObject(responseData)
                    Log.e("222222222222", json.toString())
                    //检查是否被踢下线
                    ActivityManager.checkIsLogin(this@MyInfoActivity, json)
                    // The server's msg is shown whatever the status, after the login check has
                    // run.
                    runOnUiThread {
                        ToastUtil.showToast(applicationContext, json.optString("msg"))
                        loadingDialog.dismiss()
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        loadingDialog.dismiss()
                        ToastUtil.showJsonErrorToast(this@MyInfoActivity)
                    }
                }

            }

            override fun onFailure(call: Call, e: IOException) {
                ToastUtil.showNetErrorToast(applicationContext, this@MyInfoActivity, loadingDialog)
            }
        })
    }

    /**
     * The dialog is built once on first use and then reused, so its listeners are set only once.
     */
    private fun showSelectDialog() {
        selectDialog?.let {
            it.show()
        } ?: let {
            initSelectDialog()
            selectDialog!!.show()
        }
    }

    private fun initSelectDialog() {
        val dialog = Dialog(this, R.style.dialog_bottom_full)
        selectDialog = dialog
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        val window = dialog.window
        window?.setGravity(Gravity.BOTTOM)
        // The window's height is set to wrap content and its width to full, with the dialog
        // anchored to the bottom of the screen.
        window!!.setWindowAnimations(R.style.dialog_animation)

        val view = View.inflate(this, R.layout.dialog_picture_camera, null)

        view.findViewById<AutoLinearLayout>(R.id.ll_camera).setOnClickListener { camera() }
        view.findViewById<AutoLinearLayout>(R.id.ll_gallery).setOnClickListener { gotoGallery() }
        // Cancel only hides the dialog; position keeps the tapped index until the next tap.
        view.findViewById<TextView>(R.id.picture_cancel).setOnClickListener { selectDialog?.dismiss() }

        window.setContentView(view)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * 打开图库进行图片选择
     */
    private fun gotoGallery() {
        val intent = Intent(Intent.ACTION_PICK, null)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        startActivityForResult(intent, 8)
    }

    private fun camera() {
        var hasCamera = false
        try {
            val cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val idList = cameraManager.cameraIdList
            // If the camera service throws, hasCamera stays false, and the intent can still go
            // ahead if some activity resolves it.
            hasCamera = idList.isNotEmpty()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(packageManager) != null || hasCamera) {
            val outPutImageFile = saveFileName()
            if (outPutImageFile != null) {
                // The authority string must match a FileProvider declared in the manifest, or
                // getUriForFile throws.
                val photoUri = FileProvider.getUriForFile(applicationContext, "com.evsara.security.provider", outPutImageFile)
                // Write permission on the content URI lets the camera app save into the
                // app-private file.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                startActivityForResult(intent, Global.CAMERA_REQUEST)
            }
        }
    }

    private fun saveFileName(): File? {
        var file: File? = null
        // Twelve digits run from the two-digit year through the seconds, so two captures in the
        // same second reuse one name.
        before = SimpleDateFormat("yyMMddHHmmss").format(Date(System.currentTimeMillis())) + ".jpg"
        try {
            file = File(filePath + before)
            file.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return file
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the entry that onCreate added to the shared activity registry.
        ActivityManager.removeActivity(this)
    }
}
