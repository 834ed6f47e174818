/*
 * Feeds feedback records from a list fixed at construction to an adapter view. getView reuses rows
 * through a ViewHolder kept in the view's tag, then fills in the title, the prefixed score, the
 * time and a sign status whose text and color both follow is_sign.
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

/**
 * 整改反馈列表的Adapter: one item_assess_feedback row per AssessFeedBackBean, with its title, mark,
 * time and whether the company has signed it (is_sign 1).
 */
class AssesFeedBackAdapter(private val context: Context, private val list: ArrayList<AssessFeedBackBean>) : BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val itemView: View
        val holder: ViewHolder
        // A null convertView means there is no row to recycle, so inflate one, look up its four
        // TextViews once and keep them in the tag; recycled rows skip these lookups.
        if (convertView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.item_assess_feedback, parent, false)
            holder = ViewHolder()
            holder.title = itemView.findViewById(R.id.feedback_title)
            holder.mark = itemView.findViewById(R.id.feedback_mark)
            holder.time = itemView.findViewById(R.id.feedback_time)
            holder.sign = itemView.findViewById(R.id.feedback_sign)
            itemView.tag = holder
        } else {
            itemView = convertView
            holder = itemView.tag as ViewHolder
        }

        val bean = list[position]
        holder.title.text = bean.examine_title
        // company_mark is shown behind a 分值: prefix, so a mark of 8 reads 分值:8.
        holder.mark.text = "分值:" + bean.company_mark
        holder.time.text = bean.mark_date_time
        // Any is_sign other than 1, including 0, falls to the else branch and shows 未签收 in
        // R.color.red.
        if (bean.is_sign == 1) {
            holder.sign.text = "已签收"
            holder.sign.setTextColor(context.resources.getColor(R.color.green))
        } else {
            holder.sign.text = "未签收"
            holder.sign.setTextColor(context.resources.getColor(R.color.red))
        }
        return itemView
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    /**
     * Ids are just positions: row 3 has id 3.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return list.size
    }

    inner class ViewHolder {
        lateinit var title: TextView
        lateinit var mark: TextView
        lateinit var time: TextView
        lateinit var sign: TextView
    }
}
