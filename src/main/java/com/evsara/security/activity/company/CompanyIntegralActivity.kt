/*
 * Displays one company's paged records, chosen by the companyIntegralId extra, and lets users with
 * role type "2" sign for them. sendForCompanyIntegral posts the current page, turns the returned
 * array into IntegralBean items and appends them to list, which the adapter renders. The refresh
 * and load flags tell the shared response handler whether to clear the list first and which
 * indicator to close. Tapping a row opens CompanyFeedBackActivity, and a 666 result marks that
 * row's status. Signing takes two requests: upload sends the saved image and the address of the
 * first location fix, then the handler calls uploadSign to attach the returned image name to the
 * record.
 */
package com.evsara.security.activity.company

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.adapter.IntegralAdapter
import com.evsara.security.bean.IntegralBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.LoadingDialog
import com.evsara.security.views.SignDialog
import com.evsara.security.views.SignatureView
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout

import java.io.File
import java.io.IOException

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

class CompanyIntegralActivity : AutoLayoutActivity() {

    /**
     * Backing list handed to IntegralAdapter by reference, so a change here appears on screen only
     * after notifyDataSetChanged.
     */
    private val list = ArrayList<IntegralBean>()
    /**
     * 1-based page number sent with each list request; onRefresh resets it to 1, onLoadMore raises
     * it before sending, and an empty or failed load-more lowers it again.
     */
    private var page = 1
    private var perSize = 15
    /**
     * Replaced in onCreate by the required companyIntegralId extra, and sent with both the list
     * request and uploadSign.
     */
    private var companyIntegralId = "0"
    private lateinit var myApplication: MyApplication
    private lateinit var adapter: IntegralAdapter
    /**
     * Row index of the last tapped item, read back in onActivityResult to pick the entry to
     * update.
     */
    private var position = 0
    /**
     * refresh and load mark which pull is in flight; the response handling clears each one after
     * closing its indicator, so a later pull starts from false.
     */
    private var refresh = false
    private var load = false
    private lateinit var signatureView: SignatureView
    private lateinit var signDialog: SignDialog
    /**
     * Directory path that ends in a slash; the signature is always written to and read from
     * sign.jpg inside it, so each new signature replaces the previous file.
     */
    private lateinit var filePath:String
    private lateinit var loadingDialog: LoadingDialog

    //百度地图
    private lateinit var mClient: LocationClient
    private val myLocationListener =MyLocationListener()
    /**
     * Lets only the first usable fix set uploadAddress; later callbacks, arriving every second,
     * leave it unchanged.
     */
    private var first=true
    /**
     * Keeps its initial value until a usable location fix arrives, and is sent as it stands with
     * the signature upload.
     */
    private var uploadAddress=""
    /**
     * Image name returned by upload; uploadSign sends it as integral_sign_img, so it has to be
     * stored before the handler message is posted.
     */
    private var uploadFileName=""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutID)

        ActivityManager.addActivity(this)

        myApplication = application as MyApplication
        // The !! makes onCreate throw if no external pictures directory is available.
        filePath="${getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.absolutePath}/"
        findViewById<TextView>(R.id.title_text).text = "违规记录"
        loadingDialog= LoadingDialog(this,OkHttpUtils.getInstance())

        // The !! makes the screen fail at start if the caller passes no companyIntegralId.
        companyIntegralId = intent.getStringExtra("companyIntegralId")!!

        val activity = this
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener { activity.finish() }
        adapter = IntegralAdapter(this, list)

        // On submit the dialog hands over its SignatureView; the image is saved first because
        // upload reads the same file path.
        signDialog= SignDialog(this,object : SignDialog.OnSignSubmitClickListener {
            override fun onSignSubmitClick(signatureView: SignatureView) {
                //先把签名保存成文件
                signatureView.save("${filePath}sign.jpg")
                // Kept so uploadSign can clear the drawing once the server accepts the signature.
                activity.signatureView=signatureView
                upload()
            }
        })
        findViewById<ListView>(R.id.list_view).adapter=adapter
        // Request code 1 is the one matched in onActivityResult; the whole IntegralBean goes in
        // the data extra, so it must be Parcelable or Serializable.
        findViewById<ListView>(R.id.list_view).setOnItemClickListener { _, _, position, _ ->
            activity.position=position
            val intent = Intent(activity, CompanyFeedBackActivity::class.java)
            intent.putExtra("data",list[position])
            startActivityForResult(intent,1)
        }

        // Both callbacks reuse sendForCompanyIntegral and differ only in flags and page. Example:
        // after two pull-ups page is 3; a pull-down sets it back to 1, and the list is cleared
        // once that page arrives.
        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                page = 1
                refresh = true
                sendForCompanyIntegral()
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                load = true
                page++
                sendForCompanyIntegral()
            }
        })

        // Only role type "2" gets the sign button made visible and given a click action.
        if (myApplication.roleType=="2"){
            findViewById<TextView>(R.id.sign).visibility=View.VISIBLE
            findViewById<TextView>(R.id.sign).setOnClickListener {
                // The signed state comes only from the sign extra given at launch; 1 means already
                // signed.
                if (activity.intent.getIntExtra("sign",0)==1){
                    ToastUtil.showToast(activity,"已经签过名了")
                }else{
                    signDialog.show()
                }
            }
        }

        //定位回调
        initLocation()

        // The first page loads with both flags false, so its response appends to the empty list
        // and closes no indicator.
        sendForCompanyIntegral()

        // A missing sign extra counts as 0, the unsigned case.
        if (intent.getIntExtra("sign",0)==0){
            if (myApplication.roleType=="2"){
                ToastUtil.showToast(this,"此检查记录还没签收，请点击右上角签名按钮进行签收！")
            }
        }
    }

    //签名上传
    private fun upload(){
        // The dialog stays up until a callback of this request or of uploadSign dismisses it.
        loadingDialog.setTitle("上传中")
        loadingDialog.show()
        // Reads the file the dialog callback saved just before; the part is named sign.jpg under
        // the uploaded_sign field.
        val body= RequestBody.create("image/*".toMediaTypeOrNull(),File("${filePath}sign.jpg"))
        val multipartBody= MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("uid", myApplication.uid)
                .addFormDataPart("token",myApplication.token)
                .addFormDataPart("role_type",myApplication.roleType)
                .addFormDataPart("uploaded_sign","sign.jpg",body)
                .addFormDataPart("name",myApplication.name)
                .addFormDataPart("address",uploadAddress)
                .build()

        OkHttpUtils.use(Global.WEBSITE+"appapi/upload_sign_img",
                multipartBody,
                object: Callback {
                    //请求失败执行的方法
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread {
                            ToastUtil.showNetErrorToast(applicationContext)
                            loadingDialog.dismiss()
                        }
                    }

                    //请求成功执行的方法
                    override fun onResponse(call: Call, response: Response) {
                        try {
                            // apply logs the raw body and still passes it to JSONObject unchanged.
                            val jsonObject = JSONObject(response.body!!.string().apply {
                                Log.e("upload",this)
                            })
                            ActivityManager.checkIsLogin(this@CompanyIntegralActivity,jsonObject)
                            // Status 1 is the only case that goes on to the second request, with
                            // image taken as the stored file's name.
                            if (jsonObject.optInt("status")==1){
                                uploadFileName=jsonObject.optString("image")
                                // onResponse runs on an OkHttp worker thread; posting to handler
                                // starts uploadSign on the thread that built the handler, the main
                                // thread, where the activity's fields are initialized.
                                handler.sendEmptyMessage(0)
                            }else{
                                runOnUiThread{
                                    ToastUtil.showToast(applicationContext,"签名上传失败！")
                                    loadingDialog.dismiss()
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

    //文件上传成功后再上传对象
    private val handler=object :Handler(){
        // Only what 0, posted by upload after it stores uploadFileName, starts uploadSign; other
        // codes do nothing.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when(msg.what){
                0->{
                    uploadSign()
                }
                else->{}
            }
        }
    }
    /**
     * Second step of signing: links the uploaded image name to this record. The loading dialog
     * opened in upload is still showing, and each outcome here dismisses it.
     */
    private fun uploadSign(){
        OkHttpUtils.use(Global.WEBSITE+"appapi/company_integral_sign",
                FormBody.Builder()
                        .add("uid", myApplication.uid)
                        .add("token",myApplication.token)
                        .add("role_type",myApplication.roleType)
                        .add("company_integral_id",companyIntegralId)
                        .add("integral_sign_img",uploadFileName)
                        .build(),
                object: Callback {
                    //请求失败执行的方法
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread{
                            loadingDialog.dismiss()
                            ToastUtil.showNetErrorToast(this@CompanyIntegralActivity)
                        }
                    }

                    //请求成功执行的方法
                    override fun onResponse(call: Call, response: Response) {
                        try {
                            val jsonObject = JSONObject(response.body!!.string())
                            ActivityManager.checkIsLogin(this@CompanyIntegralActivity,jsonObject)
                            // Status is read as a string here, so a 1 sent as number or as text
                            // both match.
                            if (jsonObject.optString("status")=="1"){
                                runOnUiThread{
                                    signatureView.clear()
                                    signDialog.dismiss()
                                    loadingDialog.dismiss()
                                    Toast.makeText(applicationContext,"签名上传成功！",Toast.LENGTH_SHORT).show()
                                    // Result 666 goes back to whatever opened this screen once it
                                    // finishes; the screen itself stays open.
                                    this@CompanyIntegralActivity.setResult(666)
                                }
                            }else{
                                runOnUiThread{
                                    loadingDialog.dismiss()
                                    ToastUtil.showToast(this@CompanyIntegralActivity,"签名上传失败!")
                                }
                            }

                        } catch (e: JSONException) {
                            runOnUiThread{
                                loadingDialog.dismiss()
                                ToastUtil.showJsonErrorToast(this@CompanyIntegralActivity)
                            }
                        }
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            1->{
                // Only a 666 result marks the tapped row, and only in memory, without reloading
                // the list.
                if (resultCode==666){
                    list[position].status=true
                    adapter.notifyDataSetChanged()
                }
            }
            else->{

            }
        }
    }

    private fun sendForCompanyIntegral() {
        // A new OkHttpClient is built for every list request.
        val client = OkHttpClient()
        client.newCall(Request.Builder()
                .url(Global.WEBSITE + "appapi/get_company_integral")
                .post(FormBody.Builder()
                        .add("uid", myApplication.uid)
                        .add("token",myApplication.token)
                        .add("role_type",myApplication.roleType)
                        .add("company_integral_id",companyIntegralId)
                        .add("pageside", perSize.toString())
                        .add("page",page.toString())

                        .build())
                .build())
                .enqueue(object : Callback {
                    // Runs on an OkHttp thread; finishFailedPull is moved to the UI thread because
                    // it touches views and paging state.
                    override fun onFailure(call: Call, e: IOException) {
                        ToastUtil.showNetErrorToast(applicationContext)
                        runOnUiThread { finishFailedPull() }
                    }

                    // The body is read here on the worker thread; OkHttp allows string() only once
                    // per response.
                    override fun onResponse(call: Call, response: Response) {
                        val result = response.body!!.string()

                        Log.e("111111111111111", result)
                        // the list that the adapter shows changes on the UI thread only
                        runOnUiThread { try {
                            val jsonObject = JSONObject(result)
                            ActivityManager.checkIsLogin(this@CompanyIntegralActivity,jsonObject)
                            if (jsonObject.optInt("status") == 1) {
                                val jsonArray =jsonObject.optJSONArray("arr_company_integral")
                                // A missing and an empty array are handled alike: the end of
                                // paging for a load-more, or no records for a refresh or the first
                                // load.
                                if (jsonArray==null||jsonArray.length()==0){
                                    if (load) {
                                        load = false
                                        // Already on the UI thread, so runOnUiThread runs this
                                        // block at once instead of posting it.
                                        runOnUiThread {
                                            showShortToast("没有更多了！")
                                            findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()
                                        }
                                        // Undoes the page++ of onLoadMore; for example a pull-up
                                        // from page 2 asks for 3, gets nothing, and page returns
                                        // to 2, so the next pull-up asks for 3 again.
                                        page--
                                    } else {
                                        refresh = false
                                        runOnUiThread {
                                            showShortToast("暂无违规记录！")
                                            findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
                                        }
                                    }
                                    // Leaves the outer block, so the msg toast further down is
                                    // skipped when the array is empty.
                                    return@runOnUiThread
                                }
                                // Old rows are dropped only once new ones have arrived, so an
                                // empty or failed refresh keeps the current list.
                                if (refresh) {
                                    list.clear()
                                }
                                for (i in 0 until jsonArray.length()) {
                                    // Each element is re-parsed from its string form; a
                                    // reply_result of "1" becomes a true status, anything else
                                    // false.
                                    val item = JSONObject(jsonArray[i].toString())
                                    list.add(IntegralBean(item.optString("cpintegral_id"),
                                            item.optString("company_examine_content"),
                                            item.optString("company_examine_mark"),
                                            item.optString("examine_text"),
                                            item.optString("examine_photo"),
                                            item.optString("examine_vedio"),
                                            item.optString("examine_vedio_img"),
                                            item.optString("reply_result")=="1"))
                                }
                                runOnUiThread {
                                    if (refresh) {
                                        refresh = false
                                        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
                                    }
                                    if (load) {
                                        load = false
                                        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()
                                    }
                                    adapter.notifyDataSetChanged()
                                }
                            } else {
                                // A status other than 1 closes whichever indicator is open and,
                                // for a load-more, lowers page again; the server's msg is still
                                // shown below.
                                finishFailedPull()
                            }
                            // Shown after a successful page and after a non-1 status alike.
                            runOnUiThread {
                                showShortToast(jsonObject.optString("msg"))
                            }

                        } catch (e: JSONException) {
                            // A body that is not valid JSON is handled like a failed pull.
                            finishFailedPull()
                            ToastUtil.showJsonErrorToast(this@CompanyIntegralActivity)
                        } }

                    }
                })
    }

    /**
     * Ends a refresh or load-more that failed: closes its indicator, clears its flag and undoes
     * the page step of onLoadMore, so the next pull-up asks for the same page again.
     */
    private fun finishFailedPull() {
        if (refresh) {
            refresh = false
            findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
        }
        if (load) {
            load = false
            page--
            findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()
        }
    }

    private fun showShortToast(msg: String) {
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
    }

    //百度地图回调
    private fun initLocation() {
        // Created and started once per screen in onCreate; onDestroy stops it.
        mClient = LocationClient(this)
        val mBLocationOption = LocationClientOption()
        mBLocationOption.scanSpan = 1000                  //1秒定位一次
        mBLocationOption.coorType="bd09ll"
        mBLocationOption.setIsNeedAddress(true)           //需要逆地理编码
        mBLocationOption.locationMode = LocationClientOption.LocationMode.Hight_Accuracy
        mBLocationOption.isOpenGps = true
        mClient.locOption=mBLocationOption
        // Indoor mode is switched on before the listener is registered and the client started.
        mClient.startIndoorMode()
        mClient.registerLocationListener(myLocationListener)
        mClient.start()
    }
    /**
     * An inner class so its callbacks can write first and uploadAddress of this activity.
     */
    inner class MyLocationListener : BDAbstractLocationListener(){
        override fun onReceiveLocation(bdLocation: BDLocation?) {
            if (bdLocation==null){
                return
            }
            // 62, 63, 67 and 162..167 are failed location results
            if (bdLocation.locType==62||bdLocation.locType==63||bdLocation.locType==67){
            }else if (bdLocation.locType in 162..167){

            }else{
                // first is never reset, so the address stays that of the first fix even if the
                // device moves before signing.
                if (first){
                    first=false
                    uploadAddress=bdLocation.addrStr
                }
            }
        }
    }

    /**
     * Pairs with ActivityManager.addActivity in onCreate, which registers this screen, and stops
     * the location client that onCreate started.
     */
    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
        // mClient is lateinit and set by initLocation in onCreate, so this relies on onCreate
        // having reached that call.
        mClient.stop()
    }

    /**
     * Layout resource passed to setContentView in onCreate.
     */
    val layoutID: Int
        get() = R.layout.activity_company_integral
}
