/*
 * Shows a company's annual fee and pays it for a chosen number of years. On every resume it posts
 * the stored credentials to get_company_fee, then fills in the yearly fee, the total and the
 * validity text on the UI thread. The user picks a term of 1 to 5 years and either Alipay or
 * WeChat. The spinner sets amount to fee times years. The pay button posts these values to
 * company_fee_order and passes the returned order info to the Alipay PayTask or to a WeChat
 * PayReq. Both requests run on OkHttp threads and send failures to showErrorToast, which also
 * closes the loading dialog.
 */
package com.evsara.security.activity.company

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.LoadingDialog
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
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

class FeePayActivity : AutoLayoutActivity() {
    private lateinit var myApplication: MyApplication
    /**
     * Yearly fee. It starts as the intent extra "fee" (0.0 if missing) and is replaced by the
     * server's annual_fee after each status response.
     */
    private var fee = 0.0
    /**
     * Total to send as pay_money. The spinner sets it to fee times years, and each status response
     * resets it to fee.
     */
    private var amount = 0.0
    /**
     * "2" means Alipay and "1" means WeChat. The radio listeners write it and sendForFeeOrder
     * branches on it. It defaults to Alipay.
     */
    private var payMethod: String = "2"
    private lateinit var loadingDialog: LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        ActivityManager.addActivity(this)
        myApplication=application as MyApplication
        initView()
    }

    override fun onResume() {
        super.onResume()
        // The status is fetched again on every resume, so the validity text is refreshed after
        // returning from a payment app.
        sendForCompanyFee()
    }

    private fun initView() {
        findViewById<TextView>(R.id.title_text).text = "年费支付"
        // The dialog must exist before onResume calls sendForCompanyFee. That holds because
        // onCreate runs initView first.
        loadingDialog = LoadingDialog(this, OkHttpUtils.getInstance())
        loadingDialog.setTitle("获取中")
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.bt_out).setOnClickListener { finish() }
        // This intent value is shown until the status response replaces it.
        fee = intent.getDoubleExtra("fee", 0.0)
        findViewById<TextView>(R.id.tv_per_year).text = "${fee}元/年"
        findViewById<TextView>(R.id.tv_amount).text = "${fee}元"
        // 选择支付方式
        findViewById<RadioButton>(R.id.rb_zhifubao_selected).setOnCheckedChangeListener { _, isChecked ->
            payMethod = if (isChecked) "2" else "1"
            // Unchecking WeChat here fires its listener with false, which sets payMethod to the
            // same value and re-checks this already-checked button. Because the button is already
            // checked, there is no further callback and no loop.
            findViewById<RadioButton>(R.id.rb_wechat_selected).isChecked = !isChecked
        }
        // Mirror of the Alipay listener. Tapping WeChat sets "1", and the unchecked Alipay
        // listener then also yields "1".
        findViewById<RadioButton>(R.id.rb_wechat_selected).setOnCheckedChangeListener { _, isChecked ->
            payMethod = if (isChecked) "1" else "2"
            findViewById<RadioButton>(R.id.rb_zhifubao_selected).isChecked = !isChecked
        }
        findViewById<AutoLinearLayout>(R.id.ll_alipay).setOnClickListener {
            findViewById<RadioButton>(R.id.rb_zhifubao_selected).isChecked = true
        }
        findViewById<AutoLinearLayout>(R.id.ll_wechat).setOnClickListener {
            findViewById<RadioButton>(R.id.rb_wechat_selected).isChecked = true
        }

        // 设置交费期限
        val yearLimitList = arrayListOf("1年", "2年", "3年", "4年", "5年")
        val yearLimitAdapter = ArrayAdapter(this, R.layout.spinner_item_text_right, yearLimitList)
        yearLimitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.sp_year_limit).adapter = yearLimitAdapter
        findViewById<Spinner>(R.id.sp_year_limit).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Position 0–4 maps to 1–5 years. For example, fee 300.0 at position 2 gives
                    // amount 900.0.
                    amount = fee * (position + 1)
                    findViewById<TextView>(R.id.tv_amount).text = "${amount}元"
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        // 立即支付
        findViewById<Button>(R.id.bt_right_now_pay_money).setOnClickListener {
            // The order uses the current fee, amount, spinner position and payMethod as they stand
            // at the moment of the tap.
            sendForFeeOrder()
        }
    }

    //获取支付信息
    private fun sendForFeeOrder() {
        // A new client is built for each request.
        var client = OkHttpClient()
        val param = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("company_id", myApplication.companyId)
            .add("annual_money", fee.toString())
            .add("annual_year", (findViewById<Spinner>(R.id.sp_year_limit).selectedItemPosition + 1).toString())
            .add("pay_method", payMethod)
            .add("pay_money", amount.toString())
            .build()
        val request = Request.Builder().url(Global.WEBSITE + "appapi/company_fee_order")
            .post(param)
            .build()
        // These callbacks run on an OkHttp background thread, so any view work is wrapped in
        // runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("111111111111", e.toString())
                showErrorToast(false)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val body = response.body
                    if (body != null) {
                        val str = body.string()
                        Log.e("sendForFeeOrder", str)
                        val obj = JSONObject(str)
                        // Every parsed response goes through checkIsLogin before its status is
                        // checked.
                        ActivityManager.checkIsLogin(this@FeePayActivity,obj)
                        if (obj.optInt("status") == 1) {
                            if (payMethod == "2") {// 支付宝支付
                                val payTask = PayTask(this@FeePayActivity)
                                // payV2 blocks until the Alipay flow ends, which is acceptable
                                // because this runs on the callback thread. Only resultStatus
                                // "9000" and "6001" show a toast; other codes show nothing.
                                val result = payTask.payV2(obj.optString("order_pay_info"), true)
                                runOnUiThread {
                                    when (result["resultStatus"]) {
                                        "6001"->ToastUtil.showToast(this@FeePayActivity,"支付未完成")
                                        "9000" -> ToastUtil.showToast(this@FeePayActivity,"支付成功")
                                    }
                                }
                            } else {
                                // The WeChat branch needs order_pay_info as a JSON object. If it
                                // is absent or not an object, the callback returns here.
                                val detailObj = obj.optJSONObject("order_pay_info")?:return
                                // 微信支付，将该appId注册到微信
                                val msgApi = WXAPIFactory.createWXAPI(this@FeePayActivity, null)
                                // The server-supplied appid is registered before sendReq uses the
                                // same appid.
                                msgApi.registerApp(detailObj.optString("appid"))
                                val request = PayReq()
                                request.appId = detailObj.optString("appid")
                                request.partnerId = detailObj.optString("partnerid")
                                request.prepayId = detailObj.optString("prepayid")
                                request.packageValue = detailObj.optString("package")
                                request.nonceStr = detailObj.optString("noncestr")
                                request.timeStamp = detailObj.optString("timestamp")
                                request.sign = detailObj.optString("sign")
                                // sendReq hands the request to WeChat, and no payment result comes
                                // back to this callback.
                                msgApi.sendReq(request)
                            }
                        }
                        body.close()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // Only JSON parse errors are caught here. A status other than 1 shows no
                    // message.
                    showErrorToast(true)
                }
            }
        })
    }

    //获取企业年费情况
    private fun sendForCompanyFee() {
        // The dialog is dismissed on the UI thread after status-1 data is applied, or by
        // showErrorToast.
        loadingDialog.show()
        val client = OkHttpClient()
        val param = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("company_id", myApplication.companyId)
            .build()
        val request = Request.Builder().url(Global.WEBSITE + "appapi/get_company_fee")
            .post(param)
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("111111111111", e.toString())
                showErrorToast(false)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val body = response.body
                    if (body != null) {
                        val str = body.string()
                        val obj = JSONObject(str)
                        ActivityManager.checkIsLogin(this@FeePayActivity,obj)
                        if (obj.optInt("status") == 1) {
                            // optDouble yields NaN if annual_fee is missing, and that NaN would
                            // then be displayed.
                            fee = obj.optDouble("annual_fee")
                            // The total is reset to one year of the new fee, whatever the spinner
                            // shows.
                            amount = fee
                            runOnUiThread {
                                // Status "0" shows the due date, "1" shows expired and "2" shows
                                // the extension date. Any other value leaves tv_indate unchanged.
                                when (obj.optString("annual_fee_status")) {
                                    "0" -> findViewById<TextView>(R.id.tv_indate).text =
                                        "有效期至：${obj.optString("fee_due_time")}"
                                    "1" -> findViewById<TextView>(R.id.tv_indate).text =
                                        "已到期"
                                    "2" -> findViewById<TextView>(R.id.tv_indate).text =
                                        "延期有效期至：${obj.optString("delay_fee_time")}"
                                }
                                findViewById<TextView>(R.id.tv_per_year).text = "${fee}元/年"
                                findViewById<TextView>(R.id.tv_amount).text = "${fee}元"
                                loadingDialog.dismiss()
                            }
                        }
                        Log.e("sendForFeeStatus", str.toString())
                        body.close()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    showErrorToast(true)
                }
            }
        })
    }

    /**
     * isJsonError is true for parse failures and false for network failures. Either way, the toast
     * and dialog dismissal run on the UI thread.
     */
    private fun showErrorToast(isJsonError: Boolean) {
        runOnUiThread {
            if (isJsonError) {
                ToastUtil.showJsonErrorToast(this)
            } else {
                ToastUtil.showNetErrorToast(this)
            }
            loadingDialog.dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with addActivity in onCreate, so the manager stops tracking the activity once
        // it is destroyed.
        ActivityManager.removeActivity(this)
    }

    private fun getLayoutId(): Int {
        return R.layout.activity_fee_pay
    }
}
