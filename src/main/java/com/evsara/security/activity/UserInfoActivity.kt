/*
 * Shows the signed-in user's profile and lets them change their avatar, upload document and
 * health-code photos, and report a health-code color and a population type. MyApplication.roleType
 * ("0", "1" or "2") decides which panel initView shows and how sendForUserInfo fills it, and the
 * panel is refreshed on every onResume. For pictures, a click sets the shared type field and opens
 * the camera or gallery. onActivityResult then derives upName or icoName from type and sends the
 * file to upload, uploadFromGallery or uploadHealthCode, and a successful upload posts to
 * picHandler or icoHandler for a follow-up request. Color and population choices set healthColor,
 * population and operateType, and sendForHealthColor sends them once the shared alertDialog is
 * confirmed. Every request is an async OkHttp enqueue, so its callbacks run off the main thread
 * and reach the UI through runOnUiThread or the handlers.
 */
package com.evsara.security.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.activity.security.MyInfoActivity
import com.evsara.security.activity.setting.SettingActivity
import com.evsara.security.bean.SecurityBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.CameraUtil
import com.evsara.security.utils.PictureCompress
import com.evsara.security.utils.RealPathFromUriUtils
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.CircleImageView
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout

import kotlinx.android.synthetic.main.activity_user_info.*

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random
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

/**
 * 个人信息
 */

class UserInfoActivity : AutoLayoutActivity(), View.OnClickListener {
    /**
     * Directory for captured and copied images. onCreate sets it to the app's external Pictures
     * folder with a trailing slash, so file names are appended straight onto it.
     */
    private var filePath = ""
    /**
     * Name of the latest capture file, written by saveFileName: twelve timestamp digits from
     * yyMMddHHmmss plus ".jpg". onActivityResult reads it to find the camera output.
     */
    private var before = ""
    /**
     * Fixed name of the working file. It is the compression target for captures, the copy target
     * for gallery picks and the source for upload(name, url), so each new picture overwrites it.
     */
    private val now = "image.jpg"
    /**
     * Built in onActivityResult before the upload starts and read again by sendForUpdatePic as
     * photo_name, so it must stay unchanged until the handler's follow-up request is built.
     */
    private var upName = ""//上传图片名称
    private var healthColor = ""//健康码颜色
    private var population = ""//人员类型
    /**
     * showColorDialog sets "1", showDialog sets "2" and showPopulationDialog sets "3", so
     * whichever sheet was opened last decides the operate_type that sendForHealthColor sends.
     */
    private var operateType = ""//操作类型：1上传健康码颜色，2上传图片，3上传人员类型
    private lateinit var myApplication: MyApplication
    /**
     * Health-code value for role "0", read from security_color. "1" shows red, "2" yellow and
     * anything else green; it is passed to UserCodeActivity as "color".
     */
    private var color = ""
    /**
     * Health-code value for role "2", read from company_color. Its display mapping is "1" green,
     * "2" yellow, "3" red and anything else black.
     */
    private var companyColor = ""
    /**
     * Stays null until sendForUserInfo has parsed a successful response; gotoSetting refuses to
     * open settings while it is null.
     */
    private var tel: String? = null
    private var companyFile: String? = null
    /**
     * Assigned in the upload callbacks before icoHandler fires, then shown by uploadIco. Reading
     * it before any assignment throws UninitializedPropertyAccessException.
     */
    internal lateinit var bitmap: Bitmap
    /**
     * The card sheet also sets 7, 8 and 9. onActivityResult routes on this value, and
     * sendForUpdatePic sends it as photo_type, so it must keep its value from the click until the
     * follow-up request.
     */
    private var type = -1//类型：-1头像修改；1营业执照；2保安证；3身份证正面；4身份证反面；5人脸；6健康码
    /**
     * Each of these bottom sheets is built lazily on its first show and then reused for the rest
     * of the activity's life.
     */
    private var populationDialog: Dialog? = null
    private var colorDialog: Dialog? = null
    private var cardDialog: Dialog? = null
    /**
     * File name for the new avatar, built in onActivityResult. upload(filePath) sends it as the
     * multipart file name and uploadIco sends it as headimg.
     */
    private var icoName = ""
    /**
     * One confirmation dialog shared by the color and population sheets. Each choice sets the
     * title before showing it.
     */
    private lateinit var alertDialog: AlertDialog
    /**
     * Filled only for role "0". show_code passes it to UserCodeActivity, where it is null if the
     * profile has not loaded yet.
     */
    private var securityBean: SecurityBean? = null

    /**
     * alertDialog is built before initView so that the sheets' click handlers can show it. The
     * negative button carries the confirm label and does the send; the positive button only
     * closes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
        alertDialog = AlertDialog.Builder(this).setNegativeButton("确定") { dialogInterface, _ ->
            sendForHealthColor("")
            dialogInterface.dismiss()
            // Both sheets are dismissed because the same alert serves either one, and dismissing a
            // sheet that is not showing has no effect.
            colorDialog?.dismiss()
            populationDialog?.dismiss()
        }.setPositiveButton("取消") { dialogInterface, _ -> dialogInterface.dismiss() }.create()
        // getExternalFilesDir returns null when shared storage is unavailable, and the !! then
        // throws a NullPointerException during onCreate.
        val path = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        filePath = path!!.absolutePath + "/"
        // Registers this activity with the app's ActivityManager; onDestroy removes it again.
        ActivityManager.addActivity(this)
        myApplication = this.application as MyApplication
        // Runs after myApplication is assigned, because initView reads roleType from it.
        initView()
    }

    /**
     * Posts uid, token and role_type to get_security_info and fills the visible role panel from
     * the "user_detail" object of the reply.
     */
    private fun sendForUserInfo() {
        val client = OkHttpClient()
        val builder = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
        val body = builder.build()
        val request = Request.Builder().post(body)
                .url(Global.WEBSITE + "appapi/get_security_info").build()
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // The body can be read only once, so the string is kept and handed to deal.
                val responseData = response.body!!.string()
                Log.e("111111111111111", responseData)
                deal(responseData)
            }

            // Network failures are ignored. The panel keeps its layout defaults and tel stays
            // null, so settings stay blocked until a later onResume succeeds.
            override fun onFailure(call: Call, e: IOException) {}

            private fun deal(responseData: String) {
                try {
                    val root = JSONObject(responseData)
                    // The whole reply goes to ActivityManager.checkIsLogin before the status is
                    // checked.
                    ActivityManager.checkIsLogin(this@UserInfoActivity, root)
                    if (root.optInt("status") == 1) {
                        // optString returns the text form of the nested object, which is parsed
                        // again here. A missing key yields an empty string, and parsing that
                        // throws the JSONException handled below.
                        val data = root.optString("user_detail")
                        val json = JSONObject(data)
                        // A roleType other than "0", "1" or "2" matches no branch, so nothing is
                        // filled in.
                        when (myApplication.roleType) {
                            "0" -> {//保安
                                securityBean = SecurityBean(json.optString("id"), json.optString("name"),
                                        json.optString("telephone"), json.optString("security_card_photo"),
                                        json.optString("security_card"), json.optString("id_card"),
                                        json.optString("positive_photo"), json.optString("negative_photo"),
                                        json.optString("headimg"), json.optString("face_photo"))
                                // Here tel is set on the OkHttp thread, whereas role "1" sets it
                                // inside runOnUiThread.
                                tel = securityBean!!.tel
                                runOnUiThread {
                                    color = json.optString("security_color")
                                    // For example, security_color "2" selects the yellow drawable,
                                    // and "" or "3" falls through to green.
                                    when (color) {
                                        "1" -> show_code.setImageResource(R.drawable.ic_red_code)
                                        "2" -> show_code.setImageResource(R.drawable.ic_yellow_code)
                                        else -> show_code.setImageResource(R.drawable.ic_green_code)
                                    }
                                    security_name.text = securityBean!!.name
                                    security_tel.text = securityBean!!.tel
                                    Glide.with(applicationContext).load(securityBean!!.headImg).into(userIco)
                                    findViewById<TextView>(R.id.security_company_name).text = json.optString("company_name")
                                }
                            }
                            "1" -> {//公安
                                // The inner runOnUiThread call is already on the main thread, so
                                // it runs its block at once instead of queueing it.
                                runOnUiThread {
                                    tel = json.optString("username")
                                    runOnUiThread {
                                        police_name.text = json.optString("name")
                                        police_tel.text = json.optString("username")
                                        police_num.text = json.optString("police_number")
                                        Glide.with(applicationContext).load(json.optString("headimg")).into(userIco)
                                    }
                                }
                            }
                            "2" -> {//公司
                                tel = json.optString("username")
                                companyFile = json.optString("business_license")
                                companyColor = json.optString("company_color")
                                runOnUiThread {
                                    // For example, company_color "1" shows green here; any value
                                    // outside "1" to "3", including an empty one, shows black.
                                    when (companyColor) {
                                        "1" -> show_code.setImageResource(R.drawable.ic_green_code)
                                        "2" -> show_code.setImageResource(R.drawable.ic_yellow_code)
                                        "3" -> show_code.setImageResource(R.drawable.ic_red_code)
                                        else -> show_code.setImageResource(R.drawable.ic_black_code)
                                    }
                                    company_name.text = json.optString("name")
                                    company_tel.text = json.optString("username")
                                    Glide.with(applicationContext).load(json.optString("headimg")).into(userIco)
                                }
                            }
                        }
                    } else {
                        // A status other than 1 leaves the panel unfilled and tel unset.
                        runOnUiThread { Toast.makeText(applicationContext, "获取个人信息失败！", Toast.LENGTH_SHORT).show() }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    runOnUiThread { Toast.makeText(applicationContext, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show() }
                }
            }
        })
    }

    /**
     * Shows only the panel for the current role, but attaches this activity as click listener to
     * the views of all three panels.
     */
    private fun initView() {
        back_imageView.setOnClickListener { finish() }
        when (myApplication.roleType) {
            "0" -> {
                security_my.visibility = View.VISIBLE
                show_code.visibility = View.VISIBLE
                findViewById<View>(R.id.security_company_name).visibility = View.VISIBLE
            }
            "1" -> police_my.visibility = View.VISIBLE
            "2" -> {
                company_my.visibility = View.VISIBLE
                show_code.visibility = View.VISIBLE
            }
        }
        security_register.setOnClickListener(this)
        userIco.setOnClickListener(this)
        show_code.setOnClickListener(this)
        ll_card.setOnClickListener(this)
        security_idCard.setOnClickListener(this)
        company_license.setOnClickListener(this)
        security_setting.setOnClickListener(this)
        police_setting.setOnClickListener(this)
        company_setting.setOnClickListener(this)
        work_time.setOnClickListener(this)
        security_face.setOnClickListener(this)
        company_register.setOnClickListener(this)
        ll_company_health_code.setOnClickListener(this)
        ll_health_code.setOnClickListener(this)
        ll_security_health_code.setOnClickListener(this)
        ll_health_color.setOnClickListener(this)
        ll_company_health_color.setOnClickListener(this)
        ll_security_health_color.setOnClickListener(this)
        ll_security_people_type.setOnClickListener(this)
        ll_company_people_type.setOnClickListener(this)
        ll_people_type.setOnClickListener(this)
        ll_security_info.setOnClickListener(this)
    }

    /**
     * Matches the clicked view by identity against the synthetic view properties; views not listed
     * here do nothing.
     */
    override fun onClick(view: View?) {
        when (view) {
            userIco -> {
                type = -1
                icoCamera()
            }
            // Role "0" passes the security bean and color. Any other role passes companyColor and
            // also sets "company_code" to true.
            show_code -> {
                val intent = Intent(this, UserCodeActivity::class.java)
                if (myApplication.roleType == "0") {
                    intent.putExtra("data", securityBean)
                    intent.putExtra("color", color)
                    intent.putExtra("company", false)
                } else {
                    intent.putExtra("color", companyColor)
                    intent.putExtra("company", false)
                    intent.putExtra("company_code", true)
                }
                startActivity(intent)
            }

            // The two register rows both set "company" to true and differ only in the "security"
            // flag.
            company_register -> {
                val intent = Intent(this, UserCodeActivity::class.java)
                intent.putExtra("company", true)
                intent.putExtra("security", false)
                startActivity(intent)
            }

            security_register -> {
                val intent = Intent(this, UserCodeActivity::class.java)
                intent.putExtra("company", true)
                intent.putExtra("security", true)
                startActivity(intent)
            }

            ll_card -> showCardDialog()

            // Builds a fresh local dialog on every click. This local alertDialog shadows the
            // shared confirmation field.
            security_idCard -> {
                val cardView = LayoutInflater.from(this).inflate(R.layout.id_card_layout, null, false)
                val alertDialog = AlertDialog.Builder(this).create()
                alertDialog.setView(cardView)
                cardView.findViewById<AutoLinearLayout>(R.id.front_img).setOnClickListener {
                    // type has to be set before camera() because onActivityResult reads it to name
                    // and route the photo.
                    type = 3
                    alertDialog.dismiss()
                    camera()
                }

                cardView.findViewById<AutoLinearLayout>(R.id.behind_img).setOnClickListener {
                    alertDialog.dismiss()
                    type = 4
                    camera()
                }
                alertDialog.show()
            }

            security_face -> {
                type = 5
                camera()
            }

            company_license -> {
                type = 1
                camera()
            }

            work_time -> startActivity(Intent(this, WorkTimeActivity::class.java))
            security_setting -> gotoSetting()
            police_setting -> gotoSetting()
            company_setting -> gotoSetting()
            // All three health-code rows set type 6 and open the camera-or-gallery sheet, so the
            // photo goes to uploadHealthCode.
            ll_company_health_code -> {
                type = 6
                showDialog()
            }

            ll_security_health_code
            -> {
                type = 6
                showDialog()
            }
            ll_health_code -> {
                type = 6
                showDialog()
            }

            ll_health_color -> showColorDialog()
            ll_company_health_color -> showColorDialog()
            ll_security_health_color -> showColorDialog()
            ll_people_type -> showPopulationDialog()
            ll_company_people_type -> showPopulationDialog()
            ll_security_people_type -> showPopulationDialog()
            ll_security_info -> startActivity(Intent(this, MyInfoActivity::class.java))
        }
    }

    /**
     * Builds the sheet only on first use, so its listeners are attached once.
     */
    private fun showCardDialog() {
        if (cardDialog == null)
            initCardDialog()
        cardDialog!!.show()
    }

    private fun initCardDialog() {
        cardDialog = Dialog(this, R.style.dialog_bottom_full)
        cardDialog!!.setCancelable(true)//设置可取消
        cardDialog!!.setCanceledOnTouchOutside(true)
        val dialogWindow = cardDialog!!.window
        dialogWindow!!.setGravity(Gravity.BOTTOM)
        dialogWindow.setWindowAnimations(R.style.dialog_animation)
        val root = View.inflate(this, R.layout.dialog_card, null)
        // Each card choice sets its type (2, 7, 8 or 9), closes this sheet and opens the
        // picture-source sheet. That sheet in turn sets operateType to "2".
        root.findViewById<AutoLinearLayout>(R.id.ll_security_card).setOnClickListener {
            type = 2
            cardDialog!!.dismiss()
            showDialog()
        }
        root.findViewById<AutoLinearLayout>(R.id.ll_IC).setOnClickListener {
            type = 7
            cardDialog!!.dismiss()
            showDialog()
        }
        root.findViewById<AutoLinearLayout>(R.id.ll_residence).setOnClickListener {
            type = 8
            cardDialog!!.dismiss()
            showDialog()
        }
        root.findViewById<AutoLinearLayout>(R.id.ll_health).setOnClickListener {
            type = 9
            cardDialog!!.dismiss()
            showDialog()
        }
        // Closes the sheet without changing type.
        root.findViewById<TextView>(R.id.picture_cancel).setOnClickListener { cardDialog!!.dismiss() }
        dialogWindow.setContentView(root)
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * operateType is reset to "3" on every show, including when the cached sheet is reused.
     */
    private fun showPopulationDialog() {
        operateType = "3"
        if (populationDialog == null)
            initPopulationDialog()
        populationDialog!!.show()
    }

    private fun initPopulationDialog() {
        populationDialog = Dialog(this, R.style.dialog_bottom_full)
        populationDialog!!.setCancelable(true)//设置可取消
        populationDialog!!.setCanceledOnTouchOutside(true)
        val dialogWindow = populationDialog!!.window
        dialogWindow!!.setGravity(Gravity.BOTTOM)
        dialogWindow.setWindowAnimations(R.style.dialog_animation)
        val root = View.inflate(this, R.layout.dialog_population, null)
        // population becomes "1" for the local choice and "2" for the other; nothing is sent until
        // the alert is confirmed.
        root.findViewById<AutoLinearLayout>(R.id.ll_population_here).setOnClickListener {
            alertDialog.setTitle("确定是本地？")
            population = "1"
            alertDialog.show()
        }
        root.findViewById<AutoLinearLayout>(R.id.ll_population_foreign).setOnClickListener {
            alertDialog.setTitle("确定是外地？")
            population = "2"
            alertDialog.show()
        }
        root.findViewById<TextView>(R.id.picture_cancel).setOnClickListener { populationDialog!!.dismiss() }
        dialogWindow.setContentView(root)
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Sets operateType to "1" on every show, so the confirmed send is tagged as a color update.
     */
    private fun showColorDialog() {
        operateType = "1"
        if (colorDialog == null)
            initColorDialog()
        colorDialog!!.show()
    }

    private fun initColorDialog() {
        colorDialog = Dialog(this, R.style.dialog_bottom_full)
        colorDialog!!.setCancelable(true)//设置可取消
        colorDialog!!.setCanceledOnTouchOutside(true)
        val dialogWindow = colorDialog!!.window
        dialogWindow!!.setGravity(Gravity.BOTTOM)
        dialogWindow.setWindowAnimations(R.style.dialog_animation)
        val root = View.inflate(this, R.layout.dialog_color, null)
        // Codes sent for the choices are "1" for red, "2" for yellow and "3" for green.
        root.findViewById<AutoLinearLayout>(R.id.ll_color_red).setOnClickListener {
            healthColor = "1"
            alertDialog.setTitle("确定健康码颜色为红色？")
            alertDialog.show()
        }
        root.findViewById<AutoLinearLayout>(R.id.ll_color_yellow).setOnClickListener {
            healthColor = "2"
            alertDialog.setTitle("确定健康码颜色为黄色？")
            alertDialog.show()
        }
        root.findViewById<AutoLinearLayout>(R.id.ll_color_green).setOnClickListener {
            healthColor = "3"
            alertDialog.setTitle("确定健康码颜色为绿色？")
            alertDialog.show()
        }
        root.findViewById<TextView>(R.id.picture_cancel).setOnClickListener { colorDialog!!.dismiss() }
        dialogWindow.setContentView(root)
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Every field is sent on each call, and fields the current operation does not use carry their
     * last or initial values. For example, a population confirm also sends the current
     * healthColor.
     */
    private fun sendForHealthColor(name: String) {
        val client = OkHttpClient()
        val builder = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("health_code_color", healthColor)
                .add("health_code_photo", name)
                .add("operate_type", operateType)
                .add("population_type", population)
        val body = builder.build()
        val request = Request.Builder().post(body)
                .url(Global.WEBSITE + "appapi/health_code_info").build()
        client.newCall(request).enqueue(object : Callback {
            // Failures are ignored and the sheets stay open.
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                try {
                    val root = JSONObject(response.body!!.string())
                    ActivityManager.checkIsLogin(this@UserInfoActivity, root)
                    runOnUiThread {
                        Toast.makeText(this@UserInfoActivity, root.optString("msg"), Toast.LENGTH_SHORT).show()
                        // The server's message is shown whatever the status. Only status 1 closes
                        // the picture sheet and the color sheet.
                        if (root.optInt("status") == 1) {
                            dialog?.dismiss()
                            colorDialog?.dismiss()
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    runOnUiThread { Toast.makeText(this@UserInfoActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show() }
                }
            }
        })
    }

    /**
     * Picture-source sheet shared by the card choices and the three health-code rows.
     */
    private var dialog: Dialog? = null

    /**
     * Sets operateType to "2" so that a later sendForHealthColor from uploadHealthCode is tagged
     * as a photo update.
     */
    private fun showDialog() {
        operateType = "2"
        if (dialog == null)
            initDialog()
        dialog!!.show()
    }

    private fun initDialog() {
        dialog = Dialog(this, R.style.dialog_bottom_full)
        dialog!!.setCancelable(true)//设置可取消
        dialog!!.setCanceledOnTouchOutside(true)
        val dialogWindow = dialog!!.window
        dialogWindow!!.setGravity(Gravity.BOTTOM)
        dialogWindow.setWindowAnimations(R.style.dialog_animation)
        val root = View.inflate(this, R.layout.dialog_picture_camera, null)
        // Both choices use whatever type was set before this sheet opened.
        root.findViewById<AutoLinearLayout>(R.id.ll_camera).setOnClickListener { camera() }
        root.findViewById<AutoLinearLayout>(R.id.ll_gallery).setOnClickListener { gotoGallery() }
        root.findViewById<TextView>(R.id.picture_cancel).setOnClickListener { dialog!!.dismiss() }
        dialogWindow.setContentView(root)
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Shares CAMERA_REQUEST with icoCamera. onActivityResult separates the two by type, -1 meaning
     * avatar.
     */
    private fun camera() {
        // Set true whenever the camera id list has at least one entry, because the first id is
        // tested first and the || stops there.
        var hasFrontCamera = false

        try {
            val cameraManager = this.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val list = cameraManager.cameraIdList
            if (list.isNotEmpty() && (list[0] != null || list[1] != null))
                hasFrontCamera = true
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Launches when a camera activity resolves or a camera id exists.
        if (intent.resolveActivity(packageManager) != null || hasFrontCamera) {
            // saveFileName also updates before, which onActivityResult later reads to locate this
            // capture.
            val imageFile = saveFileName()
            if (imageFile != null) {
                // The authority string has to match a FileProvider configured for the app, or
                // getUriForFile throws IllegalArgumentException.
                val imageUri: Uri = FileProvider.getUriForFile(applicationContext, "com.evsara.security.provider", imageFile)
                // The write grant lets the camera app write the full-size image into the file
                // behind the content URI.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                // When saveFileName returns null, no capture is started and nothing tells the
                // user.
                startActivityForResult(intent, Global.CAMERA_REQUEST)
            }
        }
    }

    /**
     * Request code 8 is matched by the literal 8 branch in onActivityResult.
     */
    private fun gotoGallery() {
        val intent = Intent(Intent.ACTION_PICK, null)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        startActivityForResult(intent, 8)
    }

    /**
     * Created on the main thread with the activity, so sendForUpdatePic starts from there. The
     * message contents are ignored; any message triggers the call.
     */
    private val picHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            sendForUpdatePic()
        }
    }

    /**
     * Same pattern as picHandler: a successful avatar upload posts here and uploadIco records the
     * new name.
     */
    private val icoHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            uploadIco()
        }
    }

    /**
     * 用时间作为照片的名称并保存到指定路径
     *
     * @return 产生的图片文件
     */
    private fun saveFileName(): File? {
        val timeFormat = SimpleDateFormat("yyMMddHHmmss")
        val minTime = Date(System.currentTimeMillis())
        before = timeFormat.format(minTime) + ".jpg"
        var file: File? = null
        try {
            file = File(filePath + before)
            file.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return file
    }

    /**
     * tel is non-null only after a successful profile load, so this blocks settings until then.
     */
    private fun gotoSetting() {
        if (tel == null) {
            Toast.makeText(applicationContext, "数据加载中！", Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(this, SettingActivity::class.java)
        intent.putExtra("tel", tel)
        startActivity(intent)
    }

    /**
     * Only RESULT_OK is handled. A cancelled camera or gallery leaves the picture sheet open and
     * type unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            val sdf = SimpleDateFormat("yyMMddHHmmss")
            when (requestCode) {
            //相机返回
                Global.CAMERA_REQUEST -> {
                    // The avatar (-1) skips compression; every other capture is compressed from
                    // before into now. A 1536 KB file gives 1536 > 1024 and takes the first
                    // argument 8, while exactly 1024 KB is not greater and takes 1.
                    if (type != -1) {
                        val capture = File(filePath + before)
                        //压缩操作
                        if (capture.length() / 1024 > 1024)//大于1M压缩
                            PictureCompress.compress(8, filePath + before, filePath + now)
                        else//不大于1M
                            PictureCompress.compress(1, filePath + before, filePath + now)
                    }
                    when (type) {
                        -1 -> {
                            // This is the same path as filePath + now. icoCamera passes no
                            // EXTRA_OUTPUT, so the image comes back through data, which the !!
                            // requires.
                            val savePath = filePath + "image.jpg"
                            CameraUtil.saveCameraImage(savePath, data!!)
                            val savedFile = File(savePath + before)
                            Log.e("111111111111111111", (savedFile.length() / 1024).toString())
                            // The name is the timestamp plus a random number from 0 to 9998 plus
                            // ".jpg".
                            icoName = sdf.format(Date(System.currentTimeMillis())) + Random().nextInt(9999) + ".jpg"
                            // The preview is set before the upload, so it appears even if the
                            // upload then fails.
                            userIco.setImageBitmap(BitmapFactory.decodeFile(savePath))
                            upload(savePath)
                        }
                        1 -> upName = "license" + sdf.format(Date(System.currentTimeMillis())) + Random().nextInt(9999) + ".jpg"
                        2 -> upName = myApplication.uid + sdf.format(Date(System.currentTimeMillis())) + Random().nextInt(9999) + ".jpg"
                        // intent here is the Intent that started this activity, not the result
                        // data.
                        3 -> upName = "positive" + intent.getStringExtra("data") + sdf.format(Date(System.currentTimeMillis())) + Random().nextInt(9999) + ".jpg"
                        4 -> upName = "negative" + intent.getStringExtra("data") + sdf.format(Date(System.currentTimeMillis())) + Random().nextInt(9999) + ".jpg"
                        5 -> upName = "face" + sdf.format(Date(System.currentTimeMillis())) + Random().nextInt(9999) + ".jpg"
                        6 -> upName = "healthCode" + sdf.format(Date(System.currentTimeMillis())) + Random().nextInt(9999) + ".jpg"
                        else -> upName = UUID.randomUUID().toString() + ".jpg"
                    }
                    when {
                        type == 1 -> upload("uploaded_license", "applogin/upload_license")
                        type > 1 && type != 6 -> upload("uploaded_photo", "applogin/upload_security_photo")
                        type == 6 -> uploadHealthCode(filePath + now, upName, null)
                    }
                }

            //从系统相册返回
                8 -> {
                    // Both the resolved path and the content URI are passed on. The URI is
                    // non-null here, so both helpers copy through the content resolver rather than
                    // reading the path.
                    val path = RealPathFromUriUtils.getRealPathFromUri(this, data!!.data)
                    upName = UUID.randomUUID().toString() + ".jpg"
                    if (type == 6) {
                        Log.e("1111111111111", path)
                        uploadHealthCode(path, upName, data.data)
                    } else {
                        uploadFromGallery(path, upName, data.data)
                    }
                }
            }
            // Closes the picture-source sheet after any successful result, whether from the camera
            // or the gallery.
            dialog?.dismiss()
        }
    }

    /**
     * 图库上传
     */
    private fun uploadFromGallery(path: String, name: String, uri: Uri?) {
        val file: File
        // With no URI the file is read straight from the given path.
        if (uri == null) {
            file = File(path)
        } else {
            try {
                file = File(filePath + now)
                val parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r")

                // A null descriptor skips the copy, so whatever file already sits at the working
                // path is uploaded.
                if (parcelFileDescriptor != null) {
                    //设置复制路径并生成文件
                    if (!file.exists()) file.createNewFile()
                    val fileInputStream = FileInputStream(parcelFileDescriptor.fileDescriptor)
                    val fileOutputStream = FileOutputStream(file)
                    // Copies in 1 KB chunks until read returns -1 at end of stream.
                    val buffer = ByteArray(1024)
                    var count: Int
                    while (true) {
                        count = fileInputStream.read(buffer)
                        if (count == -1) break
                        fileOutputStream.write(buffer, 0, count)
                    }
                    fileInputStream.close()
                    fileOutputStream.flush()
                    fileOutputStream.close()
                }
            } catch (e: Exception) {
                ToastUtil.showToast(this, "上传失败！")
                return
            }
        }

        // RequestBody.create reads the file only when the request is written, so the file must
        // still exist at that point.
        val body = RequestBody.create("image/*".toMediaTypeOrNull(), file)
        Log.e("11111111111", file.exists().toString() + "")
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("uploaded_photo", name, body).build()
        val request = Request.Builder().url(Global.WEBSITE + "applogin/upload_security_photo")
                .post(requestBody).build()
        // Connect and write timeouts are 10 s and 15 s; read uses the OkHttp default.
        val client = OkHttpClient.Builder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .writeTimeout(15000, TimeUnit.MILLISECONDS)
                .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("1111111111111", e.toString())
                runOnUiThread { ToastUtil.showToast(this@UserInfoActivity, "网络出错，请稍后重试！") }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val data = response.body!!.string()
                    val root = JSONObject(data)
                    ActivityManager.checkIsLogin(this@UserInfoActivity, root)
                    if (root.optInt("status") == 1) {
                        picHandler.sendEmptyMessage(0)
                    } else {
                        runOnUiThread { Toast.makeText(applicationContext, root.optString("msg"), Toast.LENGTH_SHORT).show() }
                    }
                } catch (e: JSONException) {
                    runOnUiThread { Toast.makeText(applicationContext, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show() }
                }

            }
        })
    }


    /**
     * Copies the image the same way as uploadFromGallery, then uploads it with the session fields
     * as the "health_code" part. On status 1 it calls sendForHealthColor with the same name, which
     * links the stored file to the health record with operateType "2".
     */
    private fun uploadHealthCode(path: String, name: String, uri: Uri?) {
        val file: File
        if (uri == null) {
            file = File(path)
        } else {
            try {
                // Uses the same working file as the other uploads, so a copy here overwrites any
                // earlier picture there.
                file = File(filePath + now)
                val parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r")

                if (parcelFileDescriptor != null) {
                    //设置复制路径并生成文件
                    if (!file.exists()) file.createNewFile()
                    val fileInputStream = FileInputStream(parcelFileDescriptor.fileDescriptor)
                    val fileOutputStream = FileOutputStream(file)
                    val buffer = ByteArray(1024)
                    var count: Int
                    while (true) {
                        count = fileInputStream.read(buffer)
                        if (count == -1) break
                        fileOutputStream.write(buffer, 0, count)
                    }
                    fileInputStream.close()
                    fileOutputStream.flush()
                    fileOutputStream.close()
                }
            } catch (e: Exception) {
                ToastUtil.showToast(this, "健康码上传失败！")
                return
            }
        }

        val body = RequestBody.create("image/*".toMediaTypeOrNull(), file)
        Log.e("11111111111", file.exists().toString() + "")
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("uid", myApplication.uid)
                .addFormDataPart("token", myApplication.token)
                .addFormDataPart("role_type", myApplication.roleType)
                .addFormDataPart("health_code", name, body).build()
        val request = Request.Builder().url(Global.WEBSITE + "appapi/upload_health_code")
                .post(requestBody).build()
        val client = OkHttpClient.Builder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .writeTimeout(15000, TimeUnit.MILLISECONDS)
                .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("1111111111111", e.toString())
                runOnUiThread { ToastUtil.showToast(this@UserInfoActivity, "网络出错，请稍后重试！") }
            }

            // A failed status shows the server's message and skips sendForHealthColor.
            override fun onResponse(call: Call, response: Response) {
                try {
                    val data = response.body!!.string()
                    val root = JSONObject(data)
                    ActivityManager.checkIsLogin(this@UserInfoActivity, root)
                    if (root.optInt("status") == 1) {
                        runOnUiThread {
                            sendForHealthColor(name)
                        }
                    } else {
                        runOnUiThread { Toast.makeText(applicationContext, root.optString("msg"), Toast.LENGTH_SHORT).show() }
                    }
                } catch (e: JSONException) {
                    runOnUiThread { Toast.makeText(applicationContext, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show() }
                }

            }
        })
    }

    /**
     * Tells revise_photo which slot, given by type, now holds the file named upName. Both fields
     * are read when the handler runs, not when the upload started.
     */
    private fun sendForUpdatePic() {
        val client = OkHttpClient()
        val builder = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("photo_type", type.toString())
                .add("photo_name", upName)
        val body = builder.build()
        val request = Request.Builder().post(body).url(Global.WEBSITE + "appapi/revise_photo").build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                try {
                    val root = JSONObject(response.body!!.string())
                    ActivityManager.checkIsLogin(this@UserInfoActivity, root)
                    // Both branches show the server's message; only the status differs.
                    if (root.optInt("status") == 1) {
                        runOnUiThread {
                            Toast.makeText(this@UserInfoActivity, root.optString("msg"), Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        runOnUiThread { Toast.makeText(this@UserInfoActivity, root.optString("msg"), Toast.LENGTH_SHORT).show() }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    runOnUiThread { Toast.makeText(this@UserInfoActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show() }
                }

            }
        })
    }


    /**
     * 上传营业执照及证件等照片
     */
    private fun upload(name: String, url: String) {
        Log.e("111111111", url)
        Log.e("name", name)
        val body = RequestBody.create("image/*".toMediaTypeOrNull(), File(this.filePath + now))
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(name, upName, body).build()
        val request = Request.Builder().url(Global.WEBSITE + url)
                .post(requestBody).build()
        val client = OkHttpClient.Builder().connectTimeout(10000, TimeUnit.MILLISECONDS).writeTimeout(15000, TimeUnit.MILLISECONDS).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // On failure the working file is deleted with no message to the user.
                File(this@UserInfoActivity.filePath + now).delete()
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // The bitmap is decoded before the working file is deleted, since both steps
                    // use the same path.
                    bitmap = BitmapFactory.decodeFile(this@UserInfoActivity.filePath + now)
                    File(this@UserInfoActivity.filePath + now).delete()
                    val data = response.body!!.string()
                    val root = JSONObject(data)
                    ActivityManager.checkIsLogin(this@UserInfoActivity, root)
                    Log.e("222222222222", root.toString())
                    if (root.optInt("status") == 1) {
                        // Success hands off to picHandler, which runs sendForUpdatePic.
                        picHandler.sendEmptyMessage(0)
                    } else {
                        runOnUiThread { Toast.makeText(applicationContext, "修改失败", Toast.LENGTH_SHORT).show() }
                    }
                } catch (e: JSONException) {
                    runOnUiThread { Toast.makeText(applicationContext, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show() }
                }

            }
        })

    }

    /**
     * 头像上传
     */
    private fun upload(filePath: String) {
        val body = RequestBody.create("image/*".toMediaTypeOrNull(), File(filePath))
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("uploaded_headimg", icoName, body).build()
        val request = Request.Builder().url(Global.WEBSITE + "applogin/upload_headimg")
                .post(requestBody).build()
        val client = OkHttpClient.Builder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .writeTimeout(15000, TimeUnit.MILLISECONDS)
                .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                try {
                    // Decoded here so that uploadIco can display it once the name is recorded.
                    bitmap = BitmapFactory.decodeFile(filePath)
                    val data = response.body!!.string()
                    val root = JSONObject(data)
                    ActivityManager.checkIsLogin(this@UserInfoActivity, root)
                    if (root.optInt("status") == 1) {
                        icoHandler.sendEmptyMessage(0)
                    } else {
                        runOnUiThread { Toast.makeText(applicationContext, "修改失败", Toast.LENGTH_SHORT).show() }
                    }
                } catch (e: JSONException) {
                    runOnUiThread { Toast.makeText(applicationContext, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show() }
                }
            }
        })
    }

    /**
     * Records icoName as the user's headimg. Only then is the decoded bitmap shown and success
     * reported.
     */
    internal fun uploadIco() {
        val client = OkHttpClient()
        val builder = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("headimg", icoName)
        val body = builder.build()
        val request = Request.Builder().post(body).url(Global.WEBSITE + "appapi/revise_user_info").build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                try {
                    val data = response.body!!.string()
                    val root = JSONObject(data)
                    ActivityManager.checkIsLogin(this@UserInfoActivity, root)
                    // Compares the status as a string, so a numeric 1 still matches because
                    // optString returns "1".
                    if (root.optString("status") == "1") {
                        runOnUiThread {
                            // Looks up the same view as the userIco synthetic property.
                            findViewById<CircleImageView>(R.id.userIco).setImageBitmap(bitmap)
                            Toast.makeText(applicationContext, "头像修改成功！", Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: JSONException) {
                    runOnUiThread { Toast.makeText(applicationContext, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show() }
                }

            }
        })
    }

    /**
     * 调用相机
     */
    private fun icoCamera() {
        // No EXTRA_OUTPUT is given. startActivityForResult throws ActivityNotFoundException when
        // no camera app handles this action.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(intent, Global.CAMERA_REQUEST)
    }

    /**
     * Reloads the profile every time the activity returns to the foreground, for example after
     * SettingActivity or UserCodeActivity.
     */
    override fun onResume() {
        super.onResume()
        sendForUserInfo()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with addActivity in onCreate.
        ActivityManager.removeActivity(this)
    }
}
