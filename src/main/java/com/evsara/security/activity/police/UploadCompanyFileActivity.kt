/*
 * Lets a user build a company file from rows, attach up to five camera photos to each row, and
 * submit it in two stages. Rows live in list and are shown by UploadCompanyFileAdapter. Tapping a
 * row's upload control stores its index in position and opens a grid dialog, which edits a copy of
 * that row's photos in imageList until Save copies them back. Photos are shot into one fixed
 * image.jpg, compressed to a uniquely named file and placed in the tapped slot. On a confirmed
 * submit each photo is uploaded on its own, and every success reaches handler on the main thread,
 * which sets its check flag and stores the server's image name. Once no flag is false, the rows
 * are posted as a JSON array with the file name, and round ties each upload result to the
 * submission that started it.
 */
package com.evsara.security.activity.police

import android.annotation.SuppressLint
import android.app.Activity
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
import android.widget.Button
import android.widget.GridView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.adapter.GridViewAdapter
import com.evsara.security.adapter.UploadCompanyFileAdapter
import com.evsara.security.bean.GridViewBean
import com.evsara.security.bean.InfoBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.PictureCompress
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.LoadingDialog
import com.zhy.autolayout.AutoLayoutActivity

import kotlinx.android.synthetic.main.activity_upload_company_file.*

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
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class UploadCompanyFileActivity : AutoLayoutActivity(), View.OnClickListener {
    /**
     * Required extra read in onCreate and sent as company_id with the final post.
     */
    private var companyID = ""
    private val list = arrayListOf<InfoBean>()
    private lateinit var uploadCompanyFileAdapter: UploadCompanyFileAdapter
    /**
     * Index into list of the row whose photos are open in the image dialog; set by the adapter's
     * upload callback and used when Save copies the grid back.
     */
    private var position = 0
    private var imageDialog: AlertDialog? = null
    /**
     * Working copy of one row's photo slots shown by the grid; refilled from list[position] each
     * time the dialog opens, so changes reach the row only through Save.
     */
    private var imageList = arrayListOf<GridViewBean>()
    private lateinit var gridViewAdapter: GridViewAdapter
    /**
     * Slot tapped in the grid; the camera result replaces imageList at this index.
     */
    private var imagePosition = 0
    /**
     * App-specific pictures directory with a trailing slash, so file names can be appended
     * directly; it holds image.jpg and the compressed copies.
     */
    private var filePath = ""
    /**
     * Gives a 12-digit timestamp, two digits each for year, month, day, hour, minute and second,
     * used in photo file names.
     */
    @SuppressLint("SimpleDateFormat")
    val df = SimpleDateFormat("yyMMddHHmmss")
    private lateinit var myApplication: MyApplication
    private lateinit var loadingDialog: LoadingDialog
    /**
     * One flag per photo of the current submission, indexed by upload order; each stays false
     * until that photo's success reaches handler.
     */
    private var check = arrayListOf<Boolean>()
    // counts the submissions: results of an earlier one are ignored
    private var round = 0
    private lateinit var alertDialog: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_company_file)
        ActivityManager.addActivity(this)
        myApplication = application as MyApplication
        initView()
        initListener()
        // The !! throws if the starting Intent has no companyID string; the one below throws
        // likewise if no external pictures directory is returned.
        companyID = intent.getStringExtra("companyID")!!
        filePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.path + "/"
    }

    private fun initView() {
        title_text.text = "上传单位档案"
        // The screen starts with one row of type 1; bt_add appends more rows the same way.
        list.add(InfoBean(type = 1))
        uploadCompanyFileAdapter = UploadCompanyFileAdapter(list, this)
        uploadCompanyFileAdapter.setImageUploadListener(object :
            UploadCompanyFileAdapter.ImageUpload {
            override fun upload(position: Int) {
                this@UploadCompanyFileActivity.position = position
                showImageDialog()
            }
        })
        lv_info.adapter = uploadCompanyFileAdapter

        loadingDialog = LoadingDialog(this, OkHttpUtils.getInstance())
        loadingDialog.setTitle("提交中")
        // The button in the negative slot carries the confirm label and starts the uploads, while
        // the positive one only closes; the dialog is not cancelable, so one of them must be
        // chosen.
        alertDialog = AlertDialog.Builder(this).setTitle("确认提交单位档案？")
            .setCancelable(false).setNegativeButton("确定") { it, _ ->
                sendForUploadImages()
                it.dismiss()
            }
            .setPositiveButton("取消") { it, _ ->
                it.dismiss()
            }.create()
    }

    private fun initListener() {
        bt_add.setOnClickListener(this)
        bt_submit.setOnClickListener(this)
        back_imageView.setOnClickListener(this)
    }

    private fun showImageDialog() {
        // Builds the dialog on first use, which also creates gridViewAdapter, so the notify below
        // never meets an uninitialized lateinit.
        if (imageDialog == null) {
            initImageDialog()
        }
        val bean = list[position]
        // The grid adapter holds this same list object, so the list is cleared and refilled in
        // place rather than replaced.
        imageList.clear()
        Log.e("bean.imageList",bean.imageList.toString())
        bean.imageList.forEach {
            imageList.add(it)
        }
        Log.e("imageList",imageList.toString())
        gridViewAdapter.notifyDataSetChanged()
        imageDialog?.show()
    }

    private fun initImageDialog() {
        val view =
            View.inflate(this, R.layout.dialog_show_image, null)
        gridViewAdapter = GridViewAdapter(this, imageList, true)
        gridViewAdapter.setOnImageClickListener(object : GridViewAdapter.OnImageClickListener {
            override fun onImageClick(position: Int) {
                imagePosition = position
                // Only a slot with an empty uploadName opens the camera; tapping a photo already
                // taken does nothing here.
                if (imageList[position].uploadName == "") {
                    camera()
                }
            }

        })
        gridViewAdapter.setOnDeleteClickListener(object : GridViewAdapter.OnDeleteClickListener {
            override fun onDeleteClick(position: Int) {
                imageList.removeAt(position)
                // a row of five photos has no empty slot: the deleted photo makes room for one
                if (imageList.none { it.uploadName == "" }) imageList.add(GridViewBean())
                gridViewAdapter.notifyDataSetChanged()
            }

        })
        val gridView = view.findViewById<GridView>(R.id.gView_show_image)
        gridView.adapter = gridViewAdapter
        view.findViewById<Button>(R.id.bt_show_image_save).setOnClickListener {
            // Save is the only way the shown code closes this dialog: it replaces the row's photos
            // with the grid's slots, including any empty slot.
            list[position].imageList.clear()
            for (imageBean in imageList) {
                list[position].imageList.add(imageBean)
            }
            // The grid keeps an empty slot beside fewer than five photos, so more than one entry
            // is read as at least one photo; a full set of five also passes.
            list[position].has = list[position].imageList.size > 1
            uploadCompanyFileAdapter.notifyDataSetChanged()
            imageDialog!!.dismiss()
        }

        imageDialog = AlertDialog.Builder(this).setView(view)
            .setCancelable(false).create()
    }

    private fun sendForUploadImages() {
        loadingDialog.show()

        // Uses the same size > 1 test as Save: if no row has a photo, the upload stage is skipped
        // and the rows go straight to the final post.
        var hasImage = false
        for (bean in list) {
            if (bean.imageList.size > 1) {
                hasImage = true
                break
            }
        }
        if (!hasImage) {
            sendForAddCompanyFile()
            return
        }
        // upload indices start at 0 again for every submission
        check.clear()
        // Raising round makes handler drop any message still due from an earlier submission.
        round++
        var index = 0
        for (infoBean in list) {
            if (infoBean.imageList.size > 1) {
                for (imageBean in infoBean.imageList) {
                    // Empty-name slots are the empty slot and are skipped; each other slot gets a
                    // false flag and the next index, so rows with 2 and 1 photos yield indices 0,
                    // 1 and 2 and a check of size 3.
                    if (imageBean.uploadName != "") {
                        check.add(false)
                        // The row and slot positions travel with the request so that handler can
                        // find the bean to update.
                        upload(index++, imageBean.path, imageBean.uploadName, list.indexOf(infoBean)
                            , infoBean.imageList.indexOf(imageBean))
                    }
                }
            }
        }
    }

    private fun upload(checkIndex:Int, path: String?, uploadName: String?, rowIndex: Int, imageIndex:Int) {
        // Captured now, so a reply arriving after a later submission carries the old number and is
        // dropped by handler.
        val uploadRound = round
        // path is the compressed local file and uploadName its generated name, which also becomes
        // the multipart filename.
        val fileBody = RequestBody.create("image/*".toMediaTypeOrNull(), File(path))
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("uid", myApplication.uid)
            .addFormDataPart("token", myApplication.token)
            .addFormDataPart("role_type", myApplication.roleType)
            .addFormDataPart("uploaded_corfile", uploadName, fileBody)
            .build()
        val request =
            Request.Builder().url(Global.WEBSITE + "appapi/upload_company_fileimg")
                .post(requestBody).build()
        OkHttpUtils.getInstance().newCall(request).enqueue(object : Callback {
            // A failed request dismisses the loading dialog but leaves its flag false, so this
            // round never reaches the final post.
            override fun onFailure(call: Call, e: IOException) {
                showNetError()
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // Runs on OkHttp's callback thread; the body can be read only once, and a JSON
                    // parse error is reported by the catch below.
                    val jsonObject = JSONObject(response.body!!.string())
                    ActivityManager.checkIsLogin(this@UploadCompanyFileActivity, jsonObject)
                    if (jsonObject.optInt("status") == 1) {
                        Log.e("upload-------------",
                            jsonObject.toString())
                        // list and check are not touched from this thread, so the indices and the
                        // server's image name are handed to handler as a Message.
                        val msg = Message()
                        //第一层索引
                        msg.what = rowIndex
                        //第二层索引
                        msg.arg1 = imageIndex
                        //check的索引
                        msg.arg2 = checkIndex
                        val data = Bundle()
                        data.putString("image",
                            jsonObject.getString("image"))
                        data.putInt("round", uploadRound)
                        msg.data = data
                        handler.sendMessage(msg)
                    } else {
                        // A status other than 1 ends the wait as well: the loading dialog goes and
                        // this photo's flag stays false.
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

    /**
     * Built with the no-argument Handler constructor while the activity is constructed, so it
     * takes the main looper and its messages run on the main thread alongside adapter updates.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // an earlier submission's slots and indices are no longer those of check and list
            if (msg.data.getInt("round") != round) return
            // Marks this photo done, then replaces its uploadName with the server's name, which
            // sendForAddCompanyFile sends instead of the local one.
            check[msg.arg2] = true
            val data = msg.data
            val bean = list[msg.what].imageList[msg.arg1]
            bean.uploadName = data.getString("image", "")
            // Fires once the last outstanding flag turns true, for example after the third of
            // three successes, in whatever order they arrived.
            if (!check.contains(false)) {
                sendForAddCompanyFile()
            }
            uploadCompanyFileAdapter.notifyDataSetChanged()
        }
    }

    private fun sendForAddCompanyFile() {
        // One object per row, in list order, each with value, type and name.
        val array = JSONArray().apply {
            for (infoBean in list) {
                val obj = JSONObject()
                // For type 2 rows the value is the comma-joined uploadNames of slots with a
                // non-empty path, so a.jpg and b.jpg give "a.jpg,b.jpg"; while the builder is
                // still empty, the first name is added without a comma.
                if (infoBean.type == 2) {
                    val sb = StringBuilder()
                    infoBean.imageList.forEach {
                        if (it.path != "") {
                            if (sb.toString() == "") {
                                sb.append(it.uploadName)
                            } else {
                                sb.append(",").append(it.uploadName)
                            }
                        }
                    }
                    obj.put("value", sb.toString())
                } else {
                    // Rows of any other type send their own value unchanged.
                    obj.put("value", infoBean.value)
                }
                obj.put("type", infoBean.type)
                obj.put("name", infoBean.name)
                put(obj)
            }
        }
        Log.e("sendForAddCompanyFile", array.toString())
        // file_name comes from et_file_name, which onClick has already required to be non-empty.
        val body = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("company_id", companyID)
            .add("json_file", array.toString())
            .add("file_name", et_file_name.text.toString())
            .build()

        OkHttpUtils.use(Global.WEBSITE + "appapi/add_company_file", body,
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    showNetError()
                }

                override fun onResponse(call: Call, response: Response) {
                    val string = response.body!!.string()
                    Log.e("sendForAddCompanyFile", string)
                    try {
                        val json = JSONObject(string)
                        ActivityManager.checkIsLogin(this@UploadCompanyFileActivity, json)
                        // Accepted and refused submissions both end here: the loading dialog goes
                        // and the server's msg is shown, whatever its status.
                        runOnUiThread {
                            loadingDialog.dismiss()
                            ToastUtil.showToast(this@UploadCompanyFileActivity,json.optString("msg"))
                        }
                    } catch (e:JSONException){
                        showJsonError()
                    }
                }

            })
    }

    /**
     * Asks a camera app to write into the file from saveFileName, shared through FileProvider so
     * that the other app is able to write to it.
     */
    private fun camera() {
        var isCameraAvailable = false
        try {
            val cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val idList: Array<String> = cameraManager.cameraIdList
            if ((idList.isEmpty()) || (idList[0] != null) || (idList[1] != null)) {
                isCameraAvailable = true
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
        val captureIntent =
            Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Launches when an app handles the capture intent or when the camera check above set the
        // flag.
        if ((captureIntent.resolveActivity(packageManager) != null)
            || isCameraAvailable
        ) {
            val file = saveFileName()
            file?.let {
                // The authority must name a FileProvider declared for this app whose paths cover
                // filePath, or getUriForFile throws.
                val photoUri = FileProvider.getUriForFile(
                    applicationContext,
                    "com.evsara.security.provider", file
                )
                // Without the write grant the camera app could not store the photo at photoUri.
                captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                // CAMERA_REQUEST is the case handled in onActivityResult.
                startActivityForResult(captureIntent, Global.CAMERA_REQUEST)
            }
        }
    }

    /**
     * Always the same image.jpg, so each shot overwrites the last one and the slot keeps only the
     * compressed copy made in onActivityResult; the File is returned even if createNewFile throws,
     * since it is assigned first.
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

    override fun onClick(v: View?) {
        when (v) {
            back_imageView -> finish()
            bt_add -> {
                // A new row starts as type 1, like the first one.
                list.add(InfoBean(type = 1))
                uploadCompanyFileAdapter.notifyDataSetChanged()
            }

            bt_submit -> {
                // A file name is required before the confirm dialog appears.
                if (et_file_name.text.toString() != "") {
                    alertDialog.show()
                } else {
                    ToastUtil.showToast(applicationContext, "请输入档案名称")
                }
            }
        }
    }

    /*
    * 处理相机拍照结果
    */
    @SuppressLint("SimpleDateFormat")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful camera result is handled; a cancelled shot leaves the tapped slot
        // empty.
        when (resultCode) {
            Activity.RESULT_OK -> when (requestCode) {
                //camera
                Global.CAMERA_REQUEST -> {
                    // A unique name built from uid, the 12-digit timestamp and a random number
                    // from 0 to 9998, so uid 7 and draw 42 give 7, then the timestamp, then 42 and
                    // .jpg.
                    val name = myApplication.uid + df.format(Date(System.currentTimeMillis())) + Random().nextInt(
                        9999
                    ) + ".jpg"
                    val file = File(filePath + "image.jpg")
                    // Size in whole KB; above 1024 KB the compressor gets 8 as its first argument,
                    // otherwise 1, and in both cases it writes to filePath + name.
                    val fileSize = file.length() / 1024
                    if (fileSize > 1024) {
                        PictureCompress.compress(
                            8,
                            filePath + "image.jpg",
                            filePath + name
                        )
                    } else {
                        PictureCompress.compress(
                            1,
                            filePath + "image.jpg",
                            filePath + name
                        )
                    }

                    // This check is the bean's own field, not the activity's check list.
                    val bean = GridViewBean(filePath + name, name, check = false)
                    imageList[imagePosition] = bean

                    // Adds a new empty slot until the grid holds five entries: 3 photos plus the
                    // slot fill to 4 entries and then grow to 5, while filling the slot beside 4
                    // photos adds none.
                    if (imageList.size != 5) {
                        imageList.add(GridViewBean())
                    }
                    gridViewAdapter.notifyDataSetChanged()
                    // The row list has not changed yet; only Save copies the new photo into
                    // list[position].
                    uploadCompanyFileAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the addActivity call in onCreate.
        ActivityManager.removeActivity(this)
    }

    /**
     * Called from OkHttp callbacks, so the dialog and toast are moved onto the UI thread.
     */
    private fun showNetError(){
        runOnUiThread{
            loadingDialog.dismiss()
            ToastUtil.showNetErrorToast(this)
        }
    }
    private fun showJsonError(){
        runOnUiThread{
            loadingDialog.dismiss()
            ToastUtil.showJsonErrorToast(this)
        }
    }
}
