/*
 * Builds an editable profile list from UserInfoBean entries. Type 1 rows show an EditText whose
 * edits are written straight back into the bean's value; all other rows show an image loaded with
 * Glide and pass taps to the listener given to setOnImageClickListener. Because rows are recycled,
 * each bind swaps out the previous TextWatcher, kept in the EditText's own tag. Each bind also
 * restores focus only to the row last touched, tracked in mCurrentTouchedIndex through
 * OnEditTextTouched.
 */
package com.evsara.security.adapter

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.evsara.security.R
import com.evsara.security.bean.UserInfoBean

/**
 * 我的个人信息适配器
 *
 * @param context
 * @param list
 */
class MyInfoAdapter(private val context: Context, private val list: ArrayList<UserInfoBean>) : BaseAdapter() {
    /**
     * Position of the row whose EditText last received a touch release; -1 means no row has been
     * touched yet.
     */
    private var mCurrentTouchedIndex = -1


    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        var view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_my_info, null)
            holder = ViewHolder()
            holder.tvName = view.findViewById(R.id.tv_name)
            holder.etValue = view.findViewById(R.id.tv_value)
            holder.ivValue = view.findViewById(R.id.iv_value)
            view.tag = holder

        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        val bean = list[position]

        //设置不抢占焦点
        holder.etValue.setOnTouchListener((OnEditTextTouched(position)))
        // Cleared on every bind so a recycled row does not keep focus that belonged to another
        // position.
        holder.etValue.clearFocus()

        //抢占最后点击的editText焦点
        if (position == mCurrentTouchedIndex) {
            holder.etValue.requestFocus()
        }
        //防止EditText监听器出现错乱(和数据不对应)
        if (holder.etValue.getTag() is TextWatcher) {
            // Removing the watcher left by the previous bind stops edits here from still writing
            // into the bean of whatever position this row showed before.
            holder.etValue.removeTextChangedListener(holder.etValue.getTag() as TextWatcher)
        }

        val watcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                if (TextUtils.isEmpty(s)) {
                    bean.value = ""
                } else {
                    bean.value = s.toString()
                }
            }
        }

        //添加监听器
        holder.etValue.addTextChangedListener(watcher)
        // Stored on the EditText rather than on the row, whose tag already holds the ViewHolder.
        holder.etValue.tag = watcher
        //设置属性值
        holder.tvName.text = bean.name

        if (bean.type == 1) {
            holder.ivValue.visibility = View.GONE
            holder.etValue.visibility = View.VISIBLE
            // Runs after the new watcher is attached, so it fires that watcher and writes the same
            // value back into this bean.
            holder.etValue.setText(bean.value)
        } else {
            holder.ivValue.visibility = View.VISIBLE
            holder.etValue.visibility = View.GONE
            if (bean.value != "") {
                if (bean.local){
                    // Local images load from path and value joined, e.g. path "p/" with value
                    // "a.jpg" gives "p/a.jpg"; otherwise photo is loaded.
                    Glide.with(context).load(bean.path+bean.value).into(holder.ivValue)
                }else{
                    Glide.with(context).load(bean.photo).into(holder.ivValue)
                }
            } else {
                Glide.with(context).load(R.drawable.take_picture).into(holder.ivValue)
            }

            // Throws if setOnImageClickListener was never called, since the listener is lateinit.
            holder.ivValue.setOnClickListener { onImageClickListener.onImageClickListener(position) }
        }

        return view
    }

    interface OnImageClickListener {
        fun onImageClickListener(position: Int)
    }

    private lateinit var onImageClickListener: OnImageClickListener

    fun setOnImageClickListener(onImageClickListener: OnImageClickListener) {
        this.onImageClickListener = onImageClickListener
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {

        return position.toLong()
    }

    override fun getCount(): Int {
        return list.size
    }


    inner class ViewHolder {
        lateinit var tvName: TextView
        lateinit var etValue: EditText
        lateinit var ivValue: ImageView
    }

    abstract class SimpleTextWatcher : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        abstract override fun afterTextChanged(s: Editable)
    }

    inner class OnEditTextTouched(private val position: Int) : View.OnTouchListener {

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                mCurrentTouchedIndex = position
            }
            // Returning false leaves the touch unconsumed, so the EditText still handles it and
            // takes focus.
            return false
        }


    }

}
