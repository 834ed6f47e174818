/*
 * Shows and edits one company's record: a list of name/value rows, a door photo, a
 * business-license photo and a grid of supplementary photos. The company is the account's own for
 * role "2", or comes from a "companyID" extra or a keyword-search dialog, and sendForInfo fills
 * list and imageList, which back the two adapters. Camera shots go to one fixed image.jpg, are
 * compressed into a uniquely named file, and land where imagePosition points: 6 is the door photo,
 * 7 the license photo, any other value a grid index. A license photo is also read by a remote OCR
 * service, and the recognised fields are appended as rows. Submitting first uploads every local
 * photo and marks each in check; the handler writes back server names and calls sendForChangeInfo
 * once no entry is false.
 */
package com.evsara.security.activity

import android.app.AlertDialog
import android.content.Context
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
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ListView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.activity.police.AddCompanyActivity
import com.evsara.security.adapter.CompanyInfoAdapter
import com.evsara.security.adapter.GridViewAdapter
import com.evsara.security.adapter.RemarkCompanyAdapter
import com.evsara.security.bean.CompanyInfoBean
import com.evsara.security.bean.GridViewBean
import com.evsara.security.bean.InfoBean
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

import kotlinx.android.synthetic.main.activity_change_info.*

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random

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

class ChangeInfoActivity : AutoLayoutActivity(), View.OnClickListener {
    /**
     * Used only to build photo names: a two-digit year, then month, day, hour, minute and second,
     * twelve digits in all.
     */
    val df = SimpleDateFormat("yyMMddHHmmss")
    private val logTag = "--ChangeInfoActivity--"
    private lateinit var loadingDialog: LoadingDialog
    private lateinit var myApplication: MyApplication
    /**
     * Empty until set from the account, the "companyID" extra or a search pick; sent as company_id
     * by both the load and the update request.
     */
    private var companyID = ""
    private lateinit var adapter: CompanyInfoAdapter
    /**
     * Rows for CompanyInfoAdapter: replaced by sendForInfo, extended by bt_add (blank row) and by
     * OCR results, and serialised by sendForChangeInfo.
     */
    private val list = ArrayList<InfoBean>()
    /**
     * OCR access token, empty until sendForGetToken stores access_token2; later license photos
     * reuse it instead of fetching again.
     */
    private var token = ""
    /**
     * Grid entries: uploadName "" marks the empty add slot, a path starting with "http" is already
     * on the server, and any other path is a local file that submit will upload.
     */
    private var imageList = ArrayList<GridViewBean>()
    /**
     * Picture directory with a trailing "/", so file names are appended directly.
     */
    private var filePath = ""
    private lateinit var gridViewAdapter: GridViewAdapter
    /**
     * image1/image1Path are the door photo's name and location, image2/image2Path the license
     * photo's; a location starting with "http" means the server already holds it.
     */
    private var image1 = ""
    private var image1Path = ""
    private var image2 = ""
    private var image2Path = ""
    /**
     * Destination of the next camera result: 6 for the door photo, 7 for the license photo,
     * otherwise a grid index.
     */
    private var imagePosition = 0
    /**
     * One flag per upload started by the current submit, indexed by the position passed to upload;
     * all true means the update can be sent.
     */
    private var check = java.util.ArrayList<Boolean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_info)
        myApplication = application as MyApplication
        ActivityManager.addActivity(this)
        title_text.text = "信息变更"
        back_imageView.setOnClickListener(this)
        bt_add.setOnClickListener(this)
        bt_submit.setOnClickListener(this)
        iv_search.setOnClickListener(this)
        index_image1.setOnClickListener(this)
        index_image2.setOnClickListener(this)
        // The keyboard's Done action hides the keyboard and searches with the typed text;
        // returning true consumes the action, and other actions fall through.
        et_company_name.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(
                    v.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS
                )
                //搜索
                sendForSearchCompany(v.text.toString())
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        // The !! throws if external storage has no files directory.
        filePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.path + "/"
        loadingDialog = LoadingDialog(this, OkHttpUtils.getInstance())
        adapter = CompanyInfoAdapter(this, list)
        lv_info.adapter = adapter
        // Role "2" is bound to its own company and loads it at once; other roles get the search
        // row and the add-company button made visible instead.
        if (myApplication.roleType == "2") {
            companyID = myApplication.companyId
            sendForInfo()
        } else {
            ll_search.visibility = View.VISIBLE
            add_company.visibility = View.VISIBLE
        }
        // A passed company overrides the one above; for role "2" this starts a second load, and
        // whichever response is handled last fills the lists, since each clears them first.
        if (intent.getStringExtra("companyID") != null) {
            companyID = intent.getStringExtra("companyID")!!
            sendForInfo()
        }
        // The third argument is true only for role "2".
        gridViewAdapter = GridViewAdapter(this, imageList, myApplication.roleType == "2")
        gridViewAdapter.setOnImageClickListener(object : GridViewAdapter.OnImageClickListener {
            override fun onImageClick(position: Int) {
                this@ChangeInfoActivity.imagePosition = position
                // Only the empty slot opens the camera; tapping a filled entry just records its
                // position.
                if (imageList[position].uploadName == "" )
                    camera()
            }
        })
        gridViewAdapter.setOnDeleteClickListener(object : GridViewAdapter.OnDeleteClickListener {
            override fun onDeleteClick(position: Int) {
                // Entries after the removed one shift down, so later indices refer to the new
                // order.
                imageList.removeAt(position)
                // A full grid has no empty slot, so one is appended after a removal to keep a
                // place to add a photo.
                if (imageList.none { it.uploadName == "" })
                    imageList.add(GridViewBean())
                gridViewAdapter.notifyDataSetChanged()
            }
        })
        gird_view.adapter = gridViewAdapter
        // Opens the add-company screen with no extras.
        add_company.setOnClickListener {
            startActivity(Intent(this, AddCompanyActivity::class.java))
        }

    }

    /**
     * Rows and images from the response replace those in list and imageList, then both adapters
     * are refreshed, all on the UI thread.
     */
    private fun sendForInfo() {
        // Every outcome of the request below dismisses this dialog.
        loadingDialog.setTitle("加载中")
        loadingDialog.show()
        val body = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("company_id", companyID)
            .build()
        OkHttpUtils.use(Global.WEBSITE + "appapi/get_companyinfo_json", body, object :
            Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    ToastUtil.showNetErrorToast(this@ChangeInfoActivity)
                    loadingDialog.dismiss()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the OkHttp thread, before switching to the UI thread; the !!
                // throws if the response has no body.
                val responseText = response.body!!.string()
                // the lists that the adapters show change on the UI thread only
                runOnUiThread { try {
                    val jsonObject = JSONObject(responseText)
                    ActivityManager.checkIsLogin(this@ChangeInfoActivity, jsonObject)
                    // Any status other than 1 only shows the server's msg.
                    if (jsonObject.optInt("status") == 1) {
                        // If return_image_info is missing, this getJSONObject throws before the
                        // lists are cleared, so the previous rows and images stay.
                        Log.e(logTag, jsonObject.getJSONObject("return_image_info").toString())
                        // another company's rows and images are not kept
                        list.clear()
                        imageList.clear()
                        // optJSONArray gives null when json_info is missing, which leaves the rows
                        // empty.
                        val jsonArray = jsonObject.optJSONArray("json_info")
                        if (jsonArray != null) {
                            Log.e(logTag, jsonArray.toString())
                            for (i in 0 until jsonArray.length()) {
                                val json = jsonArray.get(i) as JSONObject
                                list.add(InfoBean(json.optString("name"), json.optString("value")))
                            }
                        }
                        val json = jsonObject.getJSONObject("return_image_info")
                        // company_supple_img and company_suppleimg_Url are parallel
                        // comma-separated lists; for "a.jpg,b.jpg" with two URLs this adds two
                        // entries, each with a URL as path, so submit won't upload them again,
                        // plus one empty slot because the size is 2, not 5.
                        if (json.getString("company_supple_img") != "") {
                            val imageName = json.getString("company_supple_img")
                            val imageUrl = json.getString("company_suppleimg_Url")
                            val imageNameList = imageName.split(",")
                            val imageUrlList = imageUrl.split(",")
                            for (i in 0 until imageNameList.size)
                                imageList.add(GridViewBean(imageUrlList[i], imageNameList[i]))
                            // Five images leave no empty slot, so nothing more can be added until
                            // one is deleted.
                            if (imageList.size != 5)
                                imageList.add(GridViewBean())
                        } else {
                            imageList.add(GridViewBean())
                        }
                        // This code is already on the UI thread, so this block runs at once, still
                        // inside the try.
                        runOnUiThread {
                            // The hint shows only when json_info is present but empty; a missing
                            // array shows nothing.
                            if (jsonArray != null && jsonArray.length() == 0) {
                                ToastUtil.showToast(this@ChangeInfoActivity, "无可更改信息，请添加")
                            }
                            ll_button.visibility = View.VISIBLE
                            adapter.notifyDataSetChanged()
                            loadingDialog.dismiss()
                            gridViewAdapter.notifyDataSetChanged()

                            // Each fixed photo arrives as a name plus a URL; the URL path keeps
                            // submit from uploading it again, and an empty URL leaves its image
                            // view unchanged.
                            image1 = json.getString("company_door_photo")
                            image1Path = json.getString("company_door_photoUrl")
                            image2 = json.getString("business_license")
                            image2Path = json.getString("business_license_Url")
                            if (image1Path != "") {
                                Glide.with(this@ChangeInfoActivity).load(image1Path)
                                    .into(index_image1)
                            }
                            if (image2Path != "") {
                                Glide.with(this@ChangeInfoActivity).load(image2Path)
                                    .into(index_image2)
                            }
                        }
                    } else {
                        runOnUiThread {
                            ToastUtil.showToast(this@ChangeInfoActivity, jsonObject.optString("msg"))
                            loadingDialog.dismiss()
                        }
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        ToastUtil.showJsonErrorToast(this@ChangeInfoActivity)
                        loadingDialog.dismiss()
                        // the lists may have been cleared or partly filled before the missing key
                        adapter.notifyDataSetChanged()
                        gridViewAdapter.notifyDataSetChanged()
                    }
                } }
            }
        })
    }

    override fun onClick(v: View) {
        when (v) {
            bt_submit -> {
                Log.e(logTag, image1Path)
                // entries of an earlier submit, done or failed, are not waited for again
                check.clear()
                // A fixed photo is uploaded only when it has a name and its path is local, that
                // is, it came from the camera; its flag is appended first, so check.size-1 is that
                // flag's index.
                if (!image1.isNullOrEmpty() && !image1Path.startsWith("http")) {
                    check.add(false)
                    upload(check.size-1,image1Path, image1, "1", 0)
                }

                if (!image2.isNullOrEmpty() && !image2Path.startsWith("http")) {
                    check.add(false)
                    upload(check.size-1,image2Path, image2, "2", 0)
                }
                for (gridViewBean in imageList) {
                    if (gridViewBean.uploadName !="" && !gridViewBean.path.startsWith("http")) {
                        check.add(false)
                        // The grid index travels with the upload so the handler can store the
                        // server's name back into this entry.
                        upload(check.size-1, gridViewBean.path, gridViewBean.uploadName, "3", imageList.indexOf(gridViewBean))
                    }
                }

                // With nothing to upload the update goes out now; otherwise the handler sends it
                // after the last upload.
                if (check.size == 0){
                    sendForChangeInfo()
                }
            }
            back_imageView -> {
                finish()
            }
            iv_search -> {
                sendForSearchCompany(et_company_name.text.toString())
            }
            bt_add -> {
                // Appends a blank row for the user to fill in.
                list.add(InfoBean())
                adapter.notifyDataSetChanged()
            }
            index_image1 -> {

                // 6 and 7 route the camera result to the door and license photos instead of the
                // grid.
                imagePosition = 6
                camera()
            }
            index_image2 -> {
                imagePosition = 7;
                camera()
            }
        }
    }

    /**
     * Starts the system camera, writing its full-size photo into image.jpg through a FileProvider
     * URI; the result arrives in onActivityResult.
     */
    private fun camera() {
        var hasCamera = false

        try {
            val cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cameraList = cameraManager.cameraIdList
            if (cameraList.isNotEmpty()) {
                hasCamera = cameraList[0] != null || cameraList[1] != null
            } else {
                hasCamera = true
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If reading the camera list throws, hasCamera stays false and the intent is started only
        // when some activity can handle it.
        if (captureIntent.resolveActivity(packageManager) != null || hasCamera) {
            // Every capture uses the same image.jpg, so each shot overwrites the last raw one.
            val file : File? = saveFileName()
            if (file != null){
                // The authority must match a provider declared for this app; the URI is passed as
                // EXTRA_OUTPUT, so the photo is read from the file rather than from the result
                // Intent.
                val imageUri = FileProvider.getUriForFile(applicationContext, "com.evsara.security.provider", file)
                captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                startActivityForResult(captureIntent, Global.CAMERA_REQUEST)
            }
        }
    }

    /**
     * The File is assigned before createNewFile, so the result is non-null even when creation
     * throws; an existing image.jpg is kept and later overwritten by the camera.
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful CAMERA_REQUEST result is handled; a cancelled capture changes nothing.
        when (resultCode) {
            RESULT_OK -> when (requestCode) {
                Global.CAMERA_REQUEST -> {
                    // The uid, the twelve-digit time and a random number from 0 to 9998 (not
                    // padded) form the name, e.g. uid "15" and random 42 give "15", twelve digits,
                    // then "42.jpg".
                    val name =
                        myApplication.uid + df.format(Date(System.currentTimeMillis())) + Random().nextInt(
                            9999
                        ) + ".jpg"
                    // The size in whole kilobytes picks the first argument: 2,500,000 bytes is
                    // 2441 KB, over 1024, so 4 is passed; a 900 KB shot gets 1.
                    if (File(filePath + "image.jpg").length() / 1024 > 1024) {
                        PictureCompress.compress(4, filePath + "image.jpg", filePath + name)
                    } else {
                        PictureCompress.compress(1, filePath + "image.jpg", filePath + name)
                    }
                   when(imagePosition){
                       6 -> {
                           image1Path = filePath + name
                           image1 = name
                           Glide.with(this@ChangeInfoActivity).load(image1Path).into(index_image1)
                       }
                       7 -> {
                           image2Path = filePath + name
                           image2 = name
                           Glide.with(this@ChangeInfoActivity).load(image2Path).into(index_image2)
                           // The first license photo fetches a token, and OCR then runs on that
                           // request's callback thread; later photos reuse the token on a new
                           // thread.
                           if(token == ""){
                               sendForGetToken()
                           }else{
                               // businessLicense posts over the network, so not on the main thread
                               Thread { businessLicense() }.start()
                           }
                       }
                       else -> {
                           // The new entry replaces the tapped empty slot, and its local path
                           // marks it for upload on submit.
                           val gridViewBean =
                               GridViewBean(filePath + name, name, false)
                           imageList.set(imagePosition, gridViewBean)
                           // A fresh empty slot follows unless the grid now holds five, e.g.
                           // filling index 4 of five entries leaves size 5 and adds none.
                           if (imageList.size != 5)
                               imageList.add(GridViewBean())
                           gridViewAdapter.notifyDataSetChanged()
                       }
                   }
                }
            }
        }
    }


    //获取每个账号的baidu_token
    private fun sendForGetToken() {
        // Uses its own OkHttpClient instead of the shared instance.
        val client = OkHttpClient()
        val body = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .build()
        val request = Request.Builder()
            .post(body)
            .url(Global.WEBSITE + "appapi/get_baidu_token")
            .build()
        client.newCall(request).enqueue(object : Callback {
            // A failure is ignored and token stays empty, so the next license photo tries the
            // fetch again.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {

                }
            }

            override fun onResponse(call: Call, response: Response) {

                val responseText = response.body!!.string()
                try {
                    val jsonObject = JSONObject(responseText)
                    ActivityManager.checkIsLogin(this@ChangeInfoActivity, jsonObject)
                    if (jsonObject.optInt("status") == 1) {
                        // OCR runs directly on this OkHttp callback thread, which allows the
                        // network call inside it.
                        token = jsonObject.optString("access_token2")
                        businessLicense()

                    }
                } catch (e: JSONException) {

                }
            }
        })
    }


    //营业执照识别
    private fun businessLicense() {
        // Runs off the main thread in both call paths: the license file is Base64-encoded,
        // URL-encoded into an "image=" form parameter and posted with the token.
        try {
            val image = Base64Util.encode(FileUtil.readFileByBytes(image2Path))
            val imgParam = URLEncoder.encode(image, "UTF-8")
            val param = "image=$imgParam"
            val result = HttpUtil.post(
                Global.BAIDU_CLOUD + "rest/2.0/ocr/v1/business_license",
                token, param
            )
            Log.e(logTag, result)
            val resultObject = JSONObject(result)
            // words_result maps each field label to an object whose "words" holds the text; each
            // pair becomes one row.
            if (resultObject.optJSONObject("words_result") != null) {
                val objectAll = resultObject.optJSONObject("words_result")
                val keys = objectAll!!.keys()
                val rows = ArrayList<InfoBean>()
                while (keys.hasNext()) {
                    val key = keys.next()
                    rows.add(InfoBean(key, objectAll.getJSONObject(key).getString("words")))
                }
                // Rows are built on this thread but appended only on the UI thread, and the
                // adapter is refreshed with the same list.
                runOnUiThread { list.addAll(rows); adapter.refresh(list) }
            } else {
                ToastUtil.showToast(applicationContext, resultObject.getString("error_msg"))
                // A failed recognition deletes the compressed license file and clears image2 and
                // its path, so submit neither uploads it nor sends its name.
                val file = File(image2Path)
                file.delete()
                image2Path = ""
                image2 = ""
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun sendForSearchCompany(key_words: String) {
        loadingDialog.setTitle("查询中")
        loadingDialog.show()
        val client = OkHttpClient()
        val body = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("keyword", key_words)
            .build()
        val request = Request.Builder()
            .post(body)
            .url(Global.WEBSITE + "appapi/search_remark_company")
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {

                val responseText = response.body!!.string()
                try {
                    val jsonObject = JSONObject(responseText)
                    ActivityManager.checkIsLogin(this@ChangeInfoActivity, jsonObject)
                    if (jsonObject.optInt("status") == 1) {
                        val jsonArray = jsonObject.optJSONArray("company_list")
                        // A missing or empty company_list shows a notice and returns before the
                        // msg toast below.
                        if (jsonArray == null || jsonArray.length() == 0) {
                            runOnUiThread {
                                ToastUtil.showToast(this@ChangeInfoActivity, "未查询到有关的企业！")
                                loadingDialog.dismiss()
                            }
                            return
                        }

                        // This local list shadows the field of the same name; the item click reads
                        // from it.
                        val list = ArrayList<CompanyInfoBean>()

                        for (j in 0 until jsonArray.length()) {
                            val json = JSONObject(jsonArray.get(j).toString())
                            val company_id = json.optString("company_id")
                            val person_liable = json.optString("person_liable")
                            val householder_tel = json.optString("householder_tel")
                            val company_name = json.optString("company_name")
                            val address = json.optString("address")
                            list.add(
                                CompanyInfoBean(
                                    company_id,
                                    person_liable,
                                    householder_tel,
                                    company_name,
                                    address
                                )
                            )
                        }
                        runOnUiThread {
                            loadingDialog.dismiss()
                            val listView = ListView(this@ChangeInfoActivity)
                            listView.adapter = RemarkCompanyAdapter(this@ChangeInfoActivity, list)
                            val dialog = AlertDialog.Builder(this@ChangeInfoActivity)
                                .setView(listView)
                                .create()
                            dialog.show()

                            // Choosing a company sets companyID, reloads its record and closes the
                            // dialog.
                            listView.setOnItemClickListener { parent, view, position, id ->
                                companyID = list[position].id
                                sendForInfo()
                                dialog.dismiss()
                            }
                        }
                    }
                    // Reached both after a successful search and for any status other than 1, so
                    // both show msg.
                    runOnUiThread {
                        ToastUtil.showToast(this@ChangeInfoActivity, jsonObject.optString("msg"))
                        loadingDialog.dismiss()
                    }
                } catch (e: JSONException) {
                    ToastUtil.showJsonErrorToast(applicationContext, this@ChangeInfoActivity, loadingDialog)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                ToastUtil.showNetErrorToast(applicationContext, this@ChangeInfoActivity, loadingDialog)
            }
        })
    }

    /**
     * Sends the rows, the two photo names and the grid names as the company's new record; the
     * server's msg is shown whatever the status.
     */
    private fun sendForChangeInfo(){
        loadingDialog.setTitle("修改中")
        loadingDialog.show()
        // The rows are written as a JSON array by hand, with JSONObject.quote escaping and quoting
        // each text, e.g. one row name a, value b"c gives [{"name":"a","value":"b\"c"}].
        val stringBuilder = StringBuilder()
        stringBuilder.append("[")
        for (i in 0 until list.size) {
            val bean = list[i]
            if (i != 0)
                stringBuilder.append(",")
            stringBuilder.append("{")
            stringBuilder.append("\"name\":")
            stringBuilder.append(JSONObject.quote(bean.name))
            stringBuilder.append(",")
            stringBuilder.append("\"value\":")
            stringBuilder.append(JSONObject.quote(bean.value))
            stringBuilder.append("}")
        }
        stringBuilder.append("]")
        Log.e(logTag, stringBuilder.toString())

        // Non-empty grid names are comma-joined, skipping the empty slot: entries x.jpg, y.jpg and
        // an empty slot give "x.jpg,y.jpg", the format sendForInfo splits.
        val stringImage = StringBuilder()
        for (gridViewBean in imageList){
            if (gridViewBean.uploadName != ""){
                if (stringImage.toString() != "")
                    stringImage.append(",")
                stringImage.append(gridViewBean.uploadName)
            }
        }
        Log.e(logTag, stringImage.toString())
        // New photos carry the server's names here, already written in by the handler; unchanged
        // ones keep their loaded names.
        val body = FormBody.Builder()
            .add("uid",myApplication.uid)
            .add("token",myApplication.token)
            .add("role_type",myApplication.roleType)
            .add("company_id",companyID)
            .add("company_json",stringBuilder.toString())
            .add("company_door_photo",image1)
            .add("business_license",image2)
            .add("company_supple_img",stringImage.toString())
            .build()
        OkHttpUtils.use(Global.WEBSITE + "appapi/update_companyinfo_json",body, object :
            Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    ToastUtil.showNetErrorToast(this@ChangeInfoActivity)
                    loadingDialog.dismiss()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val responseText = response.body!!.string()
                Log.e(logTag,responseText)
                try {
                val jsonObject = JSONObject(responseText)
                runOnUiThread {
                    ToastUtil.showToast(this@ChangeInfoActivity, jsonObject.optString("msg"))
                    loadingDialog.dismiss()
                }
                }catch (e : JSONException){
                    runOnUiThread {
                        ToastUtil.showJsonErrorToast(this@ChangeInfoActivity)
                        loadingDialog.dismiss()
                    }
                }
            }

        })
    }

    /**
     * position is the flag index in check, type names the field ("1" door, "2" license, "3" grid)
     * and index is the grid index used for type "3".
     */
    private fun upload(position :Int, file_path: String, imageName: String, type: String, index: Int) {

        val file = File(file_path)
        val fileBody = RequestBody.create("image/*".toMediaTypeOrNull(), file)

        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("uid", myApplication.uid)
            .addFormDataPart("token", myApplication.token)
            .addFormDataPart("role_type",myApplication.roleType)
            .addFormDataPart("uploaded_cor_img", imageName, fileBody)
            .addFormDataPart("type",type)
            .build()
        val request = Request.Builder()
            .url(Global.WEBSITE + "appapi/upload_company_img")
            .post(requestBody)
            .build()
        // The shared client instance from OkHttpUtils is used here.
        OkHttpUtils.getInstance().newCall(request).enqueue(object :
            Callback {
            // A failed upload leaves its flag false, so this round never sends the update; the
            // next submit clears check and starts over.
            override fun onFailure(call: Call, e: IOException) {
                Log.e("e.printStackTrace()", e.toString())
                runOnUiThread {
                    loadingDialog.dismiss()
                    ToastUtil.showNetErrorToast(this@ChangeInfoActivity)
                }
            }

            override fun onResponse(call: Call, response: Response) {

                try {
                    val jsonObject = JSONObject(response.body!!.string())
                    ActivityManager.checkIsLogin(this@ChangeInfoActivity, jsonObject)
                    Log.e("upload-------------", jsonObject.toString())
                    if (jsonObject.optInt("status") ==1) {
                        Log.e("upload-------------", jsonObject.toString())
                        // what carries the flag index, arg1 the grid index, arg2 the type as a
                        // number, and the bundle the name the server returned.
                        val message = Message()
                        message.what = position
                        message.arg1 = index
                        message.arg2 = Integer.parseInt(type)
                        val bundle = Bundle()
                        bundle.putString("image", jsonObject.getString("image"))
                        message.data = bundle
                        // Posting to the handler moves the state changes onto the main thread.
                        this@ChangeInfoActivity.handler.sendMessage(message)
                    } else {
                        runOnUiThread {
                            loadingDialog.dismiss()
                            Toast.makeText(applicationContext, "上传失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        loadingDialog.dismiss()
                        Toast.makeText(applicationContext, "系统出错，请联系管理员！", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }

        })
    }

    // Marks an upload as done and submits the change once every upload has finished
    private val handler = object : Handler() {
        // The handler was built on the main thread during construction, so messages are handled
        // there one at a time.
        override fun handleMessage(msg: Message) {
            // A missing "image" entry yields "".
            val imageName = msg.data.getString("image", "")
            check[msg.what] = true
            when (msg.arg2) {
                1 -> image1 = imageName
                2 -> image2 = imageName
                // The grid entry takes the server's name, which sendForChangeInfo then sends.
                3 -> imageList[msg.arg1].uploadName = imageName
            }
            // Each upload sends one message, so only the last to arrive finds no false left: with
            // three uploads, check is [true, true, false] after two messages and the third
            // triggers the update.
            if (!check.contains(false)){
                sendForChangeInfo()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the addActivity call in onCreate.
        ActivityManager.removeActivity(this)
    }
}
