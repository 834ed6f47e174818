/*
 * Binds an editable list of InfoBean rows to views. Each row has a name field, a type spinner, and
 * either a text value field (type 1) or an image-upload area (type 2). getView reuses views
 * through ViewHolder, removes the previous bind's text watchers kept in the EditText tags, and
 * attaches new ones that write edits back into the bean. Upload taps go to the ImageUpload
 * listener with the row position, and delete removes the bean from the shared list and refreshes.
 * Touching an EditText records that row in mCurrentTouchedIndex.
 */
package com.evsara.security.adapter

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner

import com.evsara.security.R
import com.evsara.security.bean.GridViewBean
import com.evsara.security.bean.InfoBean
import com.zhy.autolayout.AutoLinearLayout

class UploadCompanyFileAdapter(
        private val list: ArrayList<InfoBean>,
        private val context: Context) : BaseAdapter() {

    /**
     * Set through setImageUploadListener. It must be set before any upload button is tapped,
     * because reading an uninitialized lateinit property throws.
     */
    private lateinit var uploadListener: ImageUpload

    /**
     * Position of the row whose EditText last got ACTION_UP; stays -1 until the first touch.
     */
    var mCurrentTouchedIndex = -1

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): InfoBean {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        val view = if (convertView == null) {
            val view = LayoutInflater.from(context).inflate(R.layout.item_upload_company_file, parent, false)
            holder = ViewHolder()
            holder.fileKey = view.findViewById(R.id.et_file_key)
            holder.fileValue = view.findViewById(R.id.et_file_value)
            holder.selectType = view.findViewById(R.id.sp_select_type)
            holder.llUpload = view.findViewById(R.id.ll_upload)
            holder.btUpload = view.findViewById(R.id.bt_upload)
            holder.delete = view.findViewById(R.id.iv_delete)

            view.tag = holder
            view
        } else {
            holder = convertView.tag as ViewHolder
            convertView
        }
        // Focus is cleared before the text is replaced, so a field reused for another position
        // does not stay focused.
        holder.fileKey.clearFocus()
        holder.fileValue.clearFocus()


        // Detach the watchers left over from the row this view was recycled from
        if (holder.fileKey.tag is TextWatcher) {
            holder.fileKey.removeTextChangedListener(holder.fileKey.tag as TextWatcher)
        }

        if (holder.fileValue.tag is TextWatcher) {
            holder.fileValue.removeTextChangedListener(holder.fileValue.tag as TextWatcher)
        }

        // Every listener below captures this bean, so edits made in a row write into that row's
        // bean.
        val bean = list[position]
        holder.fileKey.setText(bean.name)

        // Both optional areas are hidden first and the when shows at most one; a type other than 1
        // or 2 leaves both hidden and the spinner selection unchanged.
        holder.llUpload.visibility = View.GONE
        holder.fileValue.visibility = View.GONE

        when (bean.type) {
            1 -> {
                holder.fileValue.visibility = View.VISIBLE
                holder.fileValue.setText(bean.value)
                holder.selectType.setSelection(0)
            }
            2 -> {
                holder.llUpload.visibility = View.VISIBLE
                holder.btUpload.text = if (bean.has) "已选择" else "选择图片"
                holder.selectType.setSelection(1)
            }
        }

        holder.selectType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Spinner position equals type - 1, so position 0 is type 1 and position 1 is type
                // 2; picking the entry that matches the current type returns early and keeps the
                // value and images.
                if (position == bean.type - 1) return

                holder.llUpload.visibility = View.GONE
                holder.fileValue.visibility = View.GONE

                // Any type switch discards the old value. For example, a type 1 row with value
                // "abc" switched to position 1 ends with type 2, value "", has false and an
                // imageList holding one new GridViewBean.
                bean.value = ""

                if (position == 0) {
                    bean.type = 1
                    Log.e("132131232131", bean.imageList.toString())
                    holder.fileValue.visibility = View.VISIBLE
                    holder.fileValue.setText(bean.value)
                }
                if (position == 1) {
                    bean.type = 2
                    bean.has = false
                    bean.imageList.clear()
                    bean.imageList.add(GridViewBean())
                    holder.llUpload.visibility = View.VISIBLE
                    holder.btUpload.text = if (bean.has) "已选择" else "选择图片"
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }


        // A new listener is made on every bind so the recorded index matches this view's current
        // position.
        holder.fileKey.setOnTouchListener(OnEditTextTouched(position))

        val keyWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                bean.name = s.toString()
            }
        }
        // The watcher is added only after setText above, so filling the field from the bean does
        // not write back into it.
        holder.fileKey.addTextChangedListener(keyWatcher)
        // Kept in the tag so the next bind of this recycled view can remove it; otherwise the old
        // watcher would keep writing into the previous row's bean.
        holder.fileKey.tag = keyWatcher

        holder.fileValue.setOnTouchListener(OnEditTextTouched(position))

        val valueWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                bean.value = s.toString()
            }
        }
        holder.fileValue.addTextChangedListener(valueWatcher)
        holder.fileValue.tag = valueWatcher

        holder.btUpload.setOnClickListener {
            uploadListener.upload(position)
        }

        holder.delete.setOnClickListener {
            // Removes from the same list object passed to the constructor, and
            // notifyDataSetChanged rebinds the visible rows so their captured positions are
            // renewed.
            list.removeAt(position)
            notifyDataSetChanged()
        }

        return view
    }

    /**
     * Holds a row's child views in view.tag so recycled rows skip findViewById.
     */
    inner class ViewHolder {
        lateinit var selectType: Spinner
        lateinit var llUpload: AutoLinearLayout
        lateinit var fileKey: EditText
        lateinit var fileValue: EditText
        lateinit var btUpload: Button
        lateinit var delete: ImageView

    }

    interface ImageUpload {
        fun upload(position: Int)
    }

    fun setImageUploadListener(uploadListener: ImageUpload) {
        this.uploadListener = uploadListener
    }

    /**
     * Returns false so the touch still reaches the EditText for focus and cursor handling.
     */
    inner class OnEditTextTouched(private val position: Int) : View.OnTouchListener {

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                mCurrentTouchedIndex = position
            }
            return false
        }
    }

    /**
     * Leaves only afterTextChanged abstract, which each watcher in getView implements.
     */
    abstract class SimpleTextWatcher : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    }
}
