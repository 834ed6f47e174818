/*
 * Binds a list of UserInfoBean rows into item views, each showing a read-only name and one value
 * editor picked by the bean's type: a text field for 1, a Glide-loaded image for 2, a spinner for
 * 3. Views are recycled through a ViewHolder kept in the item view's tag. Each EditText's tag
 * holds its current TextWatcher so getView can detach it before rebinding. Edits are written
 * straight into the beans, so the list itself carries the user's changes. Both listener setters
 * must run before an image tap or spinner selection reaches the adapter.
 */
package com.evsara.security.adapter

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner

import com.bumptech.glide.Glide
import com.evsara.security.R
import com.evsara.security.bean.UserInfoBean

/**
 * startEdit is read inside getView, so changing it affects only rows bound after the change.
 */
class UserInfoAdapter(private val context: Context, private val list: ArrayList<UserInfoBean>, var startEdit: Boolean) : BaseAdapter() {
    /**
     * Stays -1 until an EditText row gets an ACTION_UP touch.
     */
    var mCurrentTouchedIndex = -1
    /**
     * Both listeners are lateinit, so a tap or selection before its setter is called throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var onImageClickListener: OnImageClickListener
    private lateinit var onSpinnerItemSelectListener: OnSpinnerItemSelectListener

    interface OnImageClickListener {
        fun onImageClickListener(position: Int)
    }

    interface OnSpinnerItemSelectListener {
        fun spinnerItemSelectListener(listPosition: Int, position: Int)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val itemView: View
        var holder: ViewHolder?
        if (convertView==null){
            itemView = LayoutInflater.from(context).inflate(R.layout.item_user_info, null)
            holder = ViewHolder()
            holder.etName = itemView.findViewById(R.id.et_name)
            holder.etValue = itemView.findViewById(R.id.et_value)
            holder.ivValue = itemView.findViewById(R.id.iv_value)
            holder.spinner = itemView.findViewById(R.id.sp_type)
            itemView.tag = holder
        } else {
            itemView = convertView
            holder = itemView.tag as ViewHolder
        }
        val bean = list[position]
        holder.etName.clearFocus()
        holder.etValue.clearFocus()

        // Recycled views still carry the watchers of their previous item
        if (holder.etName.tag is TextWatcher)
            holder.etName.removeTextChangedListener(holder.etName.tag as TextWatcher)
        if (holder.etValue.tag is TextWatcher)
            holder.etValue.removeTextChangedListener(holder.etValue.tag as TextWatcher)

        // This setText runs after the old watchers were removed and before the new ones are added,
        // so loading this row's text writes into no bean.
        holder.etName.setText(bean.name)
        holder.etName.isEnabled = false
        holder.etValue.isEnabled = startEdit
        holder.spinner.isEnabled = startEdit

        holder.etName.setBackgroundDrawable(null)
        // Any other type leaves the three value views as the recycled view last had them.
        when (bean.type){
            1 -> {
                holder.ivValue.visibility = View.GONE
                holder.etValue.visibility = View.VISIBLE
                holder.spinner.visibility = View.GONE
                holder.etValue.setText(bean.value)

            }
            2 -> {
                holder.ivValue.visibility = View.VISIBLE
                holder.etValue.visibility = View.GONE
                holder.spinner.visibility = View.GONE
                // The check reads value but the load reads photo. Clearing the bitmap keeps a
                // recycled row from showing the previous row's picture.
                if (bean.value != "") {
                    Glide.with(context).load(bean.photo).into(holder.ivValue)
                }else {
                    holder.ivValue.setImageBitmap(null)
                }
                // The lambda captures this binding's position and is replaced on every rebind.
                holder.ivValue.setOnClickListener {
                    onImageClickListener.onImageClickListener(position)
                }
            }
            3 -> {
                holder.ivValue.visibility = View.GONE
                holder.etValue.visibility = View.GONE
                holder.spinner.visibility = View.VISIBLE
                val spinnerAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, bean.spTitles)
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                holder.spinner.adapter = spinnerAdapter
                // value must hold a numeric id here, or toInt throws. Example: spIds [5, 7, 9]
                // with value "7" gives index 1, so the second title is selected. Value "8" gives
                // -1, and the selection is left unchanged.
                val index = bean.spIds.indexOf(bean.value.toInt())
                if (index != -1) {
                    holder.spinner.setSelection(index)
                }
                holder.spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, index: Int, id: Long) {
                        // Passes the list row and the spinner's index, not the matching entry from
                        // spIds.
                        onSpinnerItemSelectListener.spinnerItemSelectListener(position, index)
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {

                    }
                }
            }
        }
        // A fresh listener per bind keeps the recorded position matched to the row currently
        // shown.
        holder.etName.setOnTouchListener(OnEditTextTouched(position))
        val nameWatcher: TextWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                bean.name = s.toString()
            }
        }
        holder.etName.addTextChangedListener(nameWatcher)
        // Kept in the tag so the next getView on this view can remove it.
        holder.etName.tag = nameWatcher

        holder.etValue.setOnTouchListener(OnEditTextTouched(position))
        val valueWatcher: TextWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                // Each edit of the value field overwrites the bean captured for this binding.
                bean.value = s.toString()
            }
        }
        holder.etValue.addTextChangedListener(valueWatcher)
        holder.etValue.tag = valueWatcher
        return itemView
    }

    fun setOnImageClickListener(onImageClickListener: OnImageClickListener) {
        this.onImageClickListener = onImageClickListener
    }

    fun setOnSpinnerItemSelectListener(onSpinnerItemSelectListener: OnSpinnerItemSelectListener) {
        this.onSpinnerItemSelectListener = onSpinnerItemSelectListener
    }

    inner class ViewHolder {
        lateinit var etName: EditText
        lateinit var etValue: EditText
        lateinit var ivValue: ImageView
        lateinit var spinner: Spinner
    }

    inner class OnEditTextTouched(private val position: Int) : View.OnTouchListener {

        override fun onTouch(v: View, event: MotionEvent): Boolean {

            // Only the release of a touch records the row. Returning false lets the EditText still
            // handle the touch for focus and cursor.
            if (event.action == MotionEvent.ACTION_UP) {
                mCurrentTouchedIndex = position
            }
            return false
        }
    }


    override fun getItem(position: Int): Any {
        return list[position]
    }

    /**
     * Stubs the two unused callbacks, so subclasses implement only afterTextChanged.
     */
    abstract class SimpleTextWatcher : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    }

    override fun getCount(): Int {
        return list.size
    }

    /**
     * Ids are plain positions, so they shift when the list changes.
     */
    override fun getItemId(position: Int): Long{
        return position.toLong()
    }
}
