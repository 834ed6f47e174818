/*
 * Shows the question numbers of an exam result in a grid. Each cell's text is the bean's number.
 * Its background image is answer_green or answer_red, chosen by comparing the bean's value with
 * its answer.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.evsara.security.R
import com.evsara.security.bean.ResultNumberBean

/**
 * The question numbers of a submitted exam: green where the given answer matches the right one,
 * red where it does not.
 */
class ResultNumberAdapter(private val context: Context, private var list: List<ResultNumberBean>) :
    BaseAdapter() {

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
        val holder: ViewHolder
        val view: View
        // Cells are inflated only when none is recycled, and their two views are then cached in
        // the holder kept in the tag.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_grid_number, parent, false)
            holder = ViewHolder()
            holder.imageView = view.findViewById(R.id.iv_background)
            holder.number = view.findViewById(R.id.tv_number)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        val bean = list[position]
        holder.number.text = bean.number
        // Kotlin == compares by equals, not identity, so equal values from different objects still
        // count as a match: value A against answer A is green, and A against B is red.
        holder.imageView.setImageResource(if (bean.value == bean.answer) R.drawable.answer_green else R.drawable.answer_red)
        return view
    }

    inner class ViewHolder {
        lateinit var number: TextView
        lateinit var imageView: ImageView
    }
}
