/*
 * Runs the forgotten-password screen and reuses the change-password layout and its synthetic
 * views. It follows the same flow: getCode sends an SMS request and starts a 60-second resend
 * countdown, and sendForPWD validates the form and posts the new password with the code. It has no
 * `first` mode, so success only closes the screen. Both requests send code_type "2".
 */
package com.evsara.security.activity.start

import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.evsara.security.R
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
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

class ForgetActivity : AutoLayoutActivity(), View.OnClickListener {
    /**
     * Resend countdown in seconds; 60 means idle, and that is the only value that lets getCode
     * send.
     */
    private var time = 60
    private lateinit var timer: Timer
    private fun initView(){
        title_text.text = "忘记密码"
        get_code.setOnClickListener(this)
        submit.setOnClickListener(this)

        back_imageView.setOnClickListener(this)
    }
    /**
     * Routes clicks on back, get-code and submit by view identity; other views do nothing.
     */
    override fun onClick(v: View?) {
        when  {
            v == back_imageView ->{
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
        // The same three checks run in the same order, and each stops at its own toast.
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
        // The phone number is sent without spaces or newlines, together with the typed code and
        // code_type "2".
        val requestBody = FormBody.Builder()
            .add("telephone", telephone.text.toString().replace(" ", "").replace("\n", ""))
            .add("password", new_pwd.text.toString())
            .add("tel_code", code.text.toString())
            .add("code_type", "2")
            .build()
        val request = Request.Builder()
            .url(Global.WEBSITE + "applogin/forget_pwd")
            .post(requestBody)
            .build()
        val call =client.newCall(request)
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                try {
                    val data = response.body!!.string()
                    val json = JSONObject(data)
                    // Runs on the OkHttp callback thread before any UI work.
                    ActivityManager.checkIsLogin(this@ForgetActivity, json)
                    runOnUiThread{
                        Toast.makeText(this@ForgetActivity, json.optString("msg"), Toast.LENGTH_SHORT).show()

                    }
                    // optString turns a numeric status into text, so both 1 and "1" from the
                    // server count as success and close the screen.
                    if(json.optString("status") == "1"){
                        runOnUiThread{
                            finish()
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread{
                        Toast.makeText(this@ForgetActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show()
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
        // Only an empty field is rejected here. The number is sent as typed, without the stripping
        // done in sendForPWD.
        if(telephone.text.toString() == ""){
            Toast.makeText(this, "请先输入手机号码！", Toast.LENGTH_SHORT).show()
            return
        }
        // Starts the countdown and sends the request only when idle; otherwise it shows the
        // seconds left.
        if(time == 60){
            codeTimer()
            val client = OkHttpClient()
            val requestBody = FormBody.Builder()
                .add("telephone", telephone.text.toString())
                .add("code_type", "2")
                .build()
            val request = Request.Builder()
                .url(Global.WEBSITE + "applogin/get_sms")
                .post(requestBody)
                .build()
            val call =client.newCall(request)
            call.enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    try {
                        val data = response.body!!.string()
                        val json = JSONObject(data)
                        runOnUiThread{
                            Toast.makeText(this@ForgetActivity, json.optString("msg"), Toast.LENGTH_SHORT).show()

                        }
                    }catch (e: JSONException){
                        runOnUiThread{
                            Toast.makeText(this@ForgetActivity, "系统出错，请联系管理员！", Toast.LENGTH_SHORT).show()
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
        // Ticks every 1000 ms from a zero delay. Each tick posts `time` to the button text and
        // then decrements it, and at -1 the task cancels, resets to 60 and restores the idle
        // button.
        timer.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread{
                    get_code.text =  time.toString()
                }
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
        // Inflates the shared layout first, so initView can reach its views.
        setContentView(getLayoutID())
        ActivityManager.addActivity(this)
        initView()
    }



    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
    }

    private fun getLayoutID():Int{
        // Returns the change-password layout, which supplies every view this activity uses.
        return R.layout.activity_change_pwd
    }



}
