/*
 * Presents CompanyEventBean events as item_company_event rows showing security name, event time
 * and event type text. Rows are recycled with the same tag-held ViewHolder pattern as the other
 * adapters, and the position doubles as the item id.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.evsara.security.R
import com.evsara.security.bean.CompanyEventBean
import com.evsara.security.utils.AutoUtils

import java.util.ArrayList

class CompanyEventAdapter(private val context: Context, private var list: ArrayList<CompanyEventBean>) : BaseAdapter() {

    override fun getView(position: Int, v: View?, parent: ViewGroup?): View {
        var convertView = v
        val holder: ViewHolder
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_company_event, parent, false)
            AutoUtils.auto(convertView)
            holder = ViewHolder()
            holder.name = convertView.findViewById<View>(R.id.name) as TextView
            holder.time = convertView.findViewById<View>(R.id.time) as TextView
            holder.type = convertView.findViewById<View>(R.id.type) as TextView
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        holder.name.text = list[position].security_name
        holder.time.text = list[position].event_time
        holder.type.text = list[position].event_type_text
        // convertView is non-null after either branch, so the !! cannot throw here.
        return convertView!!
    }

    inner class ViewHolder {

        lateinit var name: TextView
        lateinit var time: TextView
        lateinit var type: TextView
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getCount(): Int {
        return list.size
    }

    /**
     * BaseAdapter reports hasStableIds as false by default, which fits ids that are just
     * positions.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
