/*
 * Runs a fill-in-the-blank training quiz. It loads the subjects into a spinner, and each time a
 * subject is picked it fetches that subject's questions. Every 【…】 blank in a question becomes an
 * AnswerBean and is shown in the text as its number. Submit checks each bean, steps through the
 * questions in `list` using answerPosition, and after the last one posts the start and end times.
 * The `list`, answerList, answerPosition and startTime fields are shared by the callbacks and
 * onClick, and UI changes from the network callbacks go through runOnUiThread.
 */
package com.evsara.security.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.adapter.TrainingAnswerAdapter
import com.evsara.security.bean.AnswerBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.LoadingDialog
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.regex.Pattern

class TrainingActivity : AutoLayoutActivity(), View.OnClickListener {
    private lateinit var loadingDialog: LoadingDialog
    private lateinit var answerAdapter: TrainingAnswerAdapter
    /**
     * Index into `list` of the question on screen; it is reset to 0 when questions load and only
     * grows in onClick.
     */
    private var answerPosition = 0
    private lateinit var myApplication: MyApplication
    /**
     * Read from the application in onCreate before any request is built, because every request
     * body sends it.
     */
    private var companyID = ""
    /**
     * Question texts for the selected subject, still holding their 【…】 blanks.
     */
    private val list = java.util.ArrayList<String>()
    /**
     * The same list instance passed to TrainingAnswerAdapter, so each rebuild is followed by
     * answerAdapter.notifyDataSetChanged().
     */
    private val answerList = java.util.ArrayList<AnswerBean>()
    private val typeList = java.util.ArrayList<String>()
    /**
     * Parallel to typeList: the id at a position belongs to the subject name at that same spinner
     * position.
     */
    private val typeIdList = java.util.ArrayList<String>()
    /**
     * Backed by typeList, so refilling typeList and then calling notifyDataSetChanged refreshes
     * the spinner's items.
     */
    private lateinit var arrayAdapter: ArrayAdapter<String>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_training)
        ActivityManager.addActivity(this)
        myApplication = application as MyApplication
        // initView must run before the spinner line below, because arrayAdapter is lateinit and is
        // created there.
        initView()
        initListener()
        val spinner = findViewById<Spinner>(R.id.sp_training_type)
        spinner.adapter = arrayAdapter
        companyID = myApplication.companyId
        // Called last so that companyID is already set when the request body is built.
        sendForGetTrainSubject()
    }

    private fun initView() {
        arrayAdapter = ArrayAdapter<String>(this, R.layout.my_simple_spinner_item, typeList)
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        loadingDialog = LoadingDialog(this, OkHttpUtils.getInstance())
        answerAdapter = TrainingAnswerAdapter(this, answerList, true)
        val view = findViewById<ListView>(R.id.answer_list)
        view.adapter = answerAdapter
    }

    private fun sendForGetTrainSubject() {
        val body = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("company_id", companyID)
                .build()
        OkHttpUtils.use(Global.WEBSITE + "appapi/get_train_subject", body, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                ToastUtil.showNetErrorToast(applicationContext)
            }

            override fun onResponse(call: Call, response: Response) {
                val s = response.body!!.string()
                Log.e("sendForGetTrainSubject", s)
                try {
                    val jsonObject = JSONObject(s)
                    ActivityManager.checkIsLogin(this@TrainingActivity, jsonObject)
                    // Both lists are cleared before the status check, so a reply whose status is
                    // not 1 leaves the spinner empty.
                    typeList.clear()
                    typeIdList.clear()
                    if (jsonObject.optInt("status") == 1) {
                        val jsonArray = jsonObject.optJSONArray("subject_list")
                        if (jsonArray != null) {
                            val length = jsonArray.length()
                            for (i in 0 until length) {
                                val subject = jsonArray.getJSONObject(i)
                                // The id and the subject name are added together, which keeps both
                                // lists the same length and order.
                                typeIdList.add(subject.optString("id"))
                                typeList.add(subject.optString("subject"))
                            }
                        }
                    }
                    runOnUiThread {
                        arrayAdapter.notifyDataSetChanged()
                        // The selection is only set when subjects exist. The spinner's selection
                        // listener, not this callback, is what requests the questions.
                        if (typeIdList.size != 0) {
                            val sp = findViewById<Spinner>(R.id.sp_training_type)
                            sp.setSelection(0)
                        }
                    }
                } catch (e: JSONException) {
                    ToastUtil.showJsonErrorToast(this@TrainingActivity.applicationContext)
                }
            }
        })
    }

    private fun initListener() {
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener(this)
        findViewById<Button>(R.id.submit).setOnClickListener(this)
        findViewById<Spinner>(R.id.sp_training_type).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Any selection refetches the questions and restarts the quiz at the first question of
            // that subject.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                sendForGetTrainQuestion()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun sendForGetTrainQuestion() {
        // A company id of "0" stops here, before the loading dialog is shown or a request is sent.
        if (companyID == "0") {
            ToastUtil.showToast(this, "该账号未分配企业")
            return
        }
        loadingDialog.setTitle("获取中")
        loadingDialog.show()
        val body = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("company_id", companyID)
                .add("subject_id", typeIdList[findViewById<Spinner>(R.id.sp_training_type).selectedItemPosition])
                .build()
        OkHttpUtils.use(Global.WEBSITE + "appapi/get_train_question", body, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                ToastUtil.showNetErrorToast(applicationContext, this@TrainingActivity, loadingDialog)
            }

            override fun onResponse(call: Call, response: Response) {
                val s = response.body!!.string()
                try {
                    val jsonObject = JSONObject(s)
                    ActivityManager.checkIsLogin(this@TrainingActivity, jsonObject)
                    if (jsonObject.optInt("status") == 1) {
                        val jsonArray = jsonObject.optJSONArray("question_list")
                        // Cleared only when status is 1; otherwise the previous subject's
                        // questions stay in `list`.
                        list.clear()
                        if (jsonArray != null) {
                            val length = jsonArray.length()
                            for (i in 0 until length) {
                                val question = jsonArray.optJSONObject(i)
                                if (question != null) {
                                    // getString throws when "topic" is missing, which jumps to the
                                    // JSON error toast with `list` only partly filled.
                                    list.add(question.getString("topic"))
                                }
                            }
                        }
                        runOnUiThread {
                            if (list.size == 0) {
                                ToastUtil.showToast(this@TrainingActivity, "暂无培训学习内容")
                            } else {
                                answerList.clear()
                                answerPosition = 0
                                // Each blank is replaced where it was found, so a repeated answer or
                                // one that reads like a number keeps its own number.
                                val problemText = StringBuffer()
                                // Starts from the first question; answerPosition was set to 0 just
                                // above.
                                val matcher = pattern.matcher(list[answerPosition])
                                var answerIndex = 1
                                // Each 【answer】 blank becomes an expected answer and is shown as its number
                                while (matcher.find()) {
                                    // Group 1 is the text between the brackets, without the
                                    // brackets.
                                    val expected = matcher.group(1)
                                    answerList.add(AnswerBean(answerIndex, "", expected))
                                    // Numbering follows the original order. For example, "Keep
                                    // exits 【open】 and 【clear】" is shown as "Keep exits 【1】 and
                                    // 【2】", with expected answers "open" for 1 and "clear" for 2.
                                    matcher.appendReplacement(problemText, "【$answerIndex】")
                                    answerIndex++
                                }
                                matcher.appendTail(problemText)
                                findViewById<TextView>(R.id.tv_problem).text = problemText
                                answerAdapter.notifyDataSetChanged()
                                // With a single question there is no later step to change the
                                // button, so its text is set here.
                                if (list.size == 1) {
                                    findViewById<Button>(R.id.submit).text = "提交"
                                }
                                // Taken when the first question is shown and later sent as
                                // start_time to save_train_info.
                                startTime = sdf.format(Date())
                                Log.e("23123132131", startTime)
                            }
                        }
                    }
                    // Runs whatever the status is, so the dialog is always dismissed and the
                    // server's msg is always shown.
                    runOnUiThread {
                        loadingDialog.dismiss()
                        ToastUtil.showToast(this@TrainingActivity, jsonObject.optString("msg"))
                    }
                } catch (e: JSONException) {
                    loadingDialog.dismiss()
                    ToastUtil.showJsonErrorToast(this@TrainingActivity)
                }
            }
        })
    }

    override fun onClick(v: View) {
        when (v) {
            // `when` matches the clicked view by equality against the views looked up here.
            findViewById<AutoLinearLayout>(R.id.back_imageView) -> finish()
            findViewById<Button>(R.id.submit) -> {
                // Nothing to check until questions have loaded.
                if (list.isEmpty()) {
                    return
                }
                Log.e("2131231231", answerList.toString())
                // Stops at the first bean whose two fields differ and reports its number. String
                // `!=` is an exact, case-sensitive comparison, so "Open" does not match "open".
                for (answerBean in answerList) {
                    if (answerBean.answer != answerBean.value) {
                        ToastUtil.showToast(applicationContext, "第" + answerBean.index + "个答案错误")
                        return
                    }
                }
                // Only the last question sends the save request; earlier questions advance locally
                // without any network call.
                if (answerPosition == list.size - 1) {
                    sendForSaveTrainInfo()
                } else {
                    // Moves to the next question. The steps below repeat the parsing done at load
                    // time, so blanks are numbered again from 1 for each question.
                    answerPosition++
                    if (answerPosition == list.size - 1) {
                        findViewById<Button>(R.id.submit).text = "提交"
                    }
                    val problemText = StringBuffer()
                    val matcher = pattern.matcher(list[answerPosition])
                    answerList.clear()
                    var answerIndex = 1
                    // Each 【answer】 blank becomes an expected answer and is shown as its number
                    while (matcher.find()) {
                        val expected = matcher.group(1)
                        answerList.add(AnswerBean(answerIndex, "", expected))
                        matcher.appendReplacement(problemText, "【$answerIndex】")
                        answerIndex++
                    }
                    matcher.appendTail(problemText)
                    findViewById<TextView>(R.id.tv_problem).text = problemText
                    answerAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Posts the completed training for the subject currently selected in the spinner. end_time is
     * the moment of the final submit and start_time is when the first question appeared, both in
     * sdf's format.
     */
    private fun sendForSaveTrainInfo() {
        loadingDialog.setTitle("提交中")
        loadingDialog.show()
        val body = FormBody.Builder()
                .add("uid", myApplication.uid)
                .add("token", myApplication.token)
                .add("role_type", myApplication.roleType)
                .add("company_id", companyID)
                .add("subject_id", typeIdList[findViewById<Spinner>(R.id.sp_training_type).selectedItemPosition])
                .add("name", myApplication.name)
                .add("start_time", startTime)
                .add("end_time", sdf.format(Date()))
                .build()
        OkHttpUtils.use(Global.WEBSITE + "appapi/save_train_info", body, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                ToastUtil.showNetErrorToast(applicationContext, this@TrainingActivity, loadingDialog)
            }

            override fun onResponse(call: Call, response: Response) {
                val s = response.body!!.string()
                try {
                    val jsonObject = JSONObject(s)
                    ActivityManager.checkIsLogin(this@TrainingActivity, jsonObject)
                    // Reached for any status; the server's msg is shown and the activity stays
                    // open.
                    runOnUiThread {
                        loadingDialog.dismiss()
                        ToastUtil.showToast(this@TrainingActivity, jsonObject.optString("msg"))
                    }
                } catch (e: JSONException) {
                    loadingDialog.dismiss()
                    ToastUtil.showJsonErrorToast(this@TrainingActivity)
                }
            }
        })
    }

    /**
     * The lazy `.*?` ends each match at the nearest closing bracket. For example, "【a】 and 【b】"
     * gives two blanks, "a" and "b", instead of one blank "a】 and 【b". An empty "【】" becomes a
     * blank whose expected text is "".
     */
    private val pattern = Pattern.compile("【(.*?)】")
    /**
     * Set when a subject's questions load and read by sendForSaveTrainInfo.
     */
    private var startTime = ""
    /**
     * Formats to the second with a 24-hour clock, for example the pattern yyyy-MM-dd HH:mm:ss
     * gives the date, then hours 00 to 23.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    override fun onDestroy() {
        super.onDestroy()
        // Pairs with ActivityManager.addActivity in onCreate.
        ActivityManager.removeActivity(this)
    }
}
