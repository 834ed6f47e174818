/*
 * Runs one exam paper from the ExamBean passed in the intent: it shows one question at a time,
 * records the user's answer for each, keeps unfinished answers in shared preferences and posts the
 * whole paper to the server for scoring. Every move away from a question (grid tap, next button,
 * hand-in) first calls applyAnswer to copy the widget state into the current
 * ExamSubjectBean.myAnswer, then initReplyView refills the answer list for the new question.
 * onPause saves every myAnswer under "paper"+id and onCreate restores them. onResume starts a
 * per-second deadline check that forces submission, and a successful submission shows the scored
 * result and deletes the saved answers.
 */
package com.evsara.security.activity

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.adapter.CheckBoxAdapter
import com.evsara.security.adapter.RadioButtonAdapter
import com.evsara.security.adapter.ResultNumberAdapter
import com.evsara.security.adapter.SubjectNumberAdapter
import com.evsara.security.adapter.TrainingAnswerAdapter
import com.evsara.security.bean.AnswerBean
import com.evsara.security.bean.ExamBean
import com.evsara.security.bean.ExamSubjectBean
import com.evsara.security.bean.ResultNumberBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.LoadingDialog
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Timer
import java.util.TimerTask
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Response
import org.json.JSONObject

/**
 * The current question is tracked twice, by examSubjectBean and by position, and every navigation
 * path updates both so applyAnswer writes into the question that is on screen.
 */
class ExamDetailActivity : AutoLayoutActivity(), View.OnClickListener {
    /**
     * Backs the fill-in panel (type "4"); an AnswerBean's value holds what the user typed for one
     * blank.
     */
    private var answerList = ArrayList<AnswerBean>()
    /**
     * Backs the judge and single-choice panel (types "1" and "2"); exactly one entry has a
     * non-empty value when an option is chosen.
     */
    private var answerList12 = ArrayList<AnswerBean>()
    /**
     * Backs the multi-choice panel; a non-empty value marks a ticked option. All three lists are
     * refilled in place with clear/add, so the adapters built in initView keep seeing them.
     */
    private val answerList3 = ArrayList<AnswerBean>()
    /**
     * Filled from the server's scored result and shown in the result dialog.
     */
    private val resultNumberList = ArrayList<ResultNumberBean>()
    private lateinit var examSubjectBean: ExamSubjectBean
    private lateinit var examBean: ExamBean
    private var timer: Timer? = null
    private lateinit var loadingDialog: LoadingDialog
    private lateinit var myApplication: MyApplication
    private lateinit var list:List<ExamSubjectBean>
    private lateinit var subjectNumberAdapter: SubjectNumberAdapter
    private lateinit var answerAdapter: TrainingAnswerAdapter
    private lateinit var radioButtonAdapter12: RadioButtonAdapter
    private lateinit var resultNumberAdapter: ResultNumberAdapter
    private lateinit var checkBoxAdapter: CheckBoxAdapter
    /**
     * Index in list of the question on screen; drives the submit button label and the
     * next-question step.
     */
    private var position = 0
    /**
     * examBean.end_time must be in this pattern for the deadline check in onResume to parse it.
     */
    private val sdf=SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutID())
        ActivityManager.addActivity(this)
        myApplication = application as MyApplication
        // The paper must arrive as the "bean" extra, and it needs at least one question because
        // list[0] is read right away.
        examBean=intent.getSerializableExtra("bean") as ExamBean
        findViewById<TextView>(R.id.title_text).text=examBean.paper_name
                list=examBean.examine_list
        examSubjectBean=list[0]
        val userInfo = getSharedPreferences("USERINFO", Context.MODE_PRIVATE)
        // Answers saved by onPause are a JSON object keyed by question id; the empty default means
        // nothing was saved for this paper.
        val userInfoData = userInfo.getString("paper"+examBean.id, "")
        if (userInfoData!=""){
           val jsonObject= JSONObject(userInfoData)
            list.forEach {
                // getString throws if a question id is missing from the saved object, so the saved
                // data must cover every question in the paper.
                it.myAnswer=jsonObject.getString(it.id)
            }
        }
        // initView must run first, because initReplyView and the listeners use the adapters it
        // creates.
        initView()
        initListener()
        AlertDialog.Builder(this).setMessage("必须交卷，才会有得分")
                .setCancelable(false)
                .setNegativeButton("确定"){dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()
    }
    private fun initView() {
        // Each adapter is given the same list instance that initReplyView later refills, so
        // notifyDataSetChanged is enough to redraw.
        loadingDialog = LoadingDialog(this, OkHttpUtils.getInstance())
        subjectNumberAdapter = SubjectNumberAdapter(this, list)
        findViewById<GridView>(R.id.lv_subject).adapter = subjectNumberAdapter
        answerAdapter = TrainingAnswerAdapter(this, answerList, false)
        findViewById<ListView>(R.id.answer_list).adapter = answerAdapter
        radioButtonAdapter12 = RadioButtonAdapter(this, answerList12)
        findViewById<ListView>(R.id.answer_list_1_2).adapter = radioButtonAdapter12
        checkBoxAdapter = CheckBoxAdapter(this, answerList3)
        findViewById<ListView>(R.id.answer_list_3).adapter = checkBoxAdapter
        initReplyView()
    }
    //初始化事件监听
    private fun initListener() {
        //选择题目
        findViewById<GridView>(R.id.lv_subject).setOnItemClickListener { _, _, subjectIndex, _ ->
            applyAnswer()
            // applyAnswer ran just above while examSubjectBean still pointed at the old question.
            // Reassigning before it would write the old widget state into the newly chosen
            // question.
            position = subjectIndex
            // The last question's button reads "submit", and any other question's button reads
            // "next".
            if (subjectIndex == list.size - 1) {
                findViewById<Button>(R.id.submit).text ="提交"
            } else {
                findViewById<Button>(R.id.submit).text ="下一题"
            }
            examSubjectBean = list[subjectIndex]
            initReplyView()
        }
        //单选题或判断题点击事件
        findViewById<ListView>(R.id.answer_list_1_2).setOnItemClickListener { _, _, position, _ ->
            for (i in answerList12.indices) {
                // Single selection: the tapped row gets a value and every other row is cleared.
                // Judge questions store the option text ("对" or "错"), while single choice stores
                // the letter at the row's index in Global.numberToLetter, e.g. the second row gets
                // numberToLetter[1].
                if (i == position) {
                    if (examSubjectBean.question_type == "1") {
                        answerList12[i].value = answerList12[i].answer
                    } else {
                        answerList12[i].value = Global.numberToLetter[i]
                    }
                } else {
                    answerList12[i].value = ""
                }
            }
            radioButtonAdapter12.notifyDataSetChanged()
        }
        //多选题点击事件
        findViewById<ListView>(R.id.answer_list_3).setOnItemClickListener { _, _, position, _ ->
            answerList3[position].value = if (answerList3[position].value == "") Global.numberToLetter[position] else ""
            checkBoxAdapter.notifyDataSetChanged()
        }
        findViewById<Button>(R.id.submit).setOnClickListener(this)
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener(this)
        findViewById<Button>(R.id.apply_paper).setOnClickListener(this)
    }

    /**
     * Hides every panel, shows the one for the question type, rebuilds its list and checks the
     * rows that match the stored myAnswer, then shows the question text.
     */
    private fun initReplyView() {
        resetReplyView()
        //设置题型
        Log.e("examSubjectBean",examSubjectBean.toString())
        // The number is the question's index plus one, e.g. the third question reads "3.". An
        // unknown type is labelled as fill-in, but no panel is made visible for it.
        findViewById<TextView>(R.id.tv_subject_type).text = (list.indexOf(examSubjectBean)+1).toString() +"." +when (examSubjectBean.question_type) {
            "1" -> "判断题"
            "2" -> "单选题"
            "3" -> "多选题"
            else -> "填空题"
        }
        //不同的题型设置不同得答题方式
        when (examSubjectBean.question_type) {
            "1" -> {
                //判断题
                findViewById<AutoLinearLayout>(R.id.ll_answer_type_1_2).visibility = View.VISIBLE
                answerList12.clear()
                answerList12.add(AnswerBean(1, "", "对"))
                answerList12.add(AnswerBean(2, "", "错"))
                // myAnswer for a judge question holds the option text. Any other value leaves both
                // rows unchecked.
                if (examSubjectBean.myAnswer=="错"){
                    answerList12[0].value=""
                    answerList12[1].value="错"
                }else if (examSubjectBean.myAnswer=="对"){
                    answerList12[0].value="对"
                    answerList12[1].value=""
                }
                radioButtonAdapter12.notifyDataSetChanged()
            }
            "2" -> {
                //单选题
                findViewById<AutoLinearLayout>(R.id.ll_answer_type_1_2).visibility = View.VISIBLE
                answerList12.clear()
                var p = 1
                for (item in examSubjectBean.question_option) {
                    answerList12.add(AnswerBean(p++, "", item))
                }
                // A stored single-choice answer is one letter, and its position in numberToLetter
                // gives the row. A letter that is not in that table gives index -1, and the list
                // access throws.
                if (examSubjectBean.myAnswer!=""){
                    val chosen=answerList12[Global.numberToLetter.indexOf(examSubjectBean.myAnswer)]
                    chosen.value=examSubjectBean.myAnswer
                }
                radioButtonAdapter12.notifyDataSetChanged()
            }
            "3" -> {
                //多选题
                findViewById<AutoLinearLayout>(R.id.ll_answer_type_3).visibility = View.VISIBLE
                answerList3.clear()
                var p = 1
                for (item in examSubjectBean.question_option) {
                    answerList3.add(AnswerBean(p++, "", item))
                }
                if (examSubjectBean.myAnswer!=""){
                    // Each character of a multi-choice answer is mapped back to its row, e.g. a
                    // two-letter answer ticks two rows.
                    for (num in examSubjectBean.myAnswer.indices){
                        val char = examSubjectBean.myAnswer[num]
                        answerList3[Global.numberToLetter.indexOf(char.toString())].value=char.toString()
                    }
                }
                checkBoxAdapter.notifyDataSetChanged()
            }
            "4" -> {
                answerList.clear()
                //填空题
                findViewById<AutoLinearLayout>(R.id.ll_answer_type_4).visibility = View.VISIBLE
                //填空题对应的答案列表
                val myAnswerList = examSubjectBean.myAnswer.split(",")
                // The number of blanks comes from the comma-separated correct answer, and the
                // user's answer is split the same way. With answer "x,y" and myAnswer "a", blank 1
                // shows "a" and blank 2 is empty.
                val blanks = examSubjectBean.answer.split(",")
                    var p = 1
                    for (item in blanks) {
                        answerList.add(AnswerBean(p, if (myAnswerList.size >= p) myAnswerList[p - 1] else "", item))
                        // The placeholders are numbered in order on the bean itself. When the
                        // question is shown again, no "【】" is left, so the text stays as it is.
                        examSubjectBean.question = examSubjectBean.question.replaceFirst("【】", "【$p】")
                        p++
                    }
                answerAdapter.notifyDataSetChanged()
            }
        }
        findViewById<TextView>(R.id.tv_problem).text = examSubjectBean.question
    }
    private fun resetReplyView() {
        findViewById<AutoLinearLayout>(R.id.ll_answer_type_1_2).visibility = View.GONE
        findViewById<AutoLinearLayout>(R.id.ll_answer_type_3).visibility = View.GONE
        findViewById<AutoLinearLayout>(R.id.ll_answer_type_4).visibility = View.GONE
    }
    override fun onClick(v: View?) {
        when(v){
            // Compares the clicked view with each looked-up view, and the first match wins.
            findViewById<Button>(R.id.submit) -> {
                applyAnswer()
                // On the last question, "submit" opens the confirmation. Otherwise it moves
                // forward, and it switches the label when the new question is the last one.
                if (position==list.size-1){
                    applyPaper()
                }else{
                    examSubjectBean = list[++position]
                    initReplyView()
                    if (position==list.size-1){
                        findViewById<Button>(R.id.submit).text ="提交"
                    }
                }
            }
            // Leaves without submitting, and onPause still saves the answers.
            findViewById<AutoLinearLayout>(R.id.back_imageView)->finish()
            findViewById<Button>(R.id.apply_paper)->{
                applyAnswer()
                // Hand-in is possible from any question, after the current answer is stored.
                applyPaper()
            }
        }
    }
    private fun applyPaper(){
        AlertDialog.Builder(this).setTitle("确认提交考试？")
                .setMessage("提交之后无法再次进入此考试")
                .setNegativeButton("确定") {dialog, _ ->
                    dialog.dismiss()
                    // Only the button labelled "确定" submits, and the other one just closes the
                    // dialog.
                    sendForSubmitResult()
                }
                .setPositiveButton("取消") {dialog, _ ->
                    dialog.dismiss()
                }.create()
                .show()
    }
        //发送请求
        private fun sendForSubmitResult() {
            // ArrayList.toString wraps the objects' JSON text in brackets with ", " between them,
            // e.g. [{"id":…,"value":…}, {…}], which is valid JSON array text for the "answer"
            // field.
            val answers = ArrayList<JSONObject>()
            list.forEach {
                val jsonObject=JSONObject()
                jsonObject.put("id",it.id)
                jsonObject.put("value",it.myAnswer)
                answers.add(jsonObject)
            }
            loadingDialog.setTitle("提交中")
            loadingDialog.show()
            val formBody = FormBody.Builder()
                    .add("uid", myApplication.uid)
                    .add("token", myApplication.token)
                    .add("role_type", myApplication.roleType)
                    .add("paper_id", examBean.id)
                    .add("answer", answers.toString())
                    .build()
            // Both callbacks run on an OkHttp background thread, so view and dialog work is posted
            // with runOnUiThread.
            OkHttpUtils.use(Global.WEBSITE + "appapi/get_trainexam_result", formBody, object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    ToastUtil.showNetErrorToast(this@ExamDetailActivity, this@ExamDetailActivity, loadingDialog)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val jsonObject = JSONObject(response.body!!.string())
                        Log.e("222222222222",jsonObject.toString())
                        ActivityManager.checkIsLogin(this@ExamDetailActivity, jsonObject)
                        // status 1 means the paper was scored. Each result entry gets a display
                        // number counting up from 1, in the order the server returns them.
                        if (jsonObject.getInt("status") == 1) {
                            val result = jsonObject.getJSONArray("result")
                            val score = jsonObject.getString("score")
                            var i = 1
                            for (j in 0 until result.length()) {
                                val resultObject=result.getJSONObject(j)
                                resultNumberList.add(ResultNumberBean(i++.toString(),resultObject.getString("id"),resultObject.getString("value"),resultObject.getString("answer"),resultObject.getString("score"),resultObject.getString("detail")))
                            }
                            resultNumberAdapter = ResultNumberAdapter(this@ExamDetailActivity, resultNumberList)
                            runOnUiThread {
                                val edit= getSharedPreferences("USERINFO", Context.MODE_PRIVATE).edit()
                                // Deletes the saved answers so that reopening the paper starts
                                // empty.
                                edit.remove("paper"+examBean.id).apply()

                                loadingDialog.dismiss()
                                val view=LayoutInflater.from(this@ExamDetailActivity).inflate(R.layout.dialog_result,null)
                                val dialog=AlertDialog.Builder(this@ExamDetailActivity).setCancelable(false).setView(view).create()
                                view.findViewById<Button>(R.id.btn_submit).setOnClickListener {
                                    dialog.dismiss()
                                    // Closing the result dialog also closes the exam screen.
                                    finish()
                                }
                                view.findViewById<TextView>(R.id.tv_score).text= "总分：$score"
                                view.findViewById<GridView>(R.id.gv_result).adapter=resultNumberAdapter
                                dialog.show()
                            }

                        } else {
                            runOnUiThread {
                                loadingDialog.dismiss()
                                ToastUtil.showToast(this@ExamDetailActivity, jsonObject.getString("msg"))
                            }
                        }
                    } catch (e: Exception) {
                        // Any failure while reading or parsing the reply, including a missing body
                        // or field, ends up here.
                        e.printStackTrace()
                        ToastUtil.showJsonErrorToast(this@ExamDetailActivity, this@ExamDetailActivity, loadingDialog)
                    }
                }
            })
        }
    private fun applyAnswer() {
        // Types "1" and "2" keep the first selected row's value. If no row is selected, the
        // earlier myAnswer is left unchanged.
        when(examSubjectBean.question_type){
            "1","2"->{
                for (item in answerList12){
                    if (item.value!=""){
                        examSubjectBean.myAnswer=item.value
                        break
                    }
                }
            }
            "3"->{
                // The ticked letters are joined in row order, e.g. rows 1 and 3 give
                // numberToLetter[0]+numberToLetter[2]. If no row is ticked, the answer is cleared.
                val buffer=StringBuffer()
                answerList3.forEach {
                    if (it.value!=""){
                        buffer.append(it.value)
                    }
                }
                examSubjectBean.myAnswer=buffer.toString()
            }
            "4"->{
                var hasFilledBlank = false
                val stringBuilder = StringBuilder()
                for (item in answerList) {
                    stringBuilder.append(item.value).append(",")
                    if (item.value != "") {
                        hasFilledBlank = true
                    }
                }
                if (hasFilledBlank) {
                    // Values "a" and "" build "a,,", and dropping the last comma stores "a,". If
                    // every blank is empty, nothing is stored, so the earlier answer stays.
                    examSubjectBean.myAnswer = stringBuilder.toString().substring(0, stringBuilder.toString().length - 1)
                }
            }
        }
        // Redraws the question grid from the updated myAnswer values.
        subjectNumberAdapter.notifyDataSetChanged()
    }
    override fun onResume() {
        super.onResume()
            // A new timer starts only when none is running. It checks at once and then every 1000
            // ms on a background thread.
            if (timer==null){
                timer= Timer()
                timer!!.schedule(object :TimerTask(){
                    override fun run() {
                        val currentTime=System.currentTimeMillis()
                        if (currentTime>=sdf.parse(examBean.end_time).time){
                            // Stops the checks after the deadline has passed, so the end-of-exam
                            // dialog opens only once for this timer.
                            timer!!.cancel()
                            timer=null
                            runOnUiThread {
                                AlertDialog.Builder(this@ExamDetailActivity).setTitle("考试已结束").setNegativeButton("确定"){dialog, _ ->
                                    dialog.dismiss()
                                    sendForSubmitResult()
                                }.create().show()

                            }
                        }
                    }
                },0,1000)
            }

    }
    override fun onPause() {
        super.onPause()
        // The timer is stopped while the screen is hidden and started again by onResume.
        timer?.cancel()
        timer=null
        // Saves only the myAnswer fields. A choice on the current question counts only once
        // applyAnswer has copied it there.
        getSharedPreferences("USERINFO", Context.MODE_PRIVATE).edit().apply {
            JSONObject().apply {
                list.forEach {
                    put(it.id,it.myAnswer)
                }
            }.apply {
                Log.e("11111111",this.toString())
                putString("paper"+examBean.id,this.toString())
                apply()
            }
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Pairs with addActivity in onCreate.
        ActivityManager.removeActivity(this)
    }
   private fun getLayoutID() = R.layout.activity_exam_detail
}
