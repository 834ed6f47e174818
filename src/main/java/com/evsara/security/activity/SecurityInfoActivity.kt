/*
 * Loads one person's profile fields from the server, shows them through UserInfoAdapter, and lets
 * the user edit them and send them back. A person id comes from the launching intent, a QR scan or
 * the search dialog, and sendForGetSecurityinfo then rebuilds the shared list that the adapter
 * renders. Spinner picks write ids into the row beans, and a new person type triggers a reload of
 * the child-type options. An image row tapped in edit mode opens a camera/gallery chooser; the
 * result is copied or compressed into the app's pictures folder, uploaded, and the returned name
 * and url are written into list[position]. Submit posts every row as a name/value pair.
 */
package com.evsara.security.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.FileProvider

import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.adapter.SecurityInfoAdapter
import com.evsara.security.adapter.UserInfoAdapter
import com.evsara.security.bean.SecurityInfoBean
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

class SecurityInfoActivity : AutoLayoutActivity(), View.OnClickListener {
    /**
     * App-specific external pictures directory ending in a slash, set in onCreate; the names in
     * before and now are appended to it directly to form file paths.
     */
    private var filePath = ""
    /**
     * Id of the person whose fields are loaded; it stays empty until an intent extra, a scan or a
     * search pick sets it, and submit refuses to run while it is empty.
     */
    private var securityId = ""
    private lateinit var myApplication: MyApplication
    /**
     * Camera/gallery chooser, built on first use and then reused; a successful upload dismisses
     * it.
     */
    private var selectDialog: Dialog? = null
    private lateinit var userInfoAdapter: UserInfoAdapter
    private lateinit var loadingDialog: LoadingDialog
    /**
     * The same instance is handed to the adapter, so every change here followed by
     * notifyDataSetChanged shows on screen; it is cleared and refilled in place, never reassigned.
     */
    private val list = ArrayList<UserInfoBean>()
    /**
     * Row index of the image field last tapped in edit mode; upload reads it for the row's
     * uploadType and writes the server result back into that row.
     */
    private var position = 0
    /**
     * Name of the raw camera capture file created by saveFileName; the camera branch of
     * onActivityResult compresses from it.
     */
    private var before = ""
    /**
     * Name of the file that upload actually sends: the compressed copy for the camera, the copied
     * pick for the gallery.
     */
    private var now = ""
    /**
     * File name given to the multipart image part; it is set to now before each upload.
     */
    private var upName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_security_info)
        ActivityManager.addActivity(this)
        // The path ends with a slash so that bare file names can be concatenated to it.
        filePath = "${getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.absolutePath}/"
        myApplication = application as MyApplication
        // initView must run before any request, because every request method uses the lateinit
        // loadingDialog created there.
        initView()
        initListener()
        // Without an id extra the screen starts empty and waits for a scan or a search.
        if (intent.getStringExtra("id") != null) {
            securityId = intent.getStringExtra("id")!!
            sendForGetSecurityinfo()
        }
    }

    /**
     * 控件的初始化
     */
    private fun initView() {
        // One loading dialog is shared by the request methods; each sets its own title, shows it,
        // and dismisses it from the UI thread.
        loadingDialog = LoadingDialog(this, OkHttpUtils.getInstance())
        userInfoAdapter = UserInfoAdapter(this, list, false)
        userInfoAdapter.setOnImageClickListener(object : UserInfoAdapter.OnImageClickListener {
            override fun onImageClickListener(position: Int) {
                // In view mode a tap opens the photo viewer with the row's photo; in edit mode it
                // records the row and opens the camera/gallery chooser, whose result later lands
                // in this row.
                if (!userInfoAdapter.startEdit) {
                    val intent = Intent(this@SecurityInfoActivity, ShowPICActivity::class.java)
                    intent.putExtra("image", list[position].photo)
                    startActivity(intent)
                } else {
                    this@SecurityInfoActivity.position = position
                    showSelectDialog()
                }
            }

        })
        userInfoAdapter.setOnSpinnerItemSelectListener(object : UserInfoAdapter.OnSpinnerItemSelectListener {
            // listPosition is the row in list and position is the index into that row's spIds; the
            // stored value is the id, not the index, e.g. picking index 2 of a colour row stores
            // spIds[2] = 3 as "3".
            override fun spinnerItemSelectListener(listPosition: Int, position: Int) {
                val bean = list[listPosition]
                // Returns when the id is unchanged, so rebinding a row with its current choice
                // causes no refresh and no request.
                if (bean.value == bean.spIds[position].toString())
                    return
                bean.value = bean.spIds[position].toString()
                userInfoAdapter.notifyDataSetChanged()
                // A new person type invalidates the child-type options, so they are fetched again
                // for the new parent id.
                if (bean.name == "人员类型")
                    sendForSecurityChildType(bean.value)
            }
        })
        val listView = findViewById<ListView>(R.id.list_view)
        listView.adapter = userInfoAdapter
    }

    /** 按钮的监听回调 */
    private fun initListener() {
        findViewById<ImageView>(R.id.qr_scan).setOnClickListener(this)
        findViewById<ImageView>(R.id.search_image).setOnClickListener(this)
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener(this)
        findViewById<Button>(R.id.startEdit).setOnClickListener(this)
        findViewById<Button>(R.id.submit).setOnClickListener(this)
        // The Done key hides the keyboard and runs the same search as the search icon; returning
        // true consumes the action, and other actions fall through.
        findViewById<EditText>(R.id.search_text).setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                sendForGetSearchSecurity(v.text.toString())
                true
            } else false
        }
    }

    /** 查询人员 */
    private fun sendForGetSearchSecurity(name: String) {
        // Posts the session fields and the typed name; a match list opens a picker dialog, and a
        // pick sets securityId and loads that person.
        loadingDialog.setTitle("查询中")
        loadingDialog.show()
        val formBody = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("searchse_security_name", name)
                .build()
        OkHttpUtils.use(Global.WEBSITE + "appapi/get_search_security", formBody, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                ToastUtil.showNetErrorToast(applicationContext, this@SecurityInfoActivity, loadingDialog)
            }

            override fun onResponse(call: Call, response: Response) {
                val result = response.body!!.string()
                try {
                    val jsonObject = JSONObject(result)
                    ActivityManager.checkIsLogin(this@SecurityInfoActivity, jsonObject)
                    // Status 1 means success; for any other status the server's msg is shown as a
                    // toast.
                    if (jsonObject.optInt("status") == 1) {
                        val array = jsonObject.optJSONArray("all_security_list")
                        // An absent or empty match list ends with a toast and opens no dialog.
                        if (array == null || array.length() == 0) {
                            runOnUiThread {
                                loadingDialog.dismiss()
                                ToastUtil.showToast(this@SecurityInfoActivity, "未查询到有关的人员！")
                            }
                            return
                        }
                        // This local list holds the search matches and shadows the profile field
                        // list, which is left untouched here.
                        val list = ArrayList<SecurityInfoBean>()
                        for (i in 0 until array.length()) {
                            // Each element is rebuilt from its string form before its fields are
                            // read.
                            val item = JSONObject(array.get(i).toString())
                            val id = item.optString("id")
                            val name = item.optString("name")
                            val companyName = item.optString("company_name")
                            list.add(SecurityInfoBean(id, name, companyName))
                        }
                        // OkHttp callbacks run off the main thread, so the dialog and its views
                        // are created inside runOnUiThread.
                        runOnUiThread {
                            loadingDialog.dismiss()
                            val listView = ListView(this@SecurityInfoActivity)
                            listView.adapter = SecurityInfoAdapter(this@SecurityInfoActivity, list)
                            val alertDialog = AlertDialog.Builder(this@SecurityInfoActivity).setView(listView).create()
                            alertDialog.show()
                            listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                                securityId = list[position].id
                                sendForGetSecurityinfo()
                                alertDialog.dismiss()
                            }
                        }
                    } else {
                        runOnUiThread {
                            loadingDialog.dismiss()
                            ToastUtil.showToast(this@SecurityInfoActivity, jsonObject.optString("msg"))
                        }
                    }
                } catch (e: JSONException) {
                    ToastUtil.showJsonErrorToast(applicationContext, this@SecurityInfoActivity, loadingDialog)
                }
            }
        })
    }

    /** 获取到某个人员的个人信息 */
    private fun sendForGetSecurityinfo() {
        // Fetches the chosen person's field list and rebuilds the shared rows from it, then starts
        // the child-type lookup.
        loadingDialog.setTitle("获取中")
        loadingDialog.show()
        val body = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("security_id", securityId)
                .build()
        OkHttpUtils.use(Global.WEBSITE + "appapi/get_securityinfo", body, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                ToastUtil.showNetErrorToast(applicationContext, this@SecurityInfoActivity, loadingDialog)
            }

            override fun onResponse(call: Call, response: Response) {
                val result = response.body!!.string()
                // the list that the adapter shows changes on the UI thread only
                runOnUiThread { try {
                    val jsonObject = JSONObject(result)
                    Log.e("222222222222", jsonObject.toString())
                    ActivityManager.checkIsLogin(this@SecurityInfoActivity, jsonObject)
                    if (jsonObject.optInt("status") == 1) {
                        // The list is cleared only on status 1; for any other status the old rows
                        // stay and no message is shown.
                        val jsonArray = jsonObject.optJSONArray("json_info")
                        list.clear()
                        // Holds the id from the person type row, or 0 when there is none, so the
                        // child-type request sent after the loop can use it.
                        var typeValue = 0
                        jsonArray?.let {
                            for (i in 0 until it.length()) {
                                val item = it.optJSONObject(i)
                                item?.let {
                                    val name = it.optString("name")!!
                                    // For type 2 rows the shown value is photoName, while photo
                                    // always takes the raw value field; a later upload overwrites
                                    // both with the server's image name and url.
                                    val value = if (it.optInt("type") == 2) it.optString("photoName")!! else it.optString("value")!!
                                    val type = it.optInt("type")
                                    val edit = it.optInt("edit")
                                    val photo = it.optString("value")
                                    val uploadType = it.optInt("upload_type")
                                    val userInfoBean = UserInfoBean(name, value, type, photo, edit = edit, uploadType = uploadType)
                                    list.add(userInfoBean)
                                    // Type 3 rows are spinners; their option ids and titles are
                                    // attached by matching the row name.
                                    if (userInfoBean.type == 3) {
                                        val spTitles = ArrayList<String>()
                                        val spIds = ArrayList<Int>()
                                        when (name) {
                                            "健康码颜色", "人员分色" -> {
                                                // The two colour rows share ids 1 to 3, paired with
                                                // titles in the same order.
                                                spIds.add(1)
                                                spIds.add(2)
                                                spIds.add(3)
                                                spTitles.add("红")
                                                spTitles.add("黄")
                                                spTitles.add("绿")
                                                userInfoBean.spTitles = spTitles
                                                userInfoBean.spIds = spIds
                                            }
                                            "人员类型" -> {
                                                // Person type ids are the array position plus one,
                                                // e.g. the third entry gets id 3, so ids start at 1.
                                                val typeNames = resources.getStringArray(R.array.security_type)
                                                for ((index, typeName) in typeNames.withIndex()) {
                                                    spTitles.add(typeName)
                                                    spIds.add(index+1)
                                                }
                                                userInfoBean.spTitles = spTitles
                                                userInfoBean.spIds = spIds
                                                typeValue = userInfoBean.value.toInt()
                                            }
                                            "性别" -> {
                                                // Gender ids start at 0 so that each id equals its
                                                // index in spTitles; sendForSetSecurityJson depends
                                                // on this when it turns the id into its title.
                                                spIds.add(0)
                                                spIds.add(1)
                                                spIds.add(2)
                                                spTitles.add("保密")
                                                spTitles.add("男")
                                                spTitles.add("女")
                                                userInfoBean.spTitles = spTitles
                                                userInfoBean.spIds = spIds
                                            }
                                        }
                                    }
                                }
                            }
                            // Runs after the loop so the child-type row is already in list,
                            // because sendForSecurityChildType looks the row up there.
                            sendForSecurityChildType(typeValue.toString())
                        }
                    }
                    // Dismisses the dialog and redraws the rows whether or not the status was 1.
                    runOnUiThread {
                        loadingDialog.dismiss()
                        userInfoAdapter.notifyDataSetChanged()
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        loadingDialog.dismiss()
                        ToastUtil.showJsonErrorToast(this@SecurityInfoActivity)
                    }
                } }
            }

        })
    }

    /** 根据人员类型获取人员子类型 */
    private fun sendForSecurityChildType(type: String) {
        // Finds the first spinner row named as the child type; without one no request is sent.
        var index = -1
        for (i in 0 until list.size)
            if (list[i].type == 3 && list[i].name == "人员子类型") {
                index = i
                break
            }
        if (index == -1)
            return
        val body = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("parent_security_type", type)
                .build()
        OkHttpUtils.use(Global.WEBSITE + "appapi/get_childsecurity_type", body, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    ToastUtil.showNetErrorToast(this@SecurityInfoActivity)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val result = response.body!!.string()
                Log.e("11111111111111111", result)
                // the spinner's options are the adapter's: they change on the UI thread only
                runOnUiThread { try {
                    val jsonObject = JSONObject(result)
                    // The row is taken by the index found before the request, and its options are
                    // cleared before the status check, so a non-1 status leaves the row with no
                    // options.
                    val bean = list[index]
                    var checked = false
                    bean.spTitles.clear()
                    bean.spIds.clear()
                    if (jsonObject.optInt("status") == 1) {
                        val array = jsonObject.optJSONArray("child_security_list")
                        if (array != null) {
                            for (i in 0 until array.length()) {
                                val item = array[i] as JSONObject
                                bean.spIds.add(item.optInt("id"))
                                bean.spTitles.add(item.optString("child_type_name"))
                                // Checks whether the row's current id is among the new options; if
                                // it is not, the value is reset to "0", e.g. value "5" with new
                                // ids 7 and 8 becomes "0".
                                if (bean.value.toInt() == item.optInt("id"))
                                    checked = true
                            }
                            if (!checked)
                                bean.value = "0"
                        }
                    }
                    runOnUiThread {
                        userInfoAdapter.notifyDataSetChanged()
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        ToastUtil.showJsonErrorToast(this@SecurityInfoActivity)
                    }
                } }
            }
        })
    }

    /** 根据request code和result code处理扫码、拍照和相册返回的结果 */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // SCAN_REQUEST is the scanner, CAMERA_REQUEST the camera and 8 the gallery. Each must match the
            // code passed to startActivityForResult.
            Global.SCAN_REQUEST ->
                if (resultCode == Global.SCAN_RESULT) {
                    // A scan result is accepted only if its text contains security_id and parses
                    // as JSON; its id field becomes the person to load.
                    val result = data!!.getStringExtra("SCAN_DATA")!!
                    if (!result.contains("security_id")) {
                        ToastUtil.showToast(this, "请扫描正确的二维码")
                        return
                    }
                    try {
                        securityId = JSONObject(result).optString("id")
                        sendForGetSecurityinfo()
                    } catch (e: JSONException) {
                        ToastUtil.showToast(this, "请扫描正确的二维码")
                        return
                    }
                }
            Global.CAMERA_REQUEST -> if (resultCode == Activity.RESULT_OK) {
                // A random UUID without hyphens gives 32 hex characters, so each compressed copy
                // gets a fresh name and never overwrites the raw capture in before.
                now = UUID.randomUUID().toString().replace("-", "") + ".jpg"      //保存压缩后的图片
                // The size in KB comes from integer division: 1,500,000 bytes gives 1464, above
                // 1024, so 8 is passed; 800,000 bytes gives 781, so 1 is passed.
                if (File(filePath + before).length() / 1024 > 1024)      //图片超过1M时使用参数8压缩，否则使用参数1
                    PictureCompress.compress(8, filePath + before, filePath + now)
                else
                    PictureCompress.compress(1, filePath + before, filePath + now)
                upName = now
                // upload reads now, upName and position, so all three must be set before this
                // call.
                upload()
            }
            8 ->
                if (resultCode == Activity.RESULT_OK) {
                    // The picked image is copied from its content URI into the app folder under a
                    // fresh name, in 1 KB chunks, so upload can send it as a plain File.
                    val contentUri = data!!.data
                    now = UUID.randomUUID().toString().replace("-", "") + ".jpg"
                    val saveFile = File(filePath + now)
                    val fileDescriptor = this.contentResolver.openFileDescriptor(contentUri!!, "r")
                    if (fileDescriptor != null) {
                        if (!saveFile.exists())
                            saveFile.createNewFile()
                        val fis = FileInputStream(fileDescriptor.fileDescriptor)
                        val fos = FileOutputStream(saveFile)
                        val bytes = ByteArray(1024)
                        var length = fis.read(bytes)
                        while (length != -1) {
                            fos.write(bytes, 0, length)
                            length = fis.read(bytes)
                        }
                        fis.close()
                        fos.flush()
                        fos.close()
                    }
                    upName = now
                    upload()
                }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /** 点击事件的监听回调 */
    override fun onClick(v: View?) {
        // Each branch compares the clicked view with the view found by id, so a click on any other
        // registered view does nothing.
        when (v) {
            findViewById<ImageView>(R.id.qr_scan) -> startActivityForResult(Intent(this, ScanActivity::class.java), Global.SCAN_REQUEST)
            findViewById<AutoLinearLayout>(R.id.back_imageView) -> finish()
            findViewById<ImageView>(R.id.search_image) -> sendForGetSearchSecurity(findViewById<EditText>(R.id.search_text).text.toString())
            findViewById<Button>(R.id.startEdit) -> {
                // The label shows the action of the next tap: entering edit mode shows cancel, and
                // leaving it shows start.
                findViewById<Button>(R.id.startEdit).text = if (!userInfoAdapter.startEdit) {
                    "取消编辑"
                } else {
                    "开始编辑"
                }
                userInfoAdapter.startEdit = !userInfoAdapter.startEdit
                // Rows are rebound so that they pick up the new editing state from the adapter.
                userInfoAdapter.notifyDataSetChanged()
            }
            findViewById<Button>(R.id.submit) -> {
                // An empty id means no person is loaded, so nothing is submitted.
                if (securityId == "") {
                    ToastUtil.showToast(this, "请选择人员")
                    return
                }
                sendForSetSecurityJson()
            }
        }
    }

    /** 提交个人信息，图片已在上传时单独提交 */
    private fun sendForSetSecurityJson() {
        // Sends every row as a name/value pair; image rows send the server image name that upload
        // stored in value.
        loadingDialog.setTitle("提交中")
        loadingDialog.show()
        val json = ArrayList<JSONObject>()
        for (bean in list) {
            val item = JSONObject()
            item.put("name", bean.name)
            item.put("value", if (bean.name == "性别") {
                // Gender is sent as its title: value "1" indexes spTitles and sends the second
                // title, which is valid because gender ids equal their indexes.
                bean.spTitles[bean.value.toInt()]
            } else
                bean.value)
            json.add(item)
        }
        Log.e("sendForSetSecurityJson", json.toString())
        val formBody = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("user_id", securityId)
                .add("json_list", json.toString())
                .build()
        OkHttpUtils.use(Global.WEBSITE + "appapi/set_security_json", formBody, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                ToastUtil.showNetErrorToast(applicationContext, this@SecurityInfoActivity, loadingDialog)
            }

            override fun onResponse(call: Call, response: Response) {
                val result = response.body!!.string()
                try {
                    val jsonObject = JSONObject(result)
                    Log.e("222222222222", jsonObject.toString())
                    ActivityManager.checkIsLogin(this@SecurityInfoActivity, jsonObject)
                    // The server's msg is shown whatever the status, and the dialog is dismissed
                    // either way.
                    runOnUiThread {
                        ToastUtil.showToast(applicationContext, jsonObject.optString("msg"))
                        loadingDialog.dismiss()
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        loadingDialog.dismiss()
                        ToastUtil.showJsonErrorToast(this@SecurityInfoActivity)
                    }
                }
            }
        })
    }

    /** 上传图片 */
    private fun upload() {
        // Uploads the file named by now for the row at position, sending that row's uploadType in
        // the type field.
        val file = File(filePath + now)
        val fileBody = RequestBody.create("image/*".toMediaTypeOrNull(), file)
        val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("uploaded_securityinfo_img", upName, fileBody)
                .addFormDataPart("uid", myApplication.uid)
                .addFormDataPart("token", myApplication.token)
                .addFormDataPart("role_type", myApplication.roleType)
                .addFormDataPart("type", list[position].uploadType.toString())
                .build()
        val request = Request.Builder()
                .url(Global.WEBSITE + "appapi/upload_securityinfo_img")
                .post(requestBody)
                .build()
        // A dedicated client with a 10 s connect timeout and a 15 s write timeout is built for
        // each upload instead of going through OkHttpUtils.
        val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .writeTimeout(15000, TimeUnit.MILLISECONDS)
                .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    ToastUtil.showNetErrorToast(this@SecurityInfoActivity)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val responseBody = response.body!!.string()
                    val jsonObject = JSONObject(responseBody)
                    ActivityManager.checkIsLogin(this@SecurityInfoActivity, jsonObject)
                    // On success the row's value takes the server image name, which submit sends,
                    // and photo takes the url, which the viewer opens.
                    if (jsonObject.optInt("status") == 1) {
                        val bean = list[position]
                        bean.value = jsonObject.optString("image")
                        bean.photo = jsonObject.optString("url")
                        list[position] = bean
                        runOnUiThread {
                            // The chooser is closed only after a successful upload; after a
                            // failure it stays open so another picture can be chosen.
                            selectDialog?.dismiss()
                            userInfoAdapter.notifyDataSetChanged()
                        }
                    } else {
                        runOnUiThread {
                            ToastUtil.showToast(applicationContext, jsonObject.optString("msg"))
                        }
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        ToastUtil.showJsonErrorToast(this@SecurityInfoActivity)
                    }
                }
            }
        })
    }

    /** 显示底部相机/图库的dialog选择框 */
    private fun showSelectDialog() {
        // The chooser is built once and kept in selectDialog for later taps.
        if (selectDialog == null) {
            initSelectDialog()
        }
        selectDialog?.show()
    }

    /** 底部相机/图库的dialog选择框的初始化 */
    private fun initSelectDialog() {
        // The chooser is a cancelable dialog at the bottom of the screen; its camera and gallery
        // options start activities whose results arrive in onActivityResult.
        val dialog = Dialog(this, R.style.dialog_bottom_full)
        selectDialog = dialog
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        val window = dialog.window
        window!!.setGravity(Gravity.BOTTOM)
        window.setWindowAnimations(R.style.dialog_animation)
        val root = View.inflate(this, R.layout.dialog_picture_camera, null)
        root.findViewById<AutoLinearLayout>(R.id.ll_camera).setOnClickListener { camera() }
        root.findViewById<AutoLinearLayout>(R.id.ll_gallery).setOnClickListener { gotoGallery() }
        root.findViewById<TextView>(R.id.picture_cancel).setOnClickListener { selectDialog?.dismiss() }
        window.setContentView(root)
        // The width is set after the content so the dialog spans the full screen width and wraps
        // its height.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    /** 转跳到相册查找图片 */
    private fun gotoGallery() {
        // Request code 8 matches the gallery branch of onActivityResult, which copies the picked
        // content and uploads it.
        val intent = Intent(Intent.ACTION_PICK, null)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        startActivityForResult(intent, 8)
    }

    /** 转跳到相机拍摄图片 */
    private fun camera() {
        // 检查摄像头列表
        var hasCamera = false
        try {
            val cameraService: CameraManager = this.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cameraIdList: Array<String> = cameraService.cameraIdList
            if (cameraIdList.isNotEmpty() && (cameraIdList[0] != null || cameraIdList[1] != null))
                hasCamera = true
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
        // The capture is started when an app can handle it or a camera id was found.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(packageManager) != null || hasCamera) {
            // The output file is created first and its name kept in before, so the camera branch
            // of onActivityResult knows which file to compress.
            val file = saveFileName()
            file?.let {
                // getUriForFile throws unless this authority names a FileProvider whose paths
                // cover filePath.
                val contentUri: Uri = FileProvider.getUriForFile(applicationContext, "com.evsara.security.provider", file)
                // The write grant lets the camera app write the full image into the content URI it
                // is given.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri)
                startActivityForResult(intent, Global.CAMERA_REQUEST)
            }
        }
    }

    /** 存储图片的路径获取 */
    private fun saveFileName(): File? {
        var bitmapFile: File? = null
        // The name is a 12-digit local timestamp down to the second, followed by .jpg.
        val format = SimpleDateFormat("yyMMddHHmmss")
        before = format.format(Date(System.currentTimeMillis())) + ".jpg"
        try {
            bitmapFile = File(filePath + before)
            bitmapFile.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The File is assigned before createNewFile, so it is returned even when creating the file
        // threw.
        return bitmapFile
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes this screen from the registry it joined in onCreate.
        ActivityManager.removeActivity(this)
    }
}
