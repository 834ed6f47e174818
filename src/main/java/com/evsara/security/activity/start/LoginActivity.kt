/*
 * Runs the sign-in screen: it auto-forwards to MainActivity when a saved login exists, and
 * otherwise collects credentials and requires ticking the agreement checkbox before login or
 * registration. Login makes two chained HTTP calls. The first call looks up which servers hold the
 * username and sets Global.WEBSITE. The second call logs in against that server and writes the
 * returned user fields into the "USERINFO" preferences, which onCreate reads on the next launch.
 * Registration starts ScanActivity, and onActivityResult parses the scanned text into a server
 * base and group parameters for RegisterActivity.
 */
package com.evsara.security.activity.start

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import cn.jpush.android.api.JPushInterface
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.activity.MainActivity
import com.evsara.security.activity.ScanActivity
import com.evsara.security.global.Global
import com.evsara.security.utils.PermissionManager
import com.evsara.security.utils.ToastUtil
import com.zhy.autolayout.AutoLayoutActivity
import kotlinx.android.synthetic.main.activity_login.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import java.io.IOException

class LoginActivity : AutoLayoutActivity(), EasyPermissions.PermissionCallbacks {
    private lateinit var myApplication: MyApplication
    /**
     * Set to true by the first checkAllPermission call, whatever that call returns, so later login
     * presses skip the permission check.
     */
    private var permissionCheck=false
    /**
     * The checkbox listener resets this to true on every state change that does not show the
     * dialog, so a programmatic check after agreement leaves it true again.
     */
    private var firstCheck=true//  勾选协议时是否需要弹出确认框
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutID())
        myApplication = application as MyApplication
        title_text.text = "登录"
        back_imageView.visibility = View.GONE
        //初始化sharedPreference
        val sharedPreferences = this.getSharedPreferences("USERINFO", Context.MODE_PRIVATE)
        //判断是否为第一次登录
        if (sharedPreferences.getBoolean("firstUse", true)) {
            // The first-use dialog is shown before the saved-login check, so it is created even
            // when the activity is about to finish.
            showFirstDialog()
        }
        //判断是否需要重新登录
        if (sharedPreferences.getString("NAME", "") != "") {
            //登录
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing removes this screen from the back stack, so back from MainActivity does
            // not return to login.
            this.finish()
        } else{
            // Only the lowercase key "uid" triggers this notice, while sendForLogin saves the key
            // "UID".
            if ("" != sharedPreferences.getString("uid", "")) {
                ToastUtil.showToast(this, "app更新，请重新登录！")
            }
            //清除登录信息
            with(sharedPreferences.edit()) {
                // Clearing removes every key, including "firstUse", so the first-use dialog keeps
                // appearing on each launch until a login writes it as false.
                clear()
                apply()
            }
        }

        user_agreement.setOnClickListener { startActivity(Intent(this,UserAgreementActivity::class.java)) }

        privacy_policy.setOnClickListener { startActivity(Intent(this,PrivacyPolicyActivity::class.java)) }

        forget_pwd.setOnClickListener { startActivity(Intent(this,ForgetActivity::class.java)) }
        // 是否同意用户协议与隐私政策
        checkbox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked && firstCheck){
                // Unticking re-enters this listener with isChecked false, which runs the else
                // branch, so the box only ends up ticked through the dialog.
                checkbox.isChecked = false
                // The agreeing answer sits in the negative-button slot and the refusing answer in
                // the positive slot. Choosing it clears firstCheck and then ticks the box, and the
                // re-entered listener takes the else branch and sets firstCheck back to true.
                AlertDialog.Builder(this).setCancelable(false).setTitle("是否同意用户协议与隐私政策？").setNegativeButton("是"){ d: DialogInterface, _: Int ->
                    d.dismiss()
                    firstCheck=false
                    checkbox.isChecked = true

                }.setPositiveButton("否"){ d: DialogInterface, _: Int ->
                    d.dismiss()
                }.create().show()
            }else{
                firstCheck=true
            }
        }
        //点击登录
        login.setOnClickListener {
            if (checkbox.isChecked){
                // Example: on the first press without permissions, checkAllPermission requests
                // them and returns false, so nothing is sent. On the second press permissionCheck
                // is already true, so the request goes out whether or not the permissions were
                // granted.
                if (permissionCheck || checkAllPermission()){
                    myApplication.init()
                    sendForGetServer()
                }

            }else{
                ToastUtil.showToast(this,"请先同意用户协议与隐私政策！")
            }

        }
        //点击注册
        register.setOnClickListener {
            if (checkbox.isChecked){
                // The scanner's answer arrives in onActivityResult under the same request code.
                startActivityForResult(Intent(this, ScanActivity::class.java), Global.SCAN_REQUEST)
            }else{
                ToastUtil.showToast(this,"请先同意用户协议与隐私政策！")
            }

        }


    }
    /**
     * 查询所属服
     */
    private fun sendForGetServer() {
        val okHttpClient = OkHttpClient()
        // Spaces and newlines are removed from the username, and sendForLogin strips it the same
        // way.
        val formBody = FormBody.Builder().add(
            "username",
            userName.text.toString().replace(" ", "").replace("\n", "")
        ).build()
        val request = Request.Builder().url(Global.SEARCH_SERVER + "xfire/home/applogin/search_user_server")
            .post(formBody).build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { ToastUtil.showNetErrorToast(this@LoginActivity) }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // The body is read on OkHttp's background thread, so every UI change inside deal
                // goes through runOnUiThread.
                deal(response.body!!.string())
            }

            private fun deal(jsonData: String) {
                try {
                    val jsonObject = JSONObject(jsonData)
                    Log.e("11111111111",jsonObject.toString())
                    // Any status other than 1 falls through silently, with no toast and no login.
                    if (jsonObject.getInt("status") == 1) {
                        val serverJson = jsonObject.getJSONArray("server_list")
                        // The lookup result decides the path: zero servers means the account is
                        // unknown, one server is used directly, and more than one opens a chooser.
                        if (serverJson.length() == 0) {
                            runOnUiThread { ToastUtil.showToast(this@LoginActivity, "账号未注册") }
                            return
                        } else if (serverJson.length() == 1) {
                            val sharedPreferences =this@LoginActivity.getSharedPreferences(
                                "USERINFO",
                                Context.MODE_PRIVATE
                            )
                            with(sharedPreferences.edit()) {
                                //save the values
                                putString("website", serverJson.getJSONObject(0).getString("ip"))
                                apply()
                            }
                            // Every later login request is built on this base, so it must be set
                            // before sendForLogin runs.
                            Global.WEBSITE = serverJson.getJSONObject(0).getString("ip") + "xfire/home/"
                            // This call runs on the callback thread and passes no dialog, since no
                            // chooser was shown.
                            sendForLogin(null)
                            return
                        }
                        // The chooser dialog is built on the UI thread because it creates views.
                        runOnUiThread {
                            val listView = ListView(this@LoginActivity)
                            val serverList: MutableList<String> =
                                ArrayList()
                            for (i in 0 until serverJson.length()) {
                                serverList.add(serverJson.getJSONObject(i).getString("name"))
                            }
                            val arrayAdapter = ArrayAdapter(
                                this@LoginActivity,
                                android.R.layout.simple_expandable_list_item_1,
                                serverList
                            )
                            listView.adapter = arrayAdapter
                            // The chooser cannot be cancelled, so it closes only when
                            // sendForLogin's failure or response handler dismisses it.
                            val dialog = AlertDialog.Builder(this@LoginActivity)
                                .setTitle("选择所属服").setView(listView).setCancelable(false).create()
                            dialog.show()
                            // The clicked row index matches the server_list index, since the names
                            // were added in array order.
                            listView.setOnItemClickListener { parent, view, position, id ->
                                val sharedPreferences =this@LoginActivity.getSharedPreferences(
                                    "USERINFO",
                                    Context.MODE_PRIVATE
                                )
                                with(sharedPreferences.edit()) {
                                    //save the values
                                    putString("website", serverJson.getJSONObject(position).getString("ip"))
                                    apply()
                                }
                                Global.WEBSITE = serverJson.getJSONObject(position).getString("ip") + "xfire/home/"
                                sendForLogin( dialog)
                            }
                        }
                    }
                } catch (e: JSONException) {
                    // Malformed JSON or a missing status or server_list field ends here.
                    runOnUiThread { ToastUtil.showJsonErrorToast(this@LoginActivity) }
                }
            }
        })
    }
    /**
     * 用户使用协议与隐私政策
     */
    private fun showFirstDialog(){
        // The layout is inflated without a parent because the dialog supplies the window.
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_agreement, null)
        val dialog = AlertDialog.Builder(this).setCancelable(false).setView(view).create()
        view.findViewById<Button>(R.id.bt_disagree).setOnClickListener {
            // Declining closes the login screen entirely.
            finish()
        }

        view.findViewById<Button>(R.id.bt_agree).setOnClickListener {
            // Together with ticking the box, this makes the checkbox listener skip its own
            // confirmation dialog. The listener then sets firstCheck back to true.
            firstCheck=false
            checkbox.isChecked=true
            dialog.dismiss()
        }

        val textView=view.findViewById<TextView>(R.id.text_agree)
        val text = "        请您务必阅读、充分理解“用户协议”和“隐私政策”各条款，包括但不限于：为了向您提供即时通讯、内容分享等服务，我们需要收集您的设备信息，MAC、IMEI等信息。您可以阅读《用户协议》和《隐私政策》了解详细信息。如您同意，请点击“同意”开始接受我们的服务。"
        val spannableString = SpannableString(text)
        // Each bracketed title, including its brackets, is six characters long, which is why every
        // span below ends at start + 6.
        val agreementStart=text.indexOf("《用户协议》")
        val privacyStart=text.indexOf("《隐私政策》")
        val colorSpanA = ForegroundColorSpan(
            resources.getColor(R.color.code_text_color))
        spannableString.setSpan(colorSpanA, agreementStart, agreementStart+6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        val clickSpanA: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(this@LoginActivity,UserAgreementActivity::class.java))
            }
        }
        spannableString.setSpan(clickSpanA, agreementStart, agreementStart+6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        val colorSpanP = ForegroundColorSpan(
            resources.getColor(R.color.code_text_color))
        spannableString.setSpan(colorSpanP, privacyStart, privacyStart+6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        val clickSpanP: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(this@LoginActivity,PrivacyPolicyActivity::class.java))
            }
        }
        spannableString.setSpan(clickSpanP, privacyStart, privacyStart+6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        // A transparent highlight hides the selection colour that shows when a span is tapped.
        textView.highlightColor = Color.TRANSPARENT
        // ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.text = spannableString

        dialog.show()

    }
    /**
     * Logs in against the server chosen in sendForGetServer. The dialog is the chooser to close,
     * or null when a single server was found.
     */
    private fun sendForLogin(dialog: AlertDialog?) {
        val client = OkHttpClient()
        val body =
            FormBody.Builder()
                .add("username", userName.text.toString().replace(" ", "").replace("\n", ""))
                .add("password", pwd.text.toString())
                .add("jpush_id", JPushInterface.getRegistrationID(this)).build()
        // Global.WEBSITE already ends in "xfire/home/", so the endpoint resolves under that path.
        val request =
            Request.Builder().url(Global.WEBSITE + "applogin/login").post(body).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // On a network failure the chooser is closed, and no message is shown to the user.
                runOnUiThread { dialog?.dismiss() }
                Log.e("1111111111111", e.toString())
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                deal(response.body!!.string())
            }

            private fun deal(jsonData: String) {
                try {
                    val jsonObject = JSONObject(jsonData)
                    // Both fields are required, so a response missing either one goes to the catch
                    // branch. getString also returns a numeric status as text.
                    val msg = jsonObject.getString("msg")
                    val status = jsonObject.getString("status")
                    // The server's msg is shown for success and failure alike.
                    runOnUiThread {
                        runOnUiThread { dialog?.dismiss() }
                        Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_SHORT).show()
                    }
                    // Only the string "1" counts as success.
                    if (status == "1") {
                        //初始化sharedPreference
                        val sharedPreferences = this@LoginActivity.getSharedPreferences("USERINFO", Context.MODE_PRIVATE)
                        /**
                         * 保存信息
                         */
                        with(sharedPreferences.edit()) {
                            //save the values
                            putString("ROLE_TYPE", jsonObject.optString("role_type"))
                            // Writing false here stops the first-use agreement dialog on later
                            // launches.
                            putBoolean("firstUse", false)
                            putString("UID", jsonObject.optString("uid"))
                            putString("TOKEN", jsonObject.optString("token"))
                            putString("APP_RULES", jsonObject.optString("app_rules"))
                            // The next onCreate tests NAME being non-empty to decide whether to
                            // skip this screen.
                            putString("NAME", jsonObject.optString("name"))
                            putString("USERNAME", jsonObject.optString("username"))
                            putString("group_name", jsonObject.optString("group_name"))
                            putString("group_id", jsonObject.optString("group_id"))
                            putString("annual_fee_status", jsonObject.optString("annual_fee_status"))
                            // The security type is stored only for role_type "0".
                            if (jsonObject.optString("role_type")=="0"){
                                putString("SECURITY_TYPE", jsonObject.optString("security_type_name"))
                            }
                            putString("COMPANY_ID", jsonObject.optString("company_id"))
                            putString("SUPPORT_PHONE", jsonObject.optString("support_phone"))
                            apply()
                        }
                        val intent = Intent(this@LoginActivity,
                            MainActivity::class.java)
                        startActivity(intent)
                        // Finishing here keeps back navigation from MainActivity away from the
                        // login screen.
                        this@LoginActivity.finish()
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        Toast.makeText(
                            this@LoginActivity,
                            "系统出错，请联系管理员！",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })
    }

    /**
     * 扫描结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result counts only when both the request code and Global.SCAN_RESULT match. Any
        // other combination is ignored.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Global.SCAN_REQUEST) {
            if (resultCode == Global.SCAN_RESULT) {
                //扫描二维码回传
                val intent = Intent(this@LoginActivity, RegisterActivity::class.java)
                // A null intent or a missing extra throws here.
                val scanRes: String = data?.getStringExtra(Global.SCAN_DATA)!!
                if (scanRes.contains("role_type") && scanRes.contains("group_id")) {
                    // Example: scanning "base/download/download?role_type=1&group_id=42" sets
                    // WEBSITE to "base/", which is the text before "?" with "download/download"
                    // removed.
                    Global.WEBSITE = scanRes.split("?")[0].replace("download/download", "")
                    Log.e("111111111",Global.WEBSITE)
                    // The parameters must be in the order role_type, then group_id, because they
                    // are read by position.
                    val query = scanRes.split("?")[1]
                    val params = query.split("&")

                    // Only the final character of the first parameter is kept, so "role_type=1"
                    // gives "1". This suits single-digit role types.
                    intent.putExtra("role_type", "" + params[0].last())
                    // substring(9) skips the nine characters of "group_id=", so "group_id=42"
                    // gives "42".
                    val groupId=params[1].substring(9)
                    intent.putExtra("group_id", groupId)
                    startActivity(intent)
                } else {
                    Toast.makeText(this, "请扫描正确的二维码！", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun getLayoutID(): Int {
        return R.layout.activity_login
    }

    /**
     * 权限处理(Easy Permission)
     */
    private fun checkAllPermission(): Boolean {
        // Returns true only when the permissions are already held. Otherwise it starts the request
        // and returns false, and the caller does not wait for the answer.
        var result = true
        permissionCheck = true
        if (!PermissionManager.checkPermission(this, Global.permissions)) {
            result = false
            PermissionManager.requestPermission(
                this, "为了正常使用，请允许读写权限!", Global.PERMISSIONS_CODE,
                Global.permissions
            )
        }
        return result
    }

    /**
     * EasyPermissions calls this after onRequestPermissionsResult forwards the system result.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        Toast.makeText(this, "用户授权失败", Toast.LENGTH_SHORT).show()
        // When a permission is permanently denied, no new system prompt appears, so the
        // app-settings dialog is offered instead.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).build().show()
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        Toast.makeText(this, "用户授权成功", Toast.LENGTH_SHORT).show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding lets EasyPermissions call onPermissionsGranted or onPermissionsDenied on this
        // activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }
}
