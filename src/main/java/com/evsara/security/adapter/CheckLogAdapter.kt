/*
 * Binds a list of CheckLogBean records to rows built from the item_check_log layout. getView
 * reuses recycled rows through a ViewHolder kept in each row's tag, so views are looked up by id
 * only when a row is first inflated. refresh can swap in a new list, after which getCount, getItem
 * and getView all read the new data.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.evsara.security.R
import com.evsara.security.bean.CheckLogBean
import com.evsara.security.utils.AutoUtils

import java.util.ArrayList

class CheckLogAdapter(private val context: Context, private var list: ArrayList<CheckLogBean>) : BaseAdapter() {

    override fun getView(position: Int, v: View?, parent: ViewGroup?): View {
        var convertView = v
        val holder: ViewHolder
        // A null convertView means there is no recycled row to reuse. The row is then inflated,
        // its views are found once and cached in the tag, and the else branch casts that tag back.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_check_log, parent, false)
            AutoUtils.auto(convertView)
            holder = ViewHolder()
            holder.id = convertView.findViewById<View>(R.id.check_log_id) as TextView
            holder.score = convertView.findViewById<View>(R.id.check_log_score) as TextView
            holder.time = convertView.findViewById<View>(R.id.check_log_time) as TextView
            holder.person = convertView.findViewById<View>(R.id.check_person) as TextView
            holder.sign = convertView.findViewById<View>(R.id.check_sign) as TextView
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        // The row number is 1-based and for display only: position 0 shows "1" and position 4
        // shows "5".
        holder.id.text = (position + 1).toString()
        holder.time.text = list[position].mark_date_time
        holder.score.text = list[position].company_mark
        holder.person.text = list[position].username
        // Any nonzero is_sign shows "是", while 0 leaves the column blank.
        holder.sign.text = if (list[position].is_sign == 0) "" else "是"
        return convertView!!
    }

    inner class ViewHolder {

        lateinit var id: TextView
        lateinit var score: TextView
        lateinit var time: TextView
        lateinit var person: TextView
        lateinit var sign: TextView
    }

    /**
     * Replaces the reference rather than copying the list. notifyDataSetChanged makes the widget
     * ask again for the count and rows from the new list.
     */
    fun refresh(list: ArrayList<CheckLogBean>) {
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
