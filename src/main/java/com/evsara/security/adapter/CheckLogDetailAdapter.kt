/*
 * Shows CheckLogDetailBean entries as item_check_log_detail rows, reusing recycled rows through a
 * ViewHolder kept in the view tag. Unlike CheckLogAdapter, it offers no method to replace its list
 * after construction.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.evsara.security.R
import com.evsara.security.bean.CheckLogDetailBean
import com.evsara.security.utils.AutoUtils

import java.util.ArrayList

class CheckLogDetailAdapter(private val context: Context, private var list: ArrayList<CheckLogDetailBean>) : BaseAdapter() {

    override fun getView(position: Int, v: View?, parent: ViewGroup?): View {
        var convertView = v
        val holder: ViewHolder
        // Inflation and findViewById run only when no recycled row is passed in. Recycled rows get
        // their cached holder back from the tag instead.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_check_log_detail, parent, false)
            AutoUtils.auto(convertView)
            holder = ViewHolder()
            holder.exContent = convertView.findViewById<View>(R.id.check_ex_content) as TextView
            holder.score = convertView.findViewById<View>(R.id.check_score) as TextView
            holder.content = convertView.findViewById<View>(R.id.check_content) as TextView
            holder.feedback = convertView.findViewById<View>(R.id.feedback) as TextView
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        // Every field is rewritten on each call. Otherwise a recycled row would still show text
        // from the record it last displayed.
        holder.content.text = list[position].examine_text
        holder.exContent.text = list[position].company_examine_content
        holder.score.text = list[position].company_examine_mark
        // Only a reply_text exactly equal to "" gives "否". Any other text, even whitespace, gives
        // "是".
        holder.feedback.text = if (list[position].reply_text == "") "否" else "是"
        return convertView!!
    }

    inner class ViewHolder {

        lateinit var exContent: TextView
        lateinit var score: TextView
        lateinit var content: TextView
        lateinit var feedback: TextView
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
