/*
 * Fills a grid with one numbered cell per ExamSubjectBean, so that each cell's background marks
 * whether its myAnswer is filled. Cells are recycled through a ViewHolder kept in the view tag,
 * and each call to getView sets both the number text and the background again, so a reused cell
 * shows only its current bean.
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
import com.evsara.security.bean.ExamSubjectBean

class SubjectNumberAdapter(private val context: Context, private var list: List<ExamSubjectBean>) :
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
        var holder: ViewHolder
        val view: View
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
        // The number is turned into a string through a template; a bare Int passed to setText
        // would be taken as a string resource id.
        holder.number.text = "${bean.number}"
        // Picks answer_grey only when myAnswer equals the empty string; every other value gives
        // answer_green.
        holder.imageView.setImageResource(if (bean.myAnswer == "") R.drawable.answer_grey else R.drawable.answer_green)
        return view
    }

    inner class ViewHolder {
        lateinit var number: TextView
        lateinit var imageView: ImageView
    }
}
