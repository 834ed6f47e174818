/*
 * Lists the assessed items of one assessment. Each row shows security_examine_content and
 * security_examine_mark. Its two TextViews are looked up once per inflated row and kept in a
 * ViewHolder in the tag.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.evsara.security.R
import com.evsara.security.bean.AssessLogDetailBean
import com.evsara.security.utils.AutoUtils

import java.util.ArrayList

/**
 * Shows the items of one assessment: what was assessed and the score given for it.
 */
class AssessLogDetailAdapter(private val context: Context, private var list: ArrayList<AssessLogDetailBean>) : BaseAdapter() {

    override fun getView(position: Int, v: View?, parent: ViewGroup?): View {
        // A var copy of the parameter lets the method inflate into it when no row is given to
        // recycle.
        var convertView = v
        val holder: ViewHolder
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_assess_log_detail, parent, false)
            AutoUtils.auto(convertView)
            holder = ViewHolder()
            holder.content = convertView.findViewById<View>(R.id.tv_content) as TextView
            holder.score = convertView.findViewById<View>(R.id.tv_score) as TextView
            convertView.tag = holder
        } else {
            // A recycled row already carries its ViewHolder, so findViewById is not repeated.
            holder = convertView.tag as ViewHolder
        }
        holder.content.text = list[position].security_examine_content
        holder.score.text = list[position].security_examine_mark
        // Not null: it was set above, either by the caller or by inflate.
        return convertView!!
    }

    inner class ViewHolder {

        lateinit var content: TextView
        lateinit var score: TextView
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
