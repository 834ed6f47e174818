/*
 * Runs a registration screen that collects a person's details and photos and posts them to the
 * server as a talent-pool entry. Two company and security-type lists are loaded from the server
 * into spinners. The camera writes into one shared image.jpg, which is compressed into
 * image<type>.jpg, so the type field decides which slot a capture fills. A front-card capture is
 * read by OCR to fill the form, and once both the front card and the face exist they are sent for
 * a face-match score. On submit, each pending photo is uploaded on its own client kept in
 * clientList, so cancelAllClient can stop them, and the form goes straight to sendForSubmit only
 * when no photo is pending.
 */
package com.evsara.security.activity

import android.app.Activity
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
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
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
import kotlinx.android.synthetic.main.activity_people.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * Members marked internal (handler, check, uploadDialog, cancelAllClient, checkUpload,
 * resetUploadFile, sendForSubmit) can be reached from outside this class, for example by the
 * upload callback, which is given this activity.
 */
class PeopleActivity : AutoLayoutActivity(){

    /**
     * The same value also picks the compressed output file, image<type>.jpg, so type 2 writes
     * image2.jpg and type 3 writes image3.jpg.
     */
    private var type = 0            /*  0 idCard front, 1 idCard back, 2 face, 3 health code  */
    private lateinit var dialog: AlertDialog

    /**
     * Set once in onCreate to the app's Pictures directory with a trailing slash, and every image
     * path is built by appending a bare file name to it.
     */
    private var filePath = ""
    private var uri: Uri? = null

    /**
     * Becomes true only when initAccessToken succeeds, and only the front-card button checks it.
     */
    private var hasToken = false
    /**
     * Holds the face-match access token. An empty string means sendForGetToken must run before a
     * comparison can be made.
     */
    private var token = ""
    private lateinit var myApplication: MyApplication
    /**
     * These hold the file names the server will store for each photo, and an empty string means no
     * photo is pending for that slot. frontUpload is filled only after OCR succeeds, while the
     * back and face names are filled right after capture.
     */
    private var frontUpload = ""
    private var behindUpload = ""
    private var faceUpload = ""
    private var healthUpload = ""                               //健康码上传文件名
    private var selectDialog: Dialog?=null                      //相机｜相册选择提示框
    private var isSame = "2"    /* 0 不一致  1 一致  2 未比较*/
    /**
     * idList and nameList hold the full company list in matching order. The two Sort lists are a
     * filtered copy kept index-aligned, and nameSortList backs the company spinner.
     */
    private  val idList=ArrayList<String>()
    private  val nameList=ArrayList<String>()
    private  val idSortList=ArrayList<String>()
    private  val nameSortList=ArrayList<String>()
    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var securityTypeAdapter: ArrayAdapter<String>
    /**
     * securityTypeList and securityIdList are parallel lists built from the same
     * child_security_list entries, and securityTypeList backs sp_security_type.
     */
    private  val securityTypeList=ArrayList<String>()
    private  val securityIdList=ArrayList<Int>()
    /**
     * Has one slot for each upload index. upload stores a new client at index i, replacing any
     * earlier one, so that cancelAllClient can cancel it.
     */
    private  val clientList=ArrayList<OkHttpClient?>(mutableListOf(null,null,null,null))
    internal val handler = PeopleHandler(this)
    /**
     * One flag for each of the photo slots 0 to 2. A capture sets its flag to false, and a
     * front-card OCR failure puts slot 0 back to true.
     */
    internal val check = arrayListOf(true,true,true)
    internal lateinit var  uploadDialog: AlertDialog

    /**
     * For each slot whose flag is still false and that has a client, cancels every call queued or
     * running on that client's dispatcher and deletes its compressed image<i>.jpg. Slots already
     * marked true are left alone, along with their files.
     */
    internal fun cancelAllClient(){
        for(i in check.indices){
            if(!check[i]&&clientList[i]!=null){
                clientList[i]!!.dispatcher.cancelAll()
                val tempFile=File(filePath+"image$i.jpg")
                if(tempFile.exists()){
                    tempFile.delete()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_people)
        // This has to happen before anything builds an image path, because every path in the class
        // is filePath plus a file name.
        filePath = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.absolutePath+"/"
        ActivityManager.addActivity(this)
        myApplication = this.application as MyApplication
        // Starts the company request at once; its result fills the spinner later, from a callback.
        initSpinner()
        security_spinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            // Spinner positions are zero-based and parent types one-based, so selecting position 0
            // requests parent "1".
            override fun onItemSelected(parent: AdapterView<*>?,view: View?,position: Int,id: Long) {
                sendForSecurityChildType((position+1).toString())
            }

        })
        // The adapter wraps securityTypeList itself, so refilling that list and calling
        // notifyDataSetChanged is enough to refresh the spinner.
        securityTypeAdapter=ArrayAdapter(this, android.R.layout.simple_spinner_item, securityTypeList)
        securityTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sp_security_type.setAdapter(securityTypeAdapter)
        initDialog()
        initAccessToken()
        initListener()
        // Loads child types for parent "1" before the user picks anything.
        sendForSecurityChildType("1")
    }

    private fun sendForSecurityChildType(parentSecurityType:String){
        val body=FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token",myApplication.token)
            .add("role_type",myApplication.roleType)
            .add("parent_security_type",parentSecurityType)
            .build()
        OkHttpUtils.use(Global.WEBSITE+"appapi/get_childsecurity_type",body,object : Callback {
            override fun onFailure(call: Call,e: IOException) {
                runOnUiThread{
                    ToastUtil.showNetErrorToast(this@PeopleActivity)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val responseString=response.body!!.string()
                Log.e("11111111111111111",responseString)
                try {
                    val jsonObject=JSONObject(responseString)
                    // Both lists are cleared before the status is checked, so any response whose
                    // status is not 1 leaves the type spinner empty.
                    securityIdList.clear()
                    securityTypeList.clear()
                    if(jsonObject.optInt("status")==1){
                        val jsonArray=jsonObject.optJSONArray("child_security_list")
                        if(jsonArray!=null){
                            for(i in 0 until  jsonArray.length()){
                                val json =jsonArray[i]as JSONObject
                                securityIdList.add(json.optInt("id"))
                                securityTypeList.add(json.optString("child_type_name"))
                            }
                        }
                    }
                    // The adapter is refreshed on the UI thread, and the selection is reset to the
                    // first entry only when there is at least one.
                    runOnUiThread {
                        securityTypeAdapter.notifyDataSetChanged()
                        if(securityTypeList.size!=0){
                            sp_security_type.setSelection(0)
                        }
                    }
                }catch (e:JSONException){
                    runOnUiThread{
                        ToastUtil.showJsonErrorToast(this@PeopleActivity)
                    }
                }
            }

        })
    }

    /**
     * Posts the user's credentials to get_company and fills all four company lists with the same
     * entries in the same order. A network failure or bad JSON leaves the lists empty, which the
     * submit button then reports as no authorised user group.
     */
    private fun initSpinner(){
        val client=OkHttpClient()
        val body=FormBody.Builder()
            .add("uid",myApplication.uid)
            .add("token",myApplication.token)
            .add("role_type",myApplication.roleType)
            .build()
        val request=Request.Builder().post(body).url( Global.WEBSITE+"appapi/get_company").build()
        client.newCall(request).enqueue(object :Callback{
            override fun onResponse(call: Call,response: Response) {
                val responseString=response.body!!.string()
                Log.e("1111111111111111111",responseString)
                try{
                    val jsonObject = JSONObject(responseString)
                    ActivityManager.checkIsLogin(this@PeopleActivity, jsonObject)
                    if(jsonObject.optInt("status") == 1){
                        val jsonArray=jsonObject.optJSONArray("company_list")
                        if(jsonArray!=null){
                            for(i in 0 until  jsonArray.length()){
                                val json = JSONObject(jsonArray[i].toString())
                                Log.e("1111111111111111111",json.toString())
                                idList.add(json.optString("company_id"))
                                idSortList.add(json.optString("company_id"))
                                nameList.add(json.optString("company_name"))
                                nameSortList.add(json.optString("company_name"))
                            }
                            // The adapter is built on the OkHttp callback thread, but it is only
                            // attached to group_spinner inside runOnUiThread.
                            adapter=ArrayAdapter(this@PeopleActivity, android.R.layout.simple_spinner_item, nameSortList)
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                            runOnUiThread{
                                group_spinner.setAdapter(adapter)
                            }
                        }
                    }
                }catch (e:JSONException){}
            }

            override fun onFailure(call: Call,e: IOException) {}

        })
    }
    /**
     * dialog is one progress dialog shared by OCR and face comparison, each of which sets its own
     * title before showing it. uploadDialog stays up through uploading and submitting, and its
     * button cancels the pending uploads.
     */
    private fun initDialog() {
        dialog = AlertDialog.Builder(this)
            .create()
        dialog.setView(ProgressBar(this))
        uploadDialog=AlertDialog.Builder(this)
            .setPositiveButton("取消") { dialog, which ->
                cancelAllClient()
                dialog.dismiss()
            }
            .create()
        uploadDialog.setTitle("注册中")
        uploadDialog.setView(ProgressBar(this))
    }

    private fun initListener() {
        this.back_imageView.setOnClickListener{
            this.finish()
        }
        // Only the front card is read by OCR, so it is the only capture blocked until the OCR
        // token is ready; the back and face captures open the camera whatever the state.
        this.front_card.setOnClickListener {
            if(!hasToken) {
                this.showShortToast(  "百度OCR出错，请联系管理员！")
            }else{
                type = 0
                this.camera()
            }
        }
        this.back_card.setOnClickListener {
            type = 1
            this.camera()
        }
        this.face.setOnClickListener {
            type = 2
            this.camera()
        }
        this.search_edit.setOnKeyListener(object : View.OnKeyListener{
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // Filters on the key-down of Enter only. Returning false lets the key event carry
                // on to the edit text's own handling.
                if(keyCode == KeyEvent.KEYCODE_ENTER
                    && event?.action==KeyEvent.ACTION_DOWN){
                    sortSpinner()
                }
                return false
            }

        })
        this.search_image.setOnClickListener{
            sortSpinner()
        }
        this.submit.setOnClickListener {
            // Requires at least one company in the filtered list. Note that sendForSubmit takes
            // company_id from shared preferences, not from this spinner.
            if(idSortList.size==0){
                ToastUtil.showToast(this,"未获取到授权用户组")
            }else{
                sendForUpload()
            }

        }
        this.iv_health_code.setOnClickListener {
            showSelectDialog()
        }
    }
    /**
     * 显示相机 相册选择提示框
     */
    private fun showSelectDialog() {
        // The dialog is built once on first use and then reused.
        if (selectDialog == null) {
            initSelectDialog()
        }
        selectDialog?.show()
    }

    /**
     * 初始化相机相册选择提示框
     */
    private fun initSelectDialog() {
        // Builds a bottom-aligned, full-width sheet with camera, gallery and cancel options. It
        // can be cancelled by back or by touching outside it.
        this@PeopleActivity.let {
            val pictureDialog = Dialog(it,R.style.dialog_bottom_full)
            pictureDialog.setCancelable(true)
            pictureDialog.setCanceledOnTouchOutside(true)
            selectDialog = pictureDialog
            val window = pictureDialog.window
            window!!.setGravity(Gravity.BOTTOM)
            window.setWindowAnimations(R.style.dialog_animation)
            val root = View.inflate(it, R.layout.dialog_picture_camera, null)
            val camera = root.findViewById<AutoLinearLayout>(R.id.ll_camera)
            camera.setOnClickListener {
                // Type 3 sends the capture to image3.jpg. The when(type) in onActivityResult has
                // no branch for 3, so this capture is only compressed.
                type=3
                this@PeopleActivity.camera()

            }
            val gallery = root.findViewById<AutoLinearLayout>(R.id.ll_gallery)
            gallery.setOnClickListener {
                gotoGallery()
            }
            val cancel = root.findViewById<TextView>(R.id.picture_cancel)
            cancel.setOnClickListener {
                selectDialog?.dismiss()
            }
            window.setContentView(root)
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * 进入相册
     */
    private fun gotoGallery() {
        // The picked image comes back under request code 8, which onActivityResult handles in its
        // gallery branch.
        val intent = Intent(Intent.ACTION_PICK,null)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*")
        startActivityForResult(intent,8)
    }

    /**
     * Returns true only when every flag in check is true. One false slot, meaning a photo not yet
     * settled, makes it return false.
     */
    internal fun checkUpload():Boolean{
        for(each in check){
            if(!each){
                return  false
            }
        }
        return true
    }

    private fun upload(path:String, uploadName:String, i:Int) {
        val fileName = Pattern.compile("[\u4e00-\u9fa5]").matcher(uploadName)
            .replaceAll("")
        val file = File(path)
        // The file is streamed from path when the request is written, so the compressed image must
        // still exist at that point.
        val fileBody = file.asRequestBody("image/*".toMediaTypeOrNull())
        val multipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("uploaded_photo",fileName,fileBody)
            .build()

        val request = Request.Builder()
            .url( Global.WEBSITE+"applogin/upload_security_photo")
            .post(multipartBody)
            .build()

        // Each upload gets a fresh client with a 20 s connect timeout and a 15 s write timeout,
        // stored at index i for cancellation.
        clientList[i]=(OkHttpClient.Builder())
            .connectTimeout(20000, TimeUnit.MILLISECONDS)
            .writeTimeout(15000, TimeUnit.MILLISECONDS).build()

        clientList[i]!!.newCall(request).enqueue(UploadCallback(path,this,i))
    }

    /**
     * Clears only the three card and face previews and their names. The check flags, healthUpload
     * and the typed form fields are left as they are.
     */
    internal fun resetUploadFile(){
        findViewById<ImageView>(R.id.front_card).setImageResource(R.mipmap.card_front)
        frontUpload = ""
        findViewById<ImageView>(R.id.back_card).setImageResource(R.mipmap.card_back)
        behindUpload = ""
        findViewById<ImageView>(R.id.face).setImageResource(R.drawable.face_image)
        faceUpload = ""
    }

    private fun sendForUpload() {
        // Phone, name and ID number are checked in that order, and only the first empty one is
        // reported.
        if (this.telephone.text.toString() == "") {
            this.showShortToast( "请输入联系电话！")
            return
        }
        if (this.name.text.toString() == "") {
            this.showShortToast( "请输入姓名！")
            return
        }
        if (this.id_num.text.toString() == "") {
            this.showShortToast( "请输入身份证号！")
            return
        }
      uploadDialog.show()
        // With no photo pending, the form is submitted directly. Otherwise this method only starts
        // the uploads and does not call sendForSubmit itself.
        if(frontUpload==""&&behindUpload==""&&faceUpload==""){
            sendForSubmit()
            return
        }
        // The fixed paths image0, image1 and image2 match the compressed camera output for types
        // 0, 1 and 2. The uploads for these slots run at the same time.
        if (frontUpload!="") upload(filePath+"image0.jpg", frontUpload,0)
        if (behindUpload!="") upload(filePath+"image1.jpg", behindUpload,1)
        if (faceUpload!="") upload(filePath+"image2.jpg", faceUpload,2)
    }

    /**
     * Posts every form field to add_talent_pool using the three photo names as they stand, which
     * may be empty. An empty salary or working-years field is sent as "0".
     */
    internal fun sendForSubmit(){
        Log.e("behind_path",behindUpload)
        Log.e("face_photo_path",faceUpload)
        val client = OkHttpClient()
        val salary=if(this.salary_request.text.toString()!="")this.salary_request.text.toString() else "0"
        val workingYears=if(this.work_year.text.toString()!="")this.work_year.text.toString() else "0"
        val  sp=this.getSharedPreferences("USERINFO", Context.MODE_PRIVATE)
        val body = FormBody.Builder()
            .add("uid",myApplication.uid)
            .add("token",myApplication.token)
            .add("role_type",myApplication.roleType)
            .add("company_id",sp.getString("COMPANY_ID","").toString())
            .add("username", this.name.text.toString())
            .add("mobile", this.telephone.text.toString())
            .add("id_card", this.id_num.text.toString())
            .add("sex",if(this.sex.text.toString() == "男")"1"
            else if(this.sex.text.toString() == "女")"2"
            else "0")
            .add("nation", this.ethnic.text.toString())
            .add("birthday", this.birthday.text.toString())
            .add("address", this.address_now.text.toString())
            .add("current_residence", this.now_address.text.toString())
            .add("positive_photo", frontUpload)
            .add("negative_photo", behindUpload)
            .add("face_photo", faceUpload)
            .add("company_name", this.company_name.text.toString())
            .add("work_type", this.job_type.text.toString())
            .add("salary", salary)
            .add("working_years", workingYears)
            .add("workplace", this.hope_work_place.text.toString())
            .add("insurances",(this.insurances_spinner.selectedItemPosition + 1).toString())
            .add("salary_unit", this.unit.text.toString())
            .build()

        val request = Request.Builder()
            .post(body)
            .url( Global.WEBSITE+"appapi/add_talent_pool")
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Log.e("1111111111111","Submit Failed！")
                    showShortToast("网络出错，请稍后重试！")
                    uploadDialog.dismiss()
                    // A failed network call clears the photo names and previews, so the next
                    // submit has to capture the photos again.
                    resetUploadFile()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val responseString = response.body!!.string()
                Log.e("1111111111111",responseString)

                try {
                    val jsonObject = JSONObject(responseString)
                    ActivityManager.checkIsLogin(this@PeopleActivity, jsonObject)
                    runOnUiThread {
                        // The server's msg is shown whatever the status. Only status 1 closes the
                        // activity, and the dialog is dismissed in either case.
                        val message = jsonObject.optString("msg")
                        this@PeopleActivity.showShortToast( message)
                        if(jsonObject.optInt("status") == 1)
                            this@PeopleActivity.finish()
                        uploadDialog.dismiss()
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        this@PeopleActivity.showShortToast("系统出错，请联系管理员！")
                        // A response that is not valid JSON also resets the photos, just as a
                        // network failure does.
                        resetUploadFile()
                        uploadDialog.dismiss()
                    }
                }

            }
        })
    }
    /**
     * Rebuilds both Sort lists from the full lists, keeping every company whose name contains the
     * search text, and keeps the id and name at the same index. Empty text matches every name, so
     * it restores the full list. The match is case-sensitive.
     */
    private fun sortSpinner(){
        idSortList.clear()
        nameSortList.clear()
        for(i in nameList.indices){
            if(nameList[i].contains(this.search_edit.text.toString())){
                nameSortList.add(nameList[i])
                idSortList.add(idList[i])
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun camera() {
        //Check Camera Hardware Status
        var faceFrontCameraFlag = false
        // On Lollipop and later the flag is set only when the camera manager lists at least one
        // camera. Camera access errors are logged and leave the flag false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            var cameraManager:CameraManager=this.getSystemService(Context.CAMERA_SERVICE) as  CameraManager
            try {
                val cameraIdList = cameraManager.cameraIdList
                val size = cameraIdList.size
                if (size!=0&&(cameraIdList[0]!=null||cameraIdList[1]!= null)) {
                     faceFrontCameraFlag = true
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            } catch (e: CameraAccessException) {
                e.printStackTrace()
            }
        }else{
            // The camera2 service is not used below Lollipop, so the flag is set without checking.
            faceFrontCameraFlag = true
        }
        val imageCaptureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        //Calling Camera Hardware
        if(imageCaptureIntent.resolveActivity(packageManager) != null || faceFrontCameraFlag){
            val tempFile = saveFileName()
            if(tempFile != null) {
                // The authority string must match the FileProvider declared for the app, because
                // the camera app writes into image.jpg through this URI.
                val uri = FileProvider.getUriForFile(applicationContext,"com.evsara.security.provider",tempFile)
                imageCaptureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT,uri)
                startActivityForResult(imageCaptureIntent,Global.CAMERA_REQUEST)
            }
        }
    }

    /**
     * Always returns the same image.jpg, so each capture overwrites the previous one.
     * createNewFile does nothing if the file already exists, and a failure is only logged while
     * the File object is still returned.
     */
    private fun saveFileName() : File?{
        var file: File? = null
        try{
            file = File(filePath + "image.jpg")
            file.createNewFile()
        }catch (e: Exception){
            e.printStackTrace()
        }
        return file
    }

    override fun onActivityResult(requestCode: Int,resultCode: Int,data: Intent?) {
        super.onActivityResult(requestCode,resultCode,data)
        // A cancelled capture or pick changes nothing, so type and the check flags keep their
        // earlier values.
        if(resultCode == Activity.RESULT_OK){
            when(requestCode){
                Global.CAMERA_REQUEST -> {
                    // Formats the time as yyMMddHHmmss, giving 12 digits that go into the back and
                    // face file names.
                    val nowTime=SimpleDateFormat("yyMMddHHmmss").format(Date(System.currentTimeMillis()))
                    // The size is in megabytes: 6291456 bytes gives 6291456 / 1024 / 1024 = 6.0,
                    // which selects 8. A size of exactly 10.0 or 0.5 matches neither strict
                    // comparison and falls through to 1.
                    val size = File(filePath + "image.jpg").length()/1024.0/1024.0
                    if(size>10.0){
                        PictureCompress.compress(16,
                            filePath+"image.jpg",
                            filePath+"image$type.jpg")
                    }else if (size>0.5&&size<10.0){
                        PictureCompress.compress(8,
                            filePath+"image.jpg",
                            filePath+"image$type.jpg")
                    }else{
                        PictureCompress.compress(1,
                            filePath+"image.jpg",
                            filePath+"image$type.jpg")

                    }

                    when(type){
                        0 -> {
                            // The front name is cleared here and set again only by a successful
                            // OCR in operateCard, which also clears the way to a comparison.
                            check[0]=false
                            frontUpload = ""
                            this.front_card.setImageBitmap(BitmapFactory.decodeFile(filePath+"image0.jpg"))
                            operateCard()
                        }
                        1 -> {
                            check[1]=false
                            // Uses whatever is in the ID field right now, so it is "negative" plus
                            // the time alone if the field is still empty.
                            behindUpload = "negative"+findViewById<EditText>(R.id.id_num).text+nowTime+".jpg"
                            this.back_card.setImageBitmap(BitmapFactory.decodeFile(filePath+"image1.jpg"))
                        }
                        2 -> {
                            if (frontUpload!="") {
                                // The face-match token is fetched once and cached in token;
                                // sendForGetToken starts the comparison itself on success. The
                                // comparison blocks, so it runs off the main thread.
                                if (token == ""){
                                   sendForGetToken()
                                }else{
                                    Thread(Runnable { sendForComparePhoto() }).start()
                                }
                            }
                            check[2]=false
                            // Random().nextInt(9999) adds a number from 0 to 9998 after the
                            // timestamp, which lowers the chance of two face names clashing within
                            // the same second.
                            faceUpload = "face"+nowTime+Random().nextInt(9999)+".jpg"
                            this.face.setImageBitmap(BitmapFactory.decodeFile(filePath+"image2.jpg"))
                        }
                    }
                }
                8 ->{
                    // The gallery name uses the same timestamp and random-suffix pattern as the
                    // face photo.
                    healthUpload = "healthCode"+SimpleDateFormat("yyMMddHHmmss").format(
                        Date( System.currentTimeMillis()))+  Random().nextInt(9999)+".jpg"
                    // Only the content URI is kept for display. Nothing is copied into filePath.
                    uri=data!!.data
                    iv_health_code.setImageURI(uri)
                    selectDialog?.dismiss()
                }
            }
        }
    }

    /**
     * 先获取百度接口 access_token
     */
    private fun sendForGetToken(){
        val  client=OkHttpClient()
        val requestBody=FormBody.Builder()
            .add("uid",myApplication.uid)
            .add("token",myApplication.token)
            .add("role_type",myApplication.roleType)
            .build()

        val request=Request.Builder().post(requestBody).url( Global.WEBSITE+"appapi/get_baidu_token").build()
        client.newCall(request).enqueue(object:Callback{
            override fun onFailure(call: Call,e: IOException) {
                runOnUiThread {
                    this@PeopleActivity.showShortToast("网络请求出错，请稍后重试！")
                }
            }

            override fun onResponse(call: Call,response: Response) {
                val responseString=response.body!!.string()
                try{
                val jsonObject=JSONObject(responseString)
                ActivityManager.checkIsLogin(this@PeopleActivity, jsonObject)
                if(jsonObject.optInt("status")==1){
                    token=jsonObject.optString("access_token")
                    sendForComparePhoto()
                }
                }catch (e:JSONException){}
            }
        })

    }

    /**
     * 人脸合一对比并返回结果
     */
    private fun sendForComparePhoto(){
        dialog.setTitle("人证合一对比中")
        // The UI is touched through runOnUiThread because this method runs on the OkHttp callback
        // thread after a token fetch, or on a thread of its own.
        runOnUiThread {
            this.dialog.show()
        }
        try {
            // Both images are read from their fixed compressed paths, so the comparison uses
            // whatever front and face captures are on disk now.
            val cardBytes=FileUtil.readFileByBytes(filePath + "image0.jpg")
            val faceBytes=FileUtil.readFileByBytes(filePath + "image2.jpg")
            val cardBase64=Base64Util.encode(cardBytes)
            val faceBase64=Base64Util.encode(faceBytes)
            // Builds a two-element JSON array with the card image first and the face image second.
            // Apart from the image data, both entries carry the same parameters.
            val list=ArrayList<Map<String,String>>()
            val cardImage=HashMap<String,String>()
            cardImage["image"]=cardBase64
            cardImage["image_type"]="BASE64"
            cardImage["face_type"]="LIVE"
            cardImage["quality_control"]="LOW"
            cardImage["liveness_control"]="NONE"
            val faceImage=HashMap<String,String>()
            faceImage["image"]=faceBase64
            faceImage["image_type"]="BASE64"
            faceImage["face_type"]="LIVE"
            faceImage["quality_control"]="LOW"
            faceImage["liveness_control"]="NONE"
            list.add(cardImage)
            list.add(faceImage)
            val param=GsonUtils.toJson(list)
            val result=HttpUtil.post( Global.BAIDU_CLOUD + "rest/2.0/face/v3/match",token,"application/json",param)
            runOnUiThread {
                this.dialog.dismiss()
            }
            val jsonObject=JSONObject(result)
            // Success needs both error_code 0 and error_msg "SUCCESS". A missing result object
            // returns with no message.
            if(jsonObject.optInt("error_code")==0&&jsonObject.optString("error_msg")=="SUCCESS"){
                val  resultJSONObject=jsonObject.optJSONObject("result")?:return
                runOnUiThread {
                    // A score of 82.5 gives isSame "1", and 69.9 gives isSame "0", so 70.0 is the
                    // lowest passing score.
                    if(resultJSONObject.optDouble("score")>=70.0){
                        isSame = "1"
                        this.showShortToast( "认证成功！")
                    }else{
                        isSame = "0"
                        this.showShortToast( "认证失败！")
                    }
                }
            }else{
                runOnUiThread {
                    this.showShortToast( "认证失败！")
                }
            }
        }catch (e:Exception){ }
    }

    /**
     * 上传图片进行识别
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
            override fun onResult(idCardResult: IDCardResult?) {
                if (idCardResult==null
                    ||idCardResult.idNumber==null
                    ||idCardResult.name==null
                    ||idCardResult.idNumber.toString()==""
                    ||idCardResult.name.toString()==""){
                    runOnUiThread{
                        // Failure puts slot 0 back to true and leaves frontUpload empty, so
                        // nothing is uploaded for the front card.
                        check[0]=true
                        showShortToast( "身份证识别失败，请重新拍摄！")
                        dialog.dismiss()
                    }
                }else{
                    // The ID field is filled before frontUpload is built, so the name contains the
                    // ID number OCR just read.
                    findViewById<EditText>(R.id.name).setText(idCardResult.name.toString())
                    findViewById<EditText>(R.id.sex).setText(idCardResult.gender.toString())
                    findViewById<EditText>(R.id.ethnic).setText(idCardResult.ethnic.toString())
                    findViewById<EditText>(R.id.birthday).setText(idCardResult.birthday.toString())
                    findViewById<EditText>(R.id.address_now).setText(idCardResult.address.toString())
                    findViewById<EditText>(R.id.id_num).setText(idCardResult.idNumber.toString())
                    val timeStamp=SimpleDateFormat("yyMMddHHmmss").format(Date(System.currentTimeMillis()))
                    frontUpload = "positive"+findViewById<EditText>(R.id.id_num).text+timeStamp+".jpg"
                    dialog.dismiss()
                    check[0]=false
                    // This mirrors the face branch in onActivityResult: whichever of the front
                    // card or the face is captured second starts the comparison.
                    if (faceUpload != "") {
                        if (token == "") {
                            sendForGetToken()
                        }else{
                            Thread(Runnable { sendForComparePhoto() }).start()
                        }
                    }
                }
            }
            override fun onError(error: OCRError) {
                runOnUiThread{
                    check[0]=true
                    this@PeopleActivity.showShortToast( "身份证识别失败，请重新拍摄！")
                    dialog.dismiss()
                }
                // Deletes the compressed front image on error, so cancelAllClient finds no file
                // left for slot 0.
                File(filePath+"image0.jpg").delete()
            }
        })
    }

    private fun initAccessToken() {
        // Success only sets hasToken, and an error only shows a toast. Until the token arrives,
        // the front-card button refuses to open the camera.
        OCR.getInstance(this@PeopleActivity).initAccessToken(object : OnResultListener<AccessToken> {
            override fun onResult(result: AccessToken) {
                hasToken = true
            }
            override fun onError(error: OCRError?) {
                this@PeopleActivity.showShortToast( "百度OCR初始化出错，请联系管理员！")
            }
        }, applicationContext)
    }

    private fun showShortToast( msg: String){
        Toast.makeText(applicationContext,msg,Toast.LENGTH_SHORT).show()
    }

    /**
     * Unregisters from ActivityManager and cancels the uploads that are still pending, which also
     * deletes their images.
     */
    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
        cancelAllClient()
    }
}
