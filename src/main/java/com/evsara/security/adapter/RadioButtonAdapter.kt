/*
 * Shows each AnswerBean as one radio button labeled with its answer text. Its checked state
 * follows value. The list is fixed at construction, and rows are recycled through a holder in the
 * tag.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RadioButton

import com.evsara.security.R
import com.evsara.security.bean.AnswerBean
import com.evsara.security.utils.AutoUtils

/**
 * Row adapter that shows one radio button per answer (true/false and single-choice questions).
 */
class RadioButtonAdapter(private val context: Context, private var list: ArrayList<AnswerBean>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val holder: ViewHolder
        val view: View
        // A new row is inflated, run through AutoUtils.auto, and has its one RadioButton cached in
        // the holder.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_radio_button, parent, false)
            AutoUtils.auto(view)
            holder = ViewHolder()
            holder.radioButton = view.findViewById(R.id.radio_button)

            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        // The checked state is set both ways on every bind. An empty value clears a recycled
        // button that was checked for another answer.
        val bean = list[position]

        // The picked row is the one whose value is set.
        holder.radioButton.isChecked = bean.value != ""

        // The label is also set on every bind, so a recycled button shows the current answer's
        // text.
        holder.radioButton.text = bean.answer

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
        lateinit var radioButton: RadioButton
    }
}
