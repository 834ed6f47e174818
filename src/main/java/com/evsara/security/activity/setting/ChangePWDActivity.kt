/*
 * Runs a password-change screen: the user requests an SMS code, then submits a new password with
 * that code, and both requests go to the server through OkHttp. Clicks are routed through onClick
 * to getCode or sendForPWD. getCode also starts codeTimer, which counts `time` down on a Timer
 * thread and posts button updates back to the UI thread. The `first` flag, read from the launching
 * intent, locks the phone field and hides the back button. In that mode a successful change also
 * opens LoginActivity before this screen closes.
 */
package com.evsara.security.activity.setting

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.evsara.security.R
import com.evsara.security.activity.start.LoginActivity
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.ToastUtil
import com.zhy.autolayout.AutoLayoutActivity

import java.io.IOException
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_change_pwd.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class ChangePWDActivity : AutoLayoutActivity(), View.OnClickListener {
    /**
     * Seconds left in the resend countdown; 60 means no countdown is running, and getCode checks
     * exactly that value.
     */
    private var time = 60
    /**
     * Set from the "first" intent extra; it changes initView's layout state and what follows a
     * successful submit.
     */
    private var first = false
    /**
     * Assigned anew by each codeTimer call and cancelled by its own task when the countdown ends.
     */
    private lateinit var timer: Timer
    private fun initView(){
        // Prefills the phone number from the "tel" extra as editable text.
        telephone.setText(intent.getStringExtra("tel"), TextView.BufferType.EDITABLE)
        get_code.setOnClickListener(this)
        submit.setOnClickListener(this)
        title_text.text = "修改密码"
        back_imageView.setOnClickListener(this)
        first = intent.getBooleanExtra("first", false)
        // In `first` mode, the "telephone" extra replaces the value set from "tel", and the field
        // cannot be edited.
        when(first){
            true ->{
                back_imageView.visibility = View.GONE
                telephone.setText(intent.getStringExtra("telephone"))
                telephone.isEnabled = false
                ToastUtil.showToast(this, "密码与初始密码相同，请先修改密码")
            }
            else -> {}
        }
    }


    /**
     * Matches the clicked view by identity against the three registered views and ignores any
     * other view.
     */
    override fun onClick(v: View?) {
        when  {
            v == back_imageView -> {
                finish()
            }
            v == get_code ->{
                getCode()
            }
            v == submit -> {
                sendForPWD()
            }
        }

    }
    /**
     * 请求修改密码
     */
    private fun sendForPWD(){
        // Checks run in order, and the first failing check shows its toast and stops: empty
        // password, then mismatch with the confirmation, then a password equal to the fixed
        // literal below.
        if(new_pwd.text.toString() == ""){
            Toast.makeText(this, "请输入密码！", Toast.LENGTH_SHORT).show()
            return
        }else if(new_pwd.text.toString() != re_new_pwd.text.toString()){
            Toast.makeText(this, "两个密码不一致！", Toast.LENGTH_SHORT).show()
            return
        }else if(new_pwd.text.toString() == "888888"){
            Toast.makeText(this, "密码不能与初始密码相同！", Toast.LENGTH_SHORT).show()
            return
        }
        val client = OkHttpClient()
        // Spaces and newlines are stripped from the phone number, while the code field is sent as
        // typed; code_type matches the value getCode sends.
        val formBody = FormBody.Builder()
            .add("telephone", telephone.text.toString().replace(" ", "").replace("\n", ""))
            .add("password", new_pwd.text.toString())
            .add("tel_code", code.text.toString())
            .add("code_type", "3")
            .build()
        val request = Request.Builder()
            .url(Global.WEBSITE + "applogin/forget_pwd")
            .post(formBody)
            .build()
        val call =client.newCall(request)
        // The callback runs on an OkHttp background thread, so every toast and finish call is
        // posted with runOnUiThread.
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                try {
                    val data = response.body!!.string()
                    val json = JSONObject(data)
                    // ActivityManager.checkIsLogin gets the parsed reply on the background thread,
                    // before any UI update.
                    ActivityManager.checkIsLogin(this@ChangePWDActivity, json)
                    runOnUiThread{
                        Toast.makeText(this@ChangePWDActivity, json.optString("msg"), Toast.LENGTH_SHORT).show()
                        // The server's msg is always shown. optInt returns 0 when "status" is
                        // missing, so only a status of 1 counts as success.
                        if(json.optInt("status") == 1){
                            if(first){
                                startActivity(Intent(this@ChangePWDActivity, LoginActivity::class.java))
                            }
                            finish()
                        }
                    }
                }catch (e: JSONException){
                    runOnUiThread{
                        Toast.makeText(this@ChangePWDActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show()
                    }
                }

            }

            override fun onFailure(call: Call, e: IOException) {
            }

        })
    }
    /**
     * 获取验证码
     */
    private fun getCode(){
        if(telephone.text.toString() == ""){
            Toast.makeText(this, "请先输入手机号码！", Toast.LENGTH_SHORT).show()
            return
        }
        // A new code is requested only when no countdown is running. For example, with time at 42
        // the else branch tells the user to wait 42 seconds.
        if(time == 60){
            // The countdown starts before the request is sent, so the button is locked whatever
            // the server replies.
            codeTimer()
            val client = OkHttpClient()
            val formBody = FormBody.Builder()
                .add("telephone", telephone.text.toString())
                .add("code_type", "3")
                .build()
            val request = Request.Builder()
                .url(Global.WEBSITE + "applogin/get_sms")
                .post(formBody)
                .build()
            val call =client.newCall(request)
            call.enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    try {
                        val data = response.body!!.string()
                        val json = JSONObject(data)
                        runOnUiThread{
                            Toast.makeText(this@ChangePWDActivity, json.optString("msg"), Toast.LENGTH_SHORT).show()

                        }
                    }catch (e: JSONException){
                        runOnUiThread{
                            Toast.makeText(this@ChangePWDActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                }

            })
        }else{
            Toast.makeText(this, time.toString()+" 秒后可以重新发送验证码!", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * 定时器
     */
    private fun codeTimer(){
        timer = Timer()
        get_code.background = resources.getDrawable(R.drawable.bg_code_btn_canel)
        get_code.setTextColor(resources.getColor(R.color.white))
        // Delay 0 and period 1000 ms: the first tick fires at once, then one tick follows each
        // second.
        timer.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread{
                    get_code.text =  time.toString()
                }
                // Decremented on the Timer thread, while the posted lambda reads `time` later on
                // the UI thread.
                time--
                if(time == -1){
                    timer.cancel()
                    time = 60
                    runOnUiThread{
                        get_code.setTextColor(resources.getColor(R.color.code_text_color))
                        get_code.text = "获取"
                        get_code.background = resources.getDrawable(R.drawable.bg_code_btn)
                    }
                }
            }
        }, 0, 1000)

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before initView, because the synthetic view references
        // resolve against it.
        setContentView(getLayoutID())
        ActivityManager.addActivity(this)
        initView()
    }



    override fun onDestroy() {
        super.onDestroy()
        // Pairs with addActivity in onCreate, so the manager does not keep this destroyed
        // activity.
        ActivityManager.removeActivity(this)
    }
    private fun getLayoutID():Int{
        return R.layout.activity_change_pwd
    }
}
