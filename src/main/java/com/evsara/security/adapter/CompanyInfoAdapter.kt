/*
 * Presents an editable list of InfoBean name/value pairs, each row holding two EditTexts and a
 * delete icon. Edits are written straight back into the bound bean through TextWatchers, so the
 * list given to the constructor or to refresh is mutated in place and holds the current input.
 * Because rows are recycled, each bind first removes the watchers stored in the EditText tags
 * before attaching new ones. Touching a field records its row in mCurrentTouchedIndex, and
 * deleting removes the item from the list and redraws.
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
import android.widget.ImageView
import com.evsara.security.R
import com.evsara.security.bean.InfoBean
import java.util.ArrayList

class CompanyInfoAdapter(private val context: Context, private var list: ArrayList<InfoBean>) : BaseAdapter() {

    /**
     * Position of the last row whose name or value field received a touch release; stays -1 until
     * any field is touched.
     */
    var mCurrentTouchedIndex = -1

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val viewHolder: ViewHolder
        var view = convertView
        if (view == null) {

            view = LayoutInflater.from(context).inflate(R.layout.item_change_info, parent, false)
            viewHolder = ViewHolder()
            viewHolder.name = view.findViewById(R.id.et_name)
            viewHolder.value = view.findViewById(R.id.et_value)
            viewHolder.delete = view.findViewById(R.id.iv_delete)
            view.tag = viewHolder
        } else {
            viewHolder = view.tag as ViewHolder
        }

        // Focus is cleared before rebinding so a recycled row does not keep focus that belonged to
        // the item it showed before.
        viewHolder.name.clearFocus()
        viewHolder.value.clearFocus()

        // Drop the watchers of the previously bound item before the view is reused
        if (viewHolder.name.tag is TextWatcher) {
            viewHolder.name.removeTextChangedListener(viewHolder.name.tag as TextWatcher?)
        }
        if (viewHolder.value.tag is TextWatcher) {
            viewHolder.value.removeTextChangedListener(viewHolder.value.tag as TextWatcher?)
        }


        val bean = list[position]
        // The text is set after the old watchers are removed and before the new ones are added, so
        // loading this bean's text neither writes into the previous item's bean nor fires the new
        // watcher.
        viewHolder.name.setText(bean.name)
        viewHolder.value.setText(bean.value)

        viewHolder.delete.setOnClickListener {
            // Removes by the position captured at bind time; notifyDataSetChanged then rebinds the
            // visible rows, so every row gets a fresh position.
            list.removeAt(position)
            notifyDataSetChanged()
        }
        viewHolder.name.setOnTouchListener(OnEditTextTouched(position))
        val nameWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                bean.name = s.toString()
            }
        }
        viewHolder.name.addTextChangedListener(nameWatcher)
        viewHolder.name.tag = nameWatcher

        viewHolder.value.setOnTouchListener(OnEditTextTouched(position))
        val valueWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                bean.value = s.toString()
            }
        }
        viewHolder.value.addTextChangedListener(valueWatcher)
        viewHolder.value.tag = valueWatcher

        return view!!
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

    fun refresh(list: ArrayList<InfoBean>) {
        this.list = list
        notifyDataSetChanged()
    }

    inner class ViewHolder {
        lateinit var name: EditText
        lateinit var value: EditText
        lateinit var delete: ImageView
    }

    inner class OnEditTextTouched(private val position: Int) : View.OnTouchListener {

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                mCurrentTouchedIndex = position
            }
            // Returning false leaves the event unconsumed, so the EditText still handles the touch
            // and gains focus as usual.
            return false
        }
    }

    /**
     * Lets the row watchers override only afterTextChanged; the other two callbacks do nothing.
     */
    abstract class SimpleTextWatcher : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    }
}
