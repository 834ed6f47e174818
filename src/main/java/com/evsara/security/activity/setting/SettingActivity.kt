/*
 * Builds the settings screen: it shows rows according to the stored role type, sends row taps to
 * other screens, and makes two server calls over OkHttp. Logout posts the uid, token and role
 * type. On status 0 it finishes every tracked activity, clears the USERINFO preferences and opens
 * the login screen. The version check posts the current version name, and on status 1 it opens a
 * dialog that passes the download URL to the update library's DownloadManager. Both callbacks run
 * off the main thread, so every UI change goes through runOnUiThread.
 */
package com.evsara.security.activity.setting

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.azhon.appupdate.config.UpdateConfiguration
import com.azhon.appupdate.listener.OnButtonClickListener
import com.azhon.appupdate.listener.OnDownloadListenerAdapter
import com.azhon.appupdate.manager.DownloadManager
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.activity.HelpActivity
import com.evsara.security.activity.company.FeePayActivity
import com.evsara.security.activity.start.LoginActivity
import com.evsara.security.activity.start.PrivacyPolicyActivity
import com.evsara.security.activity.start.UserAgreementActivity
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.NetworkUtils
import com.evsara.security.utils.ToastUtil
import com.evsara.security.utils.VersionManager
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class SettingActivity : AutoLayoutActivity(), View.OnClickListener, OnButtonClickListener {

    /**
     * Built lazily on the first tap of the cancellation button and then reused, so later taps show
     * the same dialog instead of building a new one.
     */
    private var cancellationDialog: AlertDialog? = null
    /**
     * Non-cancelable progress dialog shown for the whole logout request. It is built in onCreate,
     * before any click listener exists, so sendForLogout can always show it.
     */
    private lateinit var dialog: AlertDialog
    /**
     * Assigned in downloadApp and dismissed by listenerAdapter once progress reaches 100.
     */
    private lateinit var alertDialog: AlertDialog
    /**
     * Progress bar inside the update dialog. It is lateinit, and listenerAdapter is only
     * registered from that dialog's OK button, so it is assigned before any download progress
     * arrives.
     */
    private lateinit var progressBar: ProgressBar
    private lateinit var manager: DownloadManager
    private lateinit var myApplication: MyApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutID())
        // Registers this screen with ActivityManager so that a successful logout can finish it
        // along with the others. onDestroy removes it again.
        ActivityManager.addActivity(this)
        myApplication = application as MyApplication
        // initDialog must run before initView, because initView wires the logout button that shows
        // this dialog.
        initDialog()
        initView()
    }

    private fun initDialog() {
        dialog = AlertDialog.Builder(this)
                .setTitle("退出中")
                .setCancelable(false)
                .setView(ProgressBar(this))
                .create()
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
    }

    private fun initView() {

        // Role "0" reveals the security settings row, and role "2" reveals the company fee row.
        // Any other value leaves both rows at their layout default.
        if (myApplication.roleType == "0") {
            findViewById<AutoLinearLayout>(R.id.security_setting).visibility = View.VISIBLE
        }
        if (myApplication.roleType == "2") {
            findViewById<AutoLinearLayout>(R.id.ll_company_fee).visibility = View.VISIBLE
        }
        // The fee row's listener is attached for every role. It can only be tapped when the row is
        // visible.
        findViewById<AutoLinearLayout>(R.id.ll_company_fee).setOnClickListener {
            startActivity(Intent(this, FeePayActivity::class.java))
        }

        findViewById<TextView>(R.id.title_text).text = "设置"
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener { finish() }

        findViewById<AutoLinearLayout>(R.id.change_pwd).setOnClickListener(this)
        findViewById<AutoLinearLayout>(R.id.update).setOnClickListener(this)
        findViewById<Button>(R.id.logout).setOnClickListener(this)
        findViewById<AutoLinearLayout>(R.id.help).setOnClickListener(this)
        findViewById<AutoLinearLayout>(R.id.user_agreement).setOnClickListener {
            startActivity(Intent(this, UserAgreementActivity::class.java))
        }

        findViewById<AutoLinearLayout>(R.id.privacy_policy).setOnClickListener {
            startActivity(Intent(this, PrivacyPolicyActivity::class.java))
        }

        // The first tap builds the dialog and later taps reuse it. The safe call shows it once it
        // exists.
        findViewById<Button>(R.id.cancellation).setOnClickListener {
            if (cancellationDialog == null) {
                initCancellationDialog()
            }
            cancellationDialog?.show()
        }
    }

    private fun initCancellationDialog() {
        // The button order is swapped: the negative button confirms, and the positive button only
        // dismisses.
        cancellationDialog = AlertDialog.Builder(this).setTitle("确认注销账号？").setCancelable(false)
                .setNegativeButton("确认") { dialogInterface, which ->
                    if (NetworkUtils.isNetWorkAvailable(this)) {
                        ToastUtil.showToast(this, "已提交用户注销请求，由平台管理员审核注销")
                        dialogInterface.dismiss()
                    } else {
                        ToastUtil.showToast(this, "网络出错,请稍后重试")
                    }
                }.setPositiveButton("取消") { dialogInterface, which ->
                    dialogInterface.dismiss()
                }.create()
    }

    /**
     * All four rows registered with `this` share one listener. Each tapped view is compared by
     * reference with the view looked up by its id, and an unmatched view is ignored.
     */
    override fun onClick(v: View?) {
        if (v == findViewById<AutoLinearLayout>(R.id.change_pwd)) {//跳转到修改密码界面
            val changePwd = Intent(this, ChangePWDActivity::class.java)
            // Passes along the "tel" extra this screen was started with. If it is absent, null is
            // put.
            changePwd.putExtra("tel", intent.getStringExtra("tel"))
            startActivity(changePwd)
        } else if (v == findViewById<AutoLinearLayout>(R.id.update)) {
            versionUpdate()
        } else if (v == findViewById<Button>(R.id.logout)) {
            sendForLogout()
        } else if (v == findViewById<AutoLinearLayout>(R.id.help)) {
            val intent = Intent(this, HelpActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * app退出
     */
    private fun sendForLogout() {
        dialog.show()
        // A new client is created for each logout call, and the request runs asynchronously via
        // enqueue.
        val client = OkHttpClient()
        val body = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .build()

        val request = Request.Builder()
                .post(body)
                .url(Global.WEBSITE + "appapi/app_logout")
                .build()

        client.newCall(request).enqueue(object : Callback {
            // A transport failure only reports the error and closes the blocking dialog. Stored
            // data is left untouched.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@SettingActivity, "网络出错，请稍后重试！", Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val json = JSONObject(response.body!!.string())
                    // The parsed reply goes to ActivityManager.checkIsLogin before the status is
                    // read, on this background thread.
                    ActivityManager.checkIsLogin(this@SettingActivity, json)
                    if (json.optInt("status") == 0) {//退出成功
                        runOnUiThread {
                            // Finishes every tracked activity, including this one, then clears the
                            // registry. This must run on the UI thread, like the preference and
                            // navigation steps after it.
                            ActivityManager.finishAll()
                            ActivityManager.removeAll()
                            val settings = getSharedPreferences("USERINFO", Context.MODE_PRIVATE)
                            val editor = settings.edit()
                            // Wipes every stored user value, then writes firstUse back as false.
                            // The login screen therefore starts with no saved session but does not
                            // treat the next launch as a first use.
                            editor.clear()
                            editor.putBoolean("firstUse", false)
                            editor.apply()
                            startActivity(Intent(this@SettingActivity, LoginActivity::class.java))
                            finish()
                            dialog.dismiss()
                        }
                    } else {//退出失败
                        runOnUiThread {
                            // Any nonzero status shows the server's "msg" text. If that field is
                            // missing, optString yields an empty toast.
                            Toast.makeText(this@SettingActivity, json.optString("msg"), Toast.LENGTH_SHORT).show()
                            dialog.dismiss()
                        }

                    }

                } catch (e: JSONException) {
                    // Only a body that is not valid JSON reaches here. It closes the blocking
                    // dialog and shows a generic system error.
                    e.printStackTrace()
                    runOnUiThread {
                        dialog.dismiss()
                        Toast.makeText(this@SettingActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /**
     * app更新
     */
    private fun versionUpdate() {
        val version = VersionManager.getVersionName(this)
        // Without a version name there is nothing to send, so the check stops before any request
        // is made.
        if (version == null) {
            Toast.makeText(this, "更新失败", Toast.LENGTH_SHORT).show()
            return
        }
        val okHttpClient = OkHttpClient()
        val body = FormBody.Builder()
                .add("app_version", version)
                .add("app_type", "1")
                .build()
        val request = Request.Builder()
                .url(Global.WEBSITE + "applogin/app_version_check")
                .post(body)
                .build()
        okHttpClient.newCall(request)
                .enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // Parses the body, or shows the system error toast and returns from
                        // onResponse so no status is read.
                        val json = try { JSONObject(response.body!!.string()) } catch (e: JSONException) {
                            runOnUiThread {
                                Toast.makeText(this@SettingActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show()
                            }
                            return
                        }
                        val status = json.optInt("status")
                        // Status 0 reports a failed check, 1 opens the download dialog, and 2
                        // reports that the app is up to date. Any other value, or a missing status
                        // (which optInt reads as 0), falls into these branches or does nothing.
                        when (status) {
                            0 -> {
                                runOnUiThread {
                                    Toast.makeText(this@SettingActivity, "获取更新失败！", Toast.LENGTH_SHORT).show()
                                }
                            }
                            1 -> {
                                runOnUiThread {
                                    // Runs on the UI thread because downloadApp inflates and shows
                                    // a dialog.
                                    downloadApp(json,version)
                                }
                            }
                            2 -> {
                                runOnUiThread {
                                    Toast.makeText(this@SettingActivity, "当前是最新版本！", Toast.LENGTH_SHORT).show()
                                }
                            }

                        }
                    }
                })
    }

    /**
     * Receives download progress from the update library once the OK button registers it through
     * UpdateConfiguration.
     */
    private val listenerAdapter: OnDownloadListenerAdapter = object : OnDownloadListenerAdapter() {
        override fun downloading(max: Int, progress: Int) {
            // Converts raw progress to a percentage with truncation. For example, 512 of 2048
            // gives 25.0, which becomes 25, and 2047 of 2048 gives 99, so the dialog closes only
            // when progress equals max.
            val curr = ((progress.toDouble() / max.toDouble()) * 100.0).toInt()
            progressBar.max = 100
            progressBar.progress = curr
            if (curr == 100) {
                alertDialog.dismiss()
            }
        }
    }

    private fun downloadApp(data: JSONObject, version: String) {
        // Inflated with a null parent because the view is handed to an AlertDialog, which supplies
        // its own container.
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_update, null)
        progressBar = view.findViewById(R.id.progressBar)
        // A new dialog and progress bar are created on each call, replacing the previous ones in
        // the lateinit fields that listenerAdapter reads.
        alertDialog = AlertDialog.Builder(this).setView(view).create()
        view.findViewById<View>(R.id.bt_cancel).setOnClickListener { alertDialog.dismiss() }
        // The download starts only when OK is tapped. Cancel just closes the dialog.
        view.findViewById<View>(R.id.bt_ok).setOnClickListener {
            progressBar.visibility = View.VISIBLE
            //配置更新参数
            val configuration = UpdateConfiguration()
                    .setEnableLog(true)
                    .setJumpInstallPage(true)
                    .setDialogButtonTextColor(Color.WHITE)
                    .setShowNotification(true)
                    .setShowBgdToast(false)
                    .setForcedUpgrade(false)
                    .setButtonClickListener(this)
                    .setShowBgdToast(true)
                    .setOnDownloadListener(listenerAdapter)
            // Resets the bar before a new download so an earlier run's value does not show.
            progressBar.progress = 0
            manager = DownloadManager.getInstance(this)
            // The APK name is fixed, so each update is saved under the same file name. The URL
            // comes from the "apk_download_url" field of the version check reply.
            manager.setApkName("e.apk") //下载文件名
                    .setApkUrl(data.optString("apk_download_url")) //下载地址
                    .setSmallIcon(R.mipmap.ic_launcher) //小图标
                    .setConfiguration(configuration) //参数配置
                    .download()

        }
        // Shows the installed version next to the server's "app_version", so the user sees both
        // before choosing to download.
        view.findViewById<TextView>(R.id.tv_now_version).text = "当前版本为："+version
        view.findViewById<TextView>(R.id.tv_latest_version).text = "最新版本为：" +data.optString("app_version")
        alertDialog.show()
    }

    private fun getLayoutID(): Int {
        return R.layout.activity_setting
    }

    /**
     * Button clicks from the update library's own dialog are accepted and ignored.
     */
    override fun onButtonClick(id: Int) {}
}
