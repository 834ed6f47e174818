/*
 * Shows a QR code image, choosing its source from intent extras in onCreate. When the "company"
 * extra is true or absent, sendForCode posts the stored uid, token and role type to
 * get_company_qrcode. On the UI thread it then fills the type label, the company name and a code
 * built from one of two returned URLs. Otherwise the code is drawn locally, either from JSON text
 * built out of the SecurityBean passed as "data" or from the application's companyId, tinted with
 * the "color" extra. The activity registers itself with ActivityManager on creation and removes
 * itself in onDestroy.
 */
package com.evsara.security.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.bean.SecurityBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.QRCodeUtil
import com.evsara.security.utils.ToastUtil
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * 二维码页面
 */
class UserCodeActivity : AutoLayoutActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_code)
        // Paired with removeActivity in onDestroy, so the activity is registered only while it
        // exists.
        ActivityManager.addActivity(this)
        findViewById<TextView>(R.id.title_text).text = "二维码"
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener {
            finish()
        }
        // The extra defaults to true, so an intent without it fetches the company code from the
        // server; only an explicit false takes the local branches below.
        if (intent.getBooleanExtra("company", true)) {
            sendForCode()
        } else {
            // Defaults to false, so the personal code is the default here; that branch requires a
            // SecurityBean under "data", since the non-null cast fails on a missing extra.
            if (!intent.getBooleanExtra("company_code", false)) {
                val security =
                    intent.getSerializableExtra("data") as SecurityBean
                // Values are joined by hand into JSON text under the keys id, name, tel, id_card
                // and security_id, e.g. id 7 and name Li start the text as
                // {"id":"7","name":"Li",...
                val content =
                    "{\"id\":" + "\"" + security.id + "\"" + "," + "\"name\":" + "\"" + security.name + "\"" + "," + "\"tel\":" + "\"" + security.tel + "\"" + "," + "\"id_card\":" + "\"" + security.idCard + "\"" + "," + "\"security_id\":" + "\"" + security.securityNum + "\"}"
                findViewById<ImageView>(R.id.userCode).setImageBitmap(
                    QRCodeUtil.createQRCode(content, 300, intent.getStringExtra("color"))
                )
            } else {
                // The company code comes from the companyId held by MyApplication, not from intent
                // data.
                findViewById<ImageView>(R.id.userCode).setImageBitmap(
                    QRCodeUtil.createCompanyQRCode(
                        (application as MyApplication).companyId,
                        300,
                        intent.getStringExtra("color")
                    )
                )
            }
        }
    }

    /**
     *获取注册码
     */
    private fun sendForCode() {
        val myApplication = application as MyApplication
        val httpClient = OkHttpClient()
        // Only the session fields from MyApplication are sent; the server works out the company
        // from them.
        val formBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .build()
        val request = Request.Builder()
            .url(Global.WEBSITE + "appapi/get_company_qrcode")
            .post(formBody).build()
        // enqueue runs the call asynchronously and its callbacks arrive off the main thread, which
        // is why every view update below is wrapped in runOnUiThread.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                ToastUtil.showNetErrorToast(applicationContext)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val result = response.body!!.string()
                    val json = JSONObject(result)
                    Log.e("1111111111111111", json.toString())
                    // The parsed response is handed to ActivityManager.checkIsLogin before its
                    // status is read.
                    ActivityManager.checkIsLogin(this@UserCodeActivity, json)
                    // optInt gives 0 when status is missing or not numeric, so such responses take
                    // the else branch and toast the server's msg.
                    when (json.optInt("status")) {
                        1 -> {    //成功
                            runOnUiThread {
                                findViewById<AutoLinearLayout>(R.id.ll_description).visibility = View.VISIBLE
                                // The "security" extra defaults to true and picks both the label
                                // and which URL is encoded: qrcode_url when true, group_url when
                                // false.
                                findViewById<TextView>(R.id.tv_type).text = if (intent.getBooleanExtra("security", true)) "从业人员注册码" else "负责人注册码"
                                findViewById<TextView>(R.id.tv_company_name).text = json.optString("company_name")
                                if (intent.getBooleanExtra("security", true))
                                    findViewById<ImageView>(R.id.userCode).setImageBitmap(
                                        QRCodeUtil.createQRCode(json.optString("qrcode_url"), 300)
                                    )
                                else
                                    findViewById<ImageView>(R.id.userCode).setImageBitmap(
                                        QRCodeUtil.createQRCode(json.optString("group_url"), 300)
                                    )
                            }
                        }
                        else -> {   //其他
                            runOnUiThread {
                                Toast.makeText(this@UserCodeActivity, json.optString("msg"), Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any failure while reading or parsing, including a null body from the !!
                    // above, ends in a generic error toast instead of propagating out of the
                    // callback.
                    e.printStackTrace()
                    runOnUiThread {
                        Toast.makeText(this@UserCodeActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT)
                            .show()
                    }
                }

            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
    }
}
