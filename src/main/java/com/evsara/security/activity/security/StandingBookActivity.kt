/*
 * Screen for filling in and submitting a company ledger. It loads ledger types into a spinner and
 * loads the rules of the chosen type into a list. For each rule the user can attach camera photos,
 * then everything is posted to the server. OkHttpUtils callbacks move their results onto the UI
 * thread before the shared lists and adapters change. A photo goes from the camera to
 * filePath/image.jpg, then to a compressed copy with its own name, then to the dialog's imageList,
 * and into the rule's own imageList when the dialog is saved. Submitting uploads each named photo
 * on a worker thread, and only if all succeed sends the ledger JSON.
 */
package com.evsara.security.activity.security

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
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.adapter.GridViewAdapter
import com.evsara.security.adapter.StandingBookAdapter
import com.evsara.security.bean.GridViewBean
import com.evsara.security.bean.StandingBook
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.PictureCompress
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.LoadingDialog
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random
import java.util.Timer
import java.util.concurrent.TimeUnit

import kotlin.concurrent.timerTask

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own click listener; onClick tells the back view from the submit button by comparing
 * the clicked view with the views found by id.
 */
class StandingBookActivity : AutoLayoutActivity(),View.OnClickListener{

    private lateinit var myApplication : MyApplication
    private lateinit var arrayAdapter : ArrayAdapter<String>
    private lateinit var standingBookAdapter : StandingBookAdapter
    private lateinit var loadingDialog : LoadingDialog
    private lateinit var alertDialog : AlertDialog
    private lateinit var gridViewAdapter : GridViewAdapter
    private var imageDialog : AlertDialog? = null
    /**
     * Index of the grid cell tapped in the photo dialog; onActivityResult writes the new photo
     * into this cell of imageList.
     */
    private var imagePosition = 0
    /**
     * Index in list of the rule whose photos the dialog is editing; the adapter's upload callback
     * sets it and the dialog's save button reads it again.
     */
    private var position = 0
    /**
     * Supplies the 12-digit yyMMddHHmmss part of generated photo file names.
     */
    val df = SimpleDateFormat("yyMMddHHmmss")
    /**
     * typeList and typeIdList are parallel: typeList[i] is the name shown in the spinner and
     * typeIdList[i] the id sent for it, so they are always cleared and filled together.
     */
    private val typeList = ArrayList<String>()
    private val typeIdList = ArrayList<String>()
    /**
     * Rules of the selected type, shared by reference with standingBookAdapter; each entry keeps
     * its own photos and reply.
     */
    private val list = ArrayList<StandingBook>()
    var check = ArrayList<Boolean>()
    private var filePath = ""
    /**
     * These timeouts are in milliseconds.
     */
    private val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(10000,TimeUnit.MILLISECONDS).writeTimeout(15000,TimeUnit.MILLISECONDS).build()
    /**
     * Working copy of one rule's photos, shown by gridViewAdapter in the dialog; edits reach list
     * only when the dialog's save button copies them back.
     */
    private var imageList = ArrayList<GridViewBean>()
    /**
     * Set to false at the start of each submission.
     */
    var hasUpload = false
    /**
     * Each message schedules another empty message one second later on a new Timer and refreshes
     * the rule list, so once one message arrives the list is redrawn about every second.
     */
    private val handler = object : Handler(){
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val handler = this
            Timer().schedule(timerTask {
                handler.sendEmptyMessage(0)
            },1000)
            standingBookAdapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_standing_book)
        myApplication = application as MyApplication
        initView()
        ActivityManager.addActivity(this)
        loadingDialog = LoadingDialog(this,okHttpClient)
        loadingDialog.setTitle("提交中")
        // The "确定" label sits on the negative button and starts the upload; the "取消" label on the
        // positive button only closes. Not cancelable, so the user must pick one.
        alertDialog = AlertDialog.Builder(this).setTitle("请仔细核对台账内容！提交后，不能更改！")
                .setCancelable(false)
                .setNegativeButton("确定"){dialog,which->
                    sendForUploadImages()
                    dialog.dismiss()
                }.setPositiveButton("取消"){dialog,which->dialog.dismiss()}.create()
        // Backed directly by typeList, so filling that list and calling notifyDataSetChanged is
        // enough to update the spinner.
        arrayAdapter = ArrayAdapter(this,android.R.layout.simple_spinner_item,typeList)
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.sp_standing_type).adapter = arrayAdapter
        // Location starts before the type request so that an address may already be known by the
        // time photos are uploaded.
        initLocation()
        sendForAccountType()
    }

    private fun initView(){
        // Photos live in the app's external Pictures directory; the trailing slash lets names be
        // appended directly. The !! throws if external storage is unavailable.
        filePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.path+"/"
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener(this)
        findViewById<TextView>(R.id.title_text).text = "台账上报"
        findViewById<Spinner>(R.id.sp_standing_type).onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Reads the spinner's selected index rather than the callback's position and maps
                // it to the matching id in typeIdList.
                sendForAccountOrdinance(typeIdList[findViewById<Spinner>(R.id.sp_standing_type).selectedItemPosition])
            }
        }
        findViewById<Button>(R.id.bt_standing_submit).setOnClickListener(this)
        standingBookAdapter = StandingBookAdapter(list,this)
        // Tapping a rule's photo area records that rule's index and opens the photo dialog for it.
        standingBookAdapter.setImageUploadListener(object : StandingBookAdapter.ImageUpload{
            override fun upload(position:Int) {
                this@StandingBookActivity.position = position
                showImageDialog()
            }
        })
        findViewById<ListView>(R.id.lv_standing_book).adapter = standingBookAdapter
    }

    override fun onClick(v: View?) {
        if(v == findViewById<AutoLinearLayout>(R.id.back_imageView)){
            finish()
        }else if(v==findViewById<Button>(R.id.bt_standing_submit)){
            alertDialog.show()
        }
    }

    private lateinit var mClient :LocationClient
    private val myLocationListener = MyLocationListener()

    private fun initLocation(){
        mClient = LocationClient(this)
        val option = LocationClientOption()
        // Requests a fix every 1000 ms in bd09ll coordinates; isNeedAddress is needed for addrStr
        // to be filled.
        option.scanSpan = 1000
        option.setCoorType("bd09ll")
        option.isNeedAddress = true
        option.locationMode = LocationClientOption.LocationMode.Hight_Accuracy
        option.isOpenGps = true
        mClient.locOption = option
        mClient.startIndoorMode()
        mClient.registerLocationListener(myLocationListener)
        mClient.start()
    }

    /**
     * first and uploadAddress hold only the first accepted address; uploadAddress stays empty
     * until then and is sent with every photo upload.
     */
    private var first = true
    private var uploadAddress = ""
    inner class MyLocationListener : BDAbstractLocationListener(){
        override fun onReceiveLocation(bdLocation: BDLocation?) {
            bdLocation ?: return
            // Fixes whose locType is one of the listed codes are ignored; any other fix, if it is
            // the first accepted one, sets uploadAddress.
            if(bdLocation.locType!=62 && bdLocation.locType!=63 && bdLocation.locType!=67){
                if(bdLocation.locType!=162 && bdLocation.locType!=163 && bdLocation.locType!=164
                        && bdLocation.locType!=165 && bdLocation.locType!=166 && bdLocation.locType!=167){
                    if(first){
                        first = false
                        uploadAddress = bdLocation.addrStr
                    }
                }
            }
        }
    }

    //提交台账
    private fun sendForSaveCorpAccount(){
        // Builds one JSON object per rule with its id, photo names and reply text, then posts the
        // array as account_json.
        val jsonArray = JSONArray()
        for(book in list){
            val jsonObject = JSONObject()
            jsonObject.put("account_ord_id",book.id)
            val builder = StringBuilder()
            // Joins the uploadNames of beans with a non-empty path by commas. Example: photos
            // a.jpg and b.jpg plus an entry with empty path give "a.jpg,b.jpg".
            for(gridViewBean in book.imageList){
                if(gridViewBean.path!=""){
                    if(builder.toString()==""){
                        builder.append(gridViewBean.uploadName)
                    }else{
                        builder.append(",").append(gridViewBean.uploadName)
                    }
                }
            }
            jsonObject.put("account_img",builder.toString())
            jsonObject.put("account_content",book.reply)
            jsonArray.put(jsonObject)
        }
        Log.e("sendForSaveCorpAccount",jsonArray.toString())
        val requestBody = FormBody.Builder().add("uid",myApplication.uid)
                .add("token",myApplication.token)
                .add("role_type",myApplication.roleType)
                .add("company_id",myApplication.companyId)
                .add("account_json",jsonArray.toString()).build()
        OkHttpUtils.use(Global.WEBSITE+"appapi/save_corp_account",requestBody,object : Callback{
            override fun onFailure(call: Call, e: IOException) {
                showNetError()
            }

            override fun onResponse(call: Call, response: Response) {
                // Runs on OkHttp's callback thread; the !! throws if the response has no body.
                val json = response.body!!.string()
                Log.e("sendForSaveCorpAccount",json)
                try{
                    val jsonObject = JSONObject(json)
                    ActivityManager.checkIsLogin(this@StandingBookActivity,jsonObject)
                    runOnUiThread {
                        loadingDialog.dismiss()
                        ToastUtil.showToast(applicationContext,jsonObject.optString("msg"))
                        // Only status 1 closes the screen; any other status leaves it open with
                        // the server's message shown.
                        if(jsonObject.getInt("status")==1){
                            finish()
                        }
                    }
                }catch (e:JSONException){
                    showJsonError()
                }
            }
        })
    }

    /**
     * Fetches the rules for one ledger type and rebuilds list from the company_account_list array.
     */
    private fun sendForAccountOrdinance(accountTypeId :String){
        val requestBody = FormBody.Builder().add("uid",myApplication.uid)
                .add("token",myApplication.token)
                .add("role_type",myApplication.roleType)
                .add("company_id",myApplication.companyId)
                .add("account_type_id",accountTypeId).build()
        Log.e("account_type_id",accountTypeId)
        OkHttpUtils.use(Global.WEBSITE+"appapi/get_account_ordinance",requestBody,object : Callback{
            override fun onFailure(call: Call, e: IOException) {
                showNetError()
            }

            override fun onResponse(call: Call, response: Response) {
                val json = response.body!!.string()
                Log.e("sendForAccountOrdinance",json)
                // the lists that the adapters show change on the UI thread only
                runOnUiThread { try{
                    val jsonObject = JSONObject(json)
                    ActivityManager.checkIsLogin(this@StandingBookActivity,jsonObject)
                    var message = jsonObject.optString("msg")
                    // The list is cleared before the status is checked, so a failed or empty reply
                    // leaves no rules shown.
                    list.clear()
                    if(jsonObject.optInt("status")==1){
                        val array = jsonObject.optJSONArray("company_account_list")
                        if(array==null || array.length()==0){
                            message = "暂无台账条例"
                        }else{
                            for(i in 0 until array.length()){
                                val obj = array.getJSONObject(i)
                                val id = obj.optInt("id")
                                val replyType = obj.optInt("reply_type")
                                // Default reply options arrive as one ";"-separated string.
                                // Example: "是;否" gives ["是","否"]; an empty string gives a single
                                // empty entry.
                                val replyDefaultValue = ArrayList(obj.optString("replay_default_value").split(";"))
                                val ordinanceContent  = obj.optString("ordinance_content")
                                // Each rule starts with one empty GridViewBean, the slot the user
                                // taps to add a photo.
                                val imageList = arrayListOf(GridViewBean())
                                list.add(StandingBook(id,replyType,replyDefaultValue,ordinanceContent,imageList = imageList))
                            }
                        }
                    }
                    runOnUiThread {
                        ToastUtil.showToast(this@StandingBookActivity,message)
                        standingBookAdapter.notifyDataSetChanged()
                    }
                }catch (e:JSONException){
                    showJsonError()
                } }
            }
        })
    }

    /**
     * Fetches ledger types and fills the two parallel type lists from account_title_list.
     */
    private fun sendForAccountType(){
        val requestBody = FormBody.Builder().add("uid",myApplication.uid)
                .add("token",myApplication.token)
                .add("role_type",myApplication.roleType)
                .add("company_id",myApplication.companyId)
                .build()
        OkHttpUtils.use(Global.WEBSITE+"appapi/get_account_type",requestBody,object : Callback{
            override fun onFailure(call: Call, e: IOException) {
                showNetError()
            }

            override fun onResponse(call: Call, response: Response) {
                val json = response.body!!.string()
                Log.e("sendForAccountType",json)
                // the lists that the adapters show change on the UI thread only
                runOnUiThread { try{
                    val jsonObject = JSONObject(json)
                    ActivityManager.checkIsLogin(this@StandingBookActivity,jsonObject)
                    typeList.clear()
                    typeIdList.clear()
                    var message = jsonObject.optString("msg")
                    if(jsonObject.optInt("status")==1){
                        val jsonArray = jsonObject.optJSONArray("account_title_list")
                        if(jsonArray==null || jsonArray.length()==0){
                            message="暂无台账条例类型"
                        }else{
                            for(i in 0 until jsonArray.length()){
                                val obj = jsonArray.getJSONObject(i)
                                typeIdList.add(obj.optString("id"))
                                typeList.add(obj.optString("account_type_name"))
                            }
                        }
                    }
                    runOnUiThread {
                        ToastUtil.showToast(this@StandingBookActivity,message)
                        arrayAdapter.notifyDataSetChanged()
                        // Selects the first type when any exist; the item-selected listener set in
                        // initView is what loads a selected type's rules.
                        if(typeIdList.size!=0){
                            findViewById<Spinner>(R.id.sp_standing_type).setSelection(0)
                        }
                    }
                }catch (e:JSONException){
                    showJsonError()
                } }
            }
        })
    }

    /**
     * Handles only a successful camera result: compresses the shot into a uniquely named file and
     * puts it in the tapped grid cell.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode==Activity.RESULT_OK){
            if(requestCode==Global.CAMERA_REQUEST){
                // Name is uid + 12-digit timestamp + a random 0–9998 + ".jpg", so two shots in the
                // same second rarely collide.
                val name = myApplication.uid+df.format(Date())+Random().nextInt(9999)+".jpg"
                val capturedFile = File(filePath+"image.jpg")
                // Size is compared in KB. Example: 1,500,000 bytes is 1464 KB, above 1024, so
                // compress gets 8; a 500 KB file gets 1.
                if(capturedFile.length()/1024 > 1024){
                    PictureCompress.compress(8,filePath+"image.jpg",filePath+name)
                }else{
                    PictureCompress.compress(1,filePath+"image.jpg",filePath+name)
                }
                val bean = GridViewBean(filePath+name,name,false)
                // The new photo replaces the tapped cell. A fresh empty slot is appended unless
                // the grid already has five entries. Example: [empty] becomes [photo, empty];
                // filling the fifth cell adds no new slot.
                imageList[imagePosition] = bean
                if(imageList.size != 5){
                    imageList.add(GridViewBean())
                }
                gridViewAdapter.notifyDataSetChanged()
                // The photo lands in the dialog's working copy; the rule's own list changes only
                // when the dialog is saved.
                standingBookAdapter.notifyDataSetChanged()
            }
        }
    }

    /*
        检查是否有图片；有则先逐张上传图片，全部成功后提交台账；没有则直接提交台账
   */

    private fun sendForUploadImages(){
        // Shows the loading dialog first; every failure path below dismisses it through
        // showNetError, showJsonError or upload's own handlers.
        loadingDialog.show()
        var hasPhotos = false
        hasUpload = false
        for(standingBook in list){
            // More than one entry means at least one photo besides the empty add slot.
            if(standingBook.imageList.size>1){
                hasPhotos = true
                break
            }
        }
        if(!hasPhotos){
            sendForSaveCorpAccount()
            return
        }
        // upload uses a blocking execute, so the uploads run on a worker thread, one after
        // another; the ledger is posted only if none failed.
        Thread{
            var noError = true
            var index = 0
            for(standingBook in list){
                if(standingBook.imageList.size>1){
                    for(gridViewBean in standingBook.imageList){
                        // Only beans with an upload name, that is, captured photos, are sent; the
                        // empty add slot is skipped.
                        if(gridViewBean.uploadName!=""){
                            if(upload(index,gridViewBean.path,gridViewBean.uploadName)){
                                index++
                            }else{
                                noError = false
                                break
                            }
                        }
                    }
                }
            }
            if(noError){
                sendForSaveCorpAccount()
            }
        }.start()
    }

    /**
     * Posts one photo as multipart form data with the user's name and the first located address;
     * returns true only when the server replies with status 1.
     */
    private fun upload(index:Int,path:String,uploadName:String):Boolean{
        // The file is read from its local path at send time, so the compressed copy must still
        // exist.
        val fileBody = RequestBody.create("image/*".toMediaTypeOrNull(),File(path))
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("uid",myApplication.uid)
                .addFormDataPart("token",myApplication.token)
                .addFormDataPart("role_type",myApplication.roleType)
                .addFormDataPart("account_img",uploadName,fileBody)
                .addFormDataPart("name",myApplication.name)
                .addFormDataPart("address",uploadAddress)
                .build()
        val request = Request.Builder().url(Global.WEBSITE+"appapi/upload_account_img")
                .post(requestBody).build()
        try {
            // Synchronous call on the calling thread; must not run on the UI thread.
            val response = okHttpClient.newCall(request).execute()
            val json = JSONObject(response.body!!.string())
            Log.e("upload_account_img",json.toString())
            ActivityManager.checkIsLogin(this,json)
            // On a non-1 status or a JSON error the dialog is dismissed and a toast shown before
            // returning false; an IOException goes through showNetError.
            if(json.optInt("status")==1){
                return true
            }else{
                runOnUiThread {
                    loadingDialog.dismiss()
                    Toast.makeText(applicationContext,"上传失败",Toast.LENGTH_SHORT).show()
                }
            }
        }catch (e:JSONException){
            runOnUiThread {
                loadingDialog.dismiss()
                Toast.makeText(applicationContext,"系统出错，请联系管理员！",Toast.LENGTH_SHORT).show()
            }
        }catch (e:IOException){
            showNetError()
        }
        return false
    }

    /**
     * Starts the system camera with a FileProvider URI so the full-size picture is written to
     * filePath/image.jpg.
     */
    private fun camera() {
        var support3rdCamera = false
        try {
            val mCameraManager = this.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cameraIds = mCameraManager.cameraIdList
            // support3rdCamera lets the capture intent be sent even when resolveActivity finds no
            // handler.
            if (cameraIds.size == 0 || cameraIds[0] != null || cameraIds[1] != null) {
                support3rdCamera = true
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(packageManager) != null || support3rdCamera) {
            val imageFile = saveFileName()
            if (imageFile != null) {
                // EXTRA_OUTPUT makes the camera write into the file that onActivityResult later
                // reads; the write-permission flag lets the camera app write to that URI.
                val imageUri = FileProvider.getUriForFile(applicationContext, "com.evsara.security.provider", imageFile)
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                // CAMERA_REQUEST is the one onActivityResult handles.
                startActivityForResult(intent, Global.CAMERA_REQUEST)
            }
        }
    }

    /**
     * The same image.jpg path is reused for every shot; createNewFile does nothing if it exists.
     * imageFile is set before createNewFile, so a File is returned even when creation throws.
     */
    private fun saveFileName(): File? {
        var imageFile: File? = null
        try {
            imageFile = File(filePath+"image.jpg")
            imageFile.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return imageFile
    }

    /**
     * Builds the dialog on first use, then loads the selected rule's photos into the shared
     * working list and shows it.
     */
    private fun showImageDialog(){
        if(imageDialog==null){
            initImageDialog()
        }
        val book = list[position]
        Log.e("11111111111111111",book.imageList.toString())
        imageList.clear()
        for(gridViewBean in book.imageList){
            imageList.add(gridViewBean)
        }
        Log.e("11111111111111111",imageList.toString())
        gridViewAdapter.notifyDataSetChanged()
        imageDialog?.show()
    }

    /**
     * Creates the photo dialog once. Its grid edits imageList and its save button copies imageList
     * back into list[position].
     */
    private fun initImageDialog(){
        val view = View.inflate(this,R.layout.dialog_show_image,null)
        gridViewAdapter = GridViewAdapter(this,imageList,true)
        gridViewAdapter.setOnImageClickListener(object : GridViewAdapter.OnImageClickListener{
            override fun onImageClick(position: Int) {
                imagePosition = position
                // Only a cell without an upload name, the empty add slot, opens the camera;
                // tapping an existing photo does nothing here.
                if(imageList[position].uploadName==""){
                    camera()
                }
            }
        })
        gridViewAdapter.setOnDeleteClickListener(object : GridViewAdapter.OnDeleteClickListener{
            override fun onDeleteClick(position: Int) {
                // After removing, an empty slot is added back if the removed cell was the last
                // one. Example: five photos, delete index 4, size 4 equals 4, so an empty slot is
                // appended; [a,b,empty] minus index 1 stays [a,empty].
                imageList.removeAt(position)
                if(position==imageList.size){
                    imageList.add(GridViewBean())
                }
                gridViewAdapter.notifyDataSetChanged()
            }
        })
        view.findViewById<GridView>(R.id.gView_show_image).adapter = gridViewAdapter
        view.findViewById<Button>(R.id.bt_show_image_save).setOnClickListener {
            list[position].imageList.clear()
            for(gridViewBean in imageList){
                list[position].imageList.add(gridViewBean)
            }
            // has marks whether the rule holds at least one photo besides the add slot.
            list[position].has = list[position].imageList.size > 1
            standingBookAdapter.notifyDataSetChanged()
            imageDialog!!.dismiss()
        }
        // Not cancelable, so the save button is the only way the dialog closes.
        imageDialog = AlertDialog.Builder(this).setView(view).setCancelable(false).create()
    }

    /**
     * Can be called from worker or callback threads because both steps are posted to the UI
     * thread.
     */
    private fun showNetError(){
        runOnUiThread {
            loadingDialog.dismiss()
            ToastUtil.showNetErrorToast(this@StandingBookActivity)
        }
    }

    private fun showJsonError(){
        runOnUiThread {
            loadingDialog.dismiss()
            ToastUtil.showJsonErrorToast(this@StandingBookActivity)
        }
    }

    /**
     * Stops location updates so the client does not keep reporting after the screen closes.
     */
    override fun onDestroy() {
        super.onDestroy()
        mClient.stop()
        ActivityManager.removeActivity(this)
    }
}
