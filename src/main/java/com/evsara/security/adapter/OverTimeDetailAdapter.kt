/*
 * Lists overdue rectification records from a list fixed at construction. getView recycles rows
 * through a four-field ViewHolder in the tag. It fills in the title, date and mark, plus a sign
 * status whose text and color both follow is_sign.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.evsara.security.R
import com.evsara.security.bean.AssessFeedBackBean
import com.evsara.security.utils.AutoUtils

/**
 * One row per overdue rectification record: check title, date, score and whether it was signed.
 */
class OverTimeDetailAdapter(private val context: Context, private val list: ArrayList<AssessFeedBackBean>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val holder: ViewHolder
        val view: View
        // Rows are inflated only when nothing can be recycled. AutoUtils.auto is applied once to
        // each new row, before the holder is filled.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_over_time_detail, parent, false)
            AutoUtils.auto(view)
            holder = ViewHolder()
            holder.title = view.findViewById(R.id.tv_examine_title)
            holder.time = view.findViewById(R.id.tv_mark_date_time)
            holder.mark = view.findViewById(R.id.tv_company_mark)
            holder.sign = view.findViewById(R.id.tv_is_sign)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        val bean = list[position]
        holder.title.text = bean.examine_title
        holder.time.text = bean.mark_date_time
        // Unlike the feedback list, the mark is shown bare, with no 分值: prefix.
        holder.mark.text = bean.company_mark
        // is_sign 1 means the company has signed for the record.
        if (bean.is_sign == 1) {
            // A signed record shows 已签收 in R.color.color_green.
            holder.sign.text = "已签收"
            holder.sign.setTextColor(context.resources.getColor(R.color.color_green))
        } else {
            // Every value other than 1 lands here, so a 0 or any other code reads 未签收 in
            // R.color.color_red.
            holder.sign.text = "未签收"
            holder.sign.setTextColor(context.resources.getColor(R.color.color_red))
        }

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
        lateinit var title: TextView
        lateinit var time: TextView
        lateinit var mark: TextView
        lateinit var sign: TextView
    }
}
