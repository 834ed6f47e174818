/*
 * Lists standing-book log rows. Each row shows account_date_time, account_type_name and
 * security_name from its bean. Views are recycled through a ViewHolder in the tag, and refresh
 * replaces the backing list and redraws.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.evsara.security.R
import com.evsara.security.bean.BookLogBean
import com.evsara.security.utils.AutoUtils

import java.util.ArrayList

/**
 * Shows the standing-book log rows: date, account type and who filled it in.
 */
class BookLogAdapter(private val context: Context, private var list: ArrayList<BookLogBean>) : BaseAdapter() {

    override fun getView(position: Int, v: View?, parent: ViewGroup?): View {
        // A var copy of the read-only parameter, so a fresh row can be inflated into it.
        var convertView = v
        val holder: ViewHolder
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_book_log, parent, false)
            AutoUtils.auto(convertView)
            holder = ViewHolder()
            holder.time = convertView.findViewById<View>(R.id.tv_time) as TextView
            holder.type = convertView.findViewById<View>(R.id.tv_type) as TextView
            holder.person = convertView.findViewById<View>(R.id.tv_person) as TextView
            convertView.tag = holder
        } else {
            // A recycled row brings its holder in the tag, so its three TextViews are not looked
            // up again.
            holder = convertView.tag as ViewHolder
        }
        holder.time.text = list[position].account_date_time
        holder.type.text = list[position].account_type_name
        holder.person.text = list[position].security_name
        // Never null: it is either the given row or the one inflated above.
        return convertView!!
    }

    inner class ViewHolder {

        lateinit var time: TextView
        lateinit var type: TextView
        lateinit var person: TextView
    }

    fun refresh(list: ArrayList<BookLogBean>) {
        // The passed list object is stored as it is. Later changes to it show up after the next
        // notifyDataSetChanged.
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
