/*
 * Lists training exams fetched page by page from the appapi/get_trainexam_list endpoint and opens
 * a chosen exam in ExamDetailActivity. Each onResume and each pull-to-refresh asks for page 1 and
 * replaces the list, while load-more asks for page + 1 and appends. The load and refresh flags
 * carry that choice into sendForExamList, and finishRefresh resets both after every outcome. The
 * shared list is filled on the UI thread and read by ExamAdapter and by the item-click handler,
 * which refuses exams whose end time has passed or that already have a submit time.
 */
package com.evsara.security.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.adapter.ExamAdapter
import com.evsara.security.bean.ExamBean
import com.evsara.security.bean.ExamSubjectBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.LoadingDialog
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.zhy.autolayout.AutoLayoutActivity
import java.io.IOException
import java.text.SimpleDateFormat
import kotlinx.android.synthetic.main.activity_exam.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Response
import org.json.JSONObject

class ExamActivity : AutoLayoutActivity(), View.OnClickListener {
    private lateinit var myApplication: MyApplication
    private val list = ArrayList<ExamBean>()
    private lateinit var examAdapter: ExamAdapter
    private lateinit var loadingDialog: LoadingDialog
    /**
     * Set by onLoadMore just before a request; while true, the response is appended and the next
     * page is requested instead of page 1.
     */
    private var load = false
    private var refresh = false

    /**
     * Must match the server's end_time format; a mismatch makes parse throw inside the item-click
     * handler.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    /**
     * Counts pages held in list, advancing only when a page returns rows; e.g. after a refresh
     * with rows page is 1, so the next load-more asks for 2.
     */
    private var page = 1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        myApplication = application as MyApplication

        ActivityManager.addActivity(this)
        initView()
        initListener()
    }

    /**
     * Runs after onCreate and on every return to the front, so the list is rebuilt from page 1
     * each time.
     */
    override fun onResume() {
        super.onResume()
        refresh = true
        sendForExamList()
    }

    private fun sendForExamList() {
        loadingDialog.setTitle("获取中")
        loadingDialog.show()
        // The uid, token and role_type from the application object go with every request.
        val body = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("page", if (load) "${page + 1}" else "1")
                .build()
        OkHttpUtils.use(Global.WEBSITE + "appapi/get_trainexam_list", body, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    finishRefresh()
                    ToastUtil.showNetErrorToast(this@ExamActivity)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the OkHttp callback thread; parsing and list updates then
                // run via runOnUiThread so the adapter's list changes only on the UI thread.
                val responseText = response.body!!.string()
                runOnUiThread { try {
                    val json = JSONObject(responseText)
                    Log.e("222222222222", "" + json.toString())
                    ActivityManager.checkIsLogin(this@ExamActivity, json)
                    if (json.optInt("status") == 1) {
                        // A fresh load drops old rows and resets page to 0, so the increment below
                        // brings it to 1 when the first page has rows; an empty first page leaves
                        // it at 0.
                        if (!load) {
                            list.clear()
                            page = 0
                        }
                        val examArray = json.getJSONArray("list")
                        if (examArray.length() > 0) {
                            page++
                        }
                        // Any missing key or wrong type in an exam or its questions throws, which
                        // the catch below turns into a JSON error toast.
                        repeat(examArray.length()) {
                            val examObject = examArray.getJSONObject(it)
                            val subjects = ArrayList<ExamSubjectBean>()
                            val questionArray = examObject.getJSONArray("examine_list")
                            repeat(questionArray.length()) {
                                val questionObject = questionArray.getJSONObject(it)
                                val optionArray = questionObject.getJSONArray("question_option")
                                val options = ArrayList<String>()
                                repeat(optionArray.length()) {
                                    options.add(optionArray.getString(it))
                                }
                                // it here is the inner question index, so the first question gets
                                // number 1 and the third gets number 3.
                                subjects.add(ExamSubjectBean(it + 1, questionObject.getString("question"), questionObject.getString("question_bank_id"), questionObject.getString("question_type"), options, questionObject.getString("answer"), questionObject.getString("score"), questionObject.getString("id"), questionObject.getString("question_bank_name")))
                            }
                            this@ExamActivity.list.add(ExamBean(examObject.getString("start_time"), examObject.getString("end_time"), examObject.getString("str_subject_id"), examObject.getString("id"), examObject.getString("paper_name"), examObject.getInt("allow"), examObject.getString("test_score"), examObject.getString("test_crete_time"), subjects))
                        }
                        runOnUiThread {
                            // An empty page shows one toast on load-more and a different one on a
                            // fresh load.
                            if (examArray.length() == 0) {
                                ToastUtil.showToast(this@ExamActivity, if (load) "没有更多了" else "暂无考试")
                            }
                            examAdapter.notifyDataSetChanged()
                            finishRefresh()
                        }
                    } else {
                        runOnUiThread {
                            finishRefresh()
                            ToastUtil.showToast(this@ExamActivity, json.optString("msg"))
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    runOnUiThread {
                        finishRefresh()
                        ToastUtil.showJsonErrorToast(this@ExamActivity)
                    }
                } }
            }
        })
    }

    /**
     * Called on success, server error status, parse failure and network failure, so the dialog
     * closes, both refresh animations stop and the flags are clear for the next request.
     */
    private fun finishRefresh() {
        loadingDialog.dismiss()
        refreshLayout.finishLoadmore()
        refreshLayout.finishRefreshing()
        load = false
        refresh = false
    }

    private fun initListener() {
        back_imageView.setOnClickListener(this)
        refreshLayout.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                refresh = true
                sendForExamList()
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                load = true
                sendForExamList()
            }
        })
        lv_exam.setOnItemClickListener { parent, view, position, id ->
            val examBean = list[position]
            // The end-time check runs first; only an exam still open then has test_crete_time
            // checked, where any value other than "0" counts as already submitted.
            if (sdf.parse(examBean.end_time)!!.time < System.currentTimeMillis()) {
                ToastUtil.showToast(this@ExamActivity, "考试已结束")
                return@setOnItemClickListener
            }
            else if (examBean.test_crete_time != "0") {
                ToastUtil.showToast(this@ExamActivity, "已提交该考试")
                return@setOnItemClickListener
            }
            val intent = Intent(this@ExamActivity, ExamDetailActivity::class.java)
            intent.putExtra("bean", examBean)
            startActivity(intent)
        }
    }

    private fun initView() {
        title_text.text = "培训考试"
        // Created here in onCreate, before onResume first calls sendForExamList, which shows it.
        loadingDialog = LoadingDialog(this, OkHttpUtils.getInstance())
        examAdapter = ExamAdapter(this, list)
        lv_exam.adapter = examAdapter
    }

    override fun onClick(v: View?) {
        when (v) {
            back_imageView -> {
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
    }

    fun getLayoutId(): Int {
        return R.layout.activity_exam
    }
}
