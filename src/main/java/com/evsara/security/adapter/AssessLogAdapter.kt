/*
 * Lists a person's assessment log. getView recycles rows through a ViewHolder in the tag and shows
 * a 1-based row number with each bean's security_mark, mark_date_time and username. refresh swaps
 * in a new list and redraws.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.evsara.security.R
import com.evsara.security.bean.AssessLogBean
import com.evsara.security.utils.AutoUtils

import java.util.ArrayList

/**
 * Shows the rows of a person's assessment log: number, score, time and assessor.
 */
class AssessLogAdapter(private val context: Context, private var list: ArrayList<AssessLogBean>) : BaseAdapter() {

    override fun getView(position: Int, v: View?, parent: ViewGroup?): View {
        // Copied to a var because Kotlin parameters are read-only, and the row may have to be
        // inflated here.
        var convertView = v
        val holder: ViewHolder
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_assess_log, parent, false)
            AutoUtils.auto(convertView)
            holder = ViewHolder()
            holder.number = convertView.findViewById<View>(R.id.tv_number) as TextView
            holder.score = convertView.findViewById<View>(R.id.tv_score) as TextView
            holder.time = convertView.findViewById<View>(R.id.tv_time) as TextView
            holder.person = convertView.findViewById<View>(R.id.tv_person) as TextView
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        // The number comes from the position, not the bean: position 0 shows 1 and position 4
        // shows 5.
        holder.number.text = (position + 1).toString()
        holder.score.text = list[position].security_mark
        holder.time.text = list[position].mark_date_time
        holder.person.text = list[position].username
        // Never null here: it is either the recycled view or the one just inflated.
        return convertView!!
    }

    inner class ViewHolder {

        lateinit var number: TextView
        lateinit var score: TextView
        lateinit var time: TextView
        lateinit var person: TextView
    }

    fun refresh(list: ArrayList<AssessLogBean>) {
        // The given list object itself is kept, and getCount and getItem read from it from now on.
        this.list = list
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
