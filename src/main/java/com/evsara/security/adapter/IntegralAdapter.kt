/*
 * Shows IntegralBean entries as rows of text and score, recycling item_integral views through a
 * ViewHolder kept in the view tag. Each bind picks the text from content or reason and colours
 * both fields by status.
 */
package com.evsara.security.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.bean.IntegralBean

class IntegralAdapter(private val context: Context, private val list: ArrayList<IntegralBean>) : BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val itemView: View
        val holder: ViewHolder
        if (convertView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.item_integral, null)
            holder = ViewHolder()
            holder.content = itemView.findViewById(com.evsara.security.R.id.content)
            holder.score = itemView.findViewById(com.evsara.security.R.id.score)
            itemView.tag = holder
        } else {
            itemView = convertView
            holder = itemView.tag as ViewHolder
        }

        val bean = list[position]
        // The reason is shown only when content is exactly empty. For example, content "" with
        // reason "sign-in" shows "sign-in".
        holder.content.text = if(bean.content=="") bean.reason else bean.content
        holder.score.text = bean.score
        // Both branches set both colours: blue when status is true, black otherwise. A recycled
        // row therefore never keeps the previous entry's colour.
        if (bean.status){
            holder.content.setTextColor(Color.BLUE)
            holder.score.setTextColor(Color.BLUE)
        }else{
            holder.content.setTextColor(Color.BLACK)
            holder.score.setTextColor(Color.BLACK)
        }
        return itemView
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
        lateinit var content: TextView
        lateinit var score: TextView
    }

}
