/*
 * Lists one editable answer row per AnswerBean, numbered from 1, and writes typed text back into
 * that bean's value, so the caller reads the results from the list it passed in. When showTips is
 * true, tapping a row's tips view shows that bean's answer as a toast. Each row's TextWatcher is
 * kept in the EditText tag, so it can be detached before a recycled row is refilled.
 * mCurrentTouchedIndex records the row whose field was last touched.
 */
package com.evsara.security.adapter

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.TextView

import com.evsara.security.R
import com.evsara.security.bean.AnswerBean
import com.evsara.security.utils.AutoUtils
import com.evsara.security.utils.ToastUtil

class TrainingAnswerAdapter(private val context: Context, private var list: ArrayList<AnswerBean>,private var showTips: Boolean) :
    BaseAdapter() {

    /**
     * Stays -1 until some row's answer field gets a touch ACTION_UP.
     */
    var mCurrentTouchedIndex = -1
    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var holder: ViewHolder
        val view: View
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_training_answer, parent, false)
            // Run only on fresh inflation; recycled rows skip it.
            AutoUtils.auto(view)
            holder = ViewHolder()
            holder.index = view.findViewById(R.id.tv_index)
            holder.answer = view.findViewById(R.id.et_answer)
            holder.showTips= view.findViewById(R.id.showTips)
            view.tag = holder

        } else {
            view = convertView
            holder = view.tag as ViewHolder

        }
       // Only hides the tips view; nothing here makes it visible again.
       if (!showTips){
           holder.showTips.visibility= View.GONE
       }

        val bean = list[position]
        // Positions start at 0, so the first row reads "1".
        holder.index.text = "${position+1}"
        holder.showTips.setOnClickListener {
            ToastUtil.showToast(context,bean.answer)
        }
        holder.answer.clearFocus()
        if (holder.answer.tag is TextWatcher) {
            // Without this, the setText below would run the old watcher and write this bean's
            // value into the bean the row showed before.
            holder.answer.removeTextChangedListener(holder.answer.tag as TextWatcher)
        }
        holder.answer.setText(bean.value)
        // The hint gives the expected answer's length: an answer "abc" yields a hint ending in 3.
        holder.answer.hint = "输入答案，答案字数：${bean.answer.length}"
        holder.answer.setOnTouchListener (OnEditTextTouched(position))

        val answerWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                bean.value = s.toString()

            }
        }
        // Attached after setText, so only the user's edits update bean.value.
        holder.answer.addTextChangedListener(answerWatcher)
        holder.answer.tag = answerWatcher
        return view
    }

    inner class ViewHolder {
        lateinit var index: TextView
        lateinit var answer: EditText
        lateinit var showTips: TextView
    }
    abstract class SimpleTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }
    inner class OnEditTextTouched(private val position: Int) : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                mCurrentTouchedIndex = position
            }
            // Returning false lets the EditText still handle the touch for focus and cursor.
            return false
        }

    }
}
