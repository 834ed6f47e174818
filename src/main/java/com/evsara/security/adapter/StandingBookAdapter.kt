/*
 * Binds each StandingBook to a list row that shows its ordinance text and one reply input chosen
 * by reply_type: a spinner, a free-text field or an upload button. Edits are written straight back
 * into the same StandingBook objects held in list, so the caller reads the replies from the list
 * it passed in. Upload clicks are forwarded by row position to the ImageUpload listener, which
 * must be registered through setImageUploadListener before any click. mCurrentTouchedIndex records
 * the row whose text field was last touched.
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
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import com.evsara.security.R
import com.evsara.security.bean.StandingBook
import com.zhy.autolayout.AutoLinearLayout

class StandingBookAdapter(private val list: ArrayList<StandingBook>, private val context: Context) : BaseAdapter() {
    /**
     * Set only by setImageUploadListener; a click on an upload button before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var uploadListener: ImageUpload
    /**
     * Stays -1 until a text field in some row gets a touch ACTION_UP.
     */
    var mCurrentTouchedIndex = -1
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        var holder = ViewHolder()
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_standing_book, parent,false)
            holder.ordinanceContent = view!!.findViewById(R.id.tv_ordinance_content)
            holder.standingContent = view.findViewById(R.id.et_standing_content)
            holder.standingType = view.findViewById(R.id.sp_standing_type)
            holder.llUpload = view.findViewById(R.id.ll_upload)
            holder.btUpload = view.findViewById(R.id.bt_upload)
            // The holder rides on the row view, so a recycled convertView reuses its lookups
            // instead of repeating findViewById.
            view.tag = holder

        } else {
            holder = view.tag as ViewHolder
        }
        val book = list[position]
        // Detach the watcher of the recycled row before its text is replaced
        if (holder.standingContent.tag is TextWatcher) {
            holder.standingContent.removeTextChangedListener(holder.standingContent.tag as TextWatcher)
        }
        holder.ordinanceContent.text = book.ordinance_content
        // All three inputs are hidden first because a recycled row keeps the visibility of its
        // previous item; a reply_type other than 1, 2 or 3 leaves only the ordinance text shown.
        holder.standingType.visibility = View.GONE
        holder.llUpload.visibility = View.GONE
        holder.standingContent.visibility = View.GONE
        when(book.reply_type){
            1 -> {
                holder.standingType.visibility = View.VISIBLE
                holder.standingType.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, book.reply_value)
                // Restores the choice saved by the listener below, so scrolling away and back
                // keeps the selected entry.
                holder.standingType.setSelection(book.position)
            }
            2 -> {
                holder.standingContent.visibility = View.VISIBLE
                holder.standingContent.setText(book.reply)
            }
            3 -> {
                holder.llUpload.visibility = View.VISIBLE
                holder.btUpload.text = if(book.has) "已选择" else "选择图片"
            }
        }
        // A listener is installed on every row, even when the spinner is hidden. A pick is copied
        // into the book: with reply_value ["A","B"], choosing index 1 sets position 1 and reply
        // "B".
        holder.standingType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                book.position = position
                book.reply = book.reply_value[position]

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }
        // Drops any focus the recycled field still holds from the row it showed before.
        holder.standingContent.clearFocus()
        holder.standingContent.setOnTouchListener(OnEditTextTouched(position))
        val watcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                book.reply = s.toString()
            }
        }
        // Added only after setText above, so filling the field does not run this watcher.
        holder.standingContent.addTextChangedListener(watcher)
        holder.standingContent.tag = watcher
        holder.btUpload.setOnClickListener{uploadListener.upload(position)}
        return view
    }

    override fun getItem(position: Int): StandingBook {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return list?.size?:0
    }
    fun setImageUploadListener(uploadListener: ImageUpload) {
        this.uploadListener = uploadListener
    }

    inner class ViewHolder {
        lateinit var ordinanceContent: TextView
        lateinit var standingContent: EditText
        lateinit var standingType: Spinner
        lateinit var btUpload: Button
        lateinit var llUpload: AutoLinearLayout
    }

    /**
     * Returns false so the EditText still gets the touch and handles focus and cursor placement
     * itself.
     */
    inner class OnEditTextTouched(private val position: Int) : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                mCurrentTouchedIndex = position
            }
            return false
        }

    }
    interface ImageUpload{
        fun upload(position: Int)
    }
    /**
     * Leaves only afterTextChanged for the row watchers to implement.
     */
    abstract class SimpleTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

}
