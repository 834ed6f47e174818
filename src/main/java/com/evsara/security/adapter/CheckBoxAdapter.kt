/*
 * Shows each answer option as a checkbox row, reusing recycled rows through a ViewHolder stored in
 * the view tag. The checked state is derived from each record on every bind and is not kept by the
 * adapter.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox

import com.evsara.security.R
import com.evsara.security.bean.AnswerBean
import com.evsara.security.utils.AutoUtils

class CheckBoxAdapter(private val context: Context, private var list: ArrayList<AnswerBean>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val holder: ViewHolder
        val view: View
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_check_box, parent, false)
            AutoUtils.auto(view)
            holder = ViewHolder()
            holder.checkBox = view.findViewById(R.id.checkbox)

            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        val bean = list[position]

        // Any non-empty value checks the box and only an empty string clears it, so "A" checks and
        // "" unchecks. Setting it on every bind overwrites the recycled box's old state.
        holder.checkBox.isChecked = if (bean.value != "") true else false

        holder.checkBox.text = bean.answer

        return view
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
        lateinit var checkBox: CheckBox
    }
}
