/*
 * Binds a list of CompanyFileBean entries to list rows, each showing a file name and creation
 * time. A row is inflated only when no recycled view is offered, and its TextView lookups are
 * cached in a ViewHolder stored in the view's tag.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.bean.CompanyFileBean
import com.evsara.security.utils.AutoUtils
import java.util.ArrayList

class CompanyFileAdapter(private val context: Context, private var list: ArrayList<CompanyFileBean>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        var viewHolder: ViewHolder
        var view = convertView
        // A null convertView means no recycled row is available, so one is inflated and its
        // children cached; otherwise the cached holder is reused and only the text is rebound.
        if (view == null) {

            view = LayoutInflater.from(context).inflate(R.layout.item_company_file, parent, false)

            AutoUtils.auto(view)

            viewHolder = ViewHolder()
            viewHolder.name = view.findViewById(R.id.company_file_name)
            viewHolder.time = view.findViewById(R.id.company_file_time)
            view.tag = viewHolder
        } else {
            viewHolder = view.tag as ViewHolder
        }

        viewHolder.time.text = list[position].create_time
        viewHolder.name.text = list[position].file_name

        return view!!
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        // The id is just the position, so ids shift whenever the list changes.
        return position.toLong()
    }

    override fun getCount(): Int {
        return list.size
    }

    inner class ViewHolder {
        lateinit var time: TextView
        lateinit var name: TextView
    }
}
