/*
 * Lists companies with overdue items. Each row shows company_name and count from its bean. Rows
 * are recycled through a two-field ViewHolder in the tag, and refresh swaps in a new list and
 * redraws.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.evsara.security.R
import com.evsara.security.bean.OverTimeCompanyBean
import com.evsara.security.utils.AutoUtils

/**
 * One row per company with overdue rectifications: the company name and how many are overdue.
 */
class OverTimeCompanyAdapter(private val context: Context, private var list: ArrayList<OverTimeCompanyBean>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val holder: ViewHolder
        val view: View
        // Only a fresh row is inflated, run through AutoUtils.auto and given its holder; a
        // recycled row reuses the holder from its tag.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_over_time_company, parent, false)
            AutoUtils.auto(view)
            holder = ViewHolder()
            holder.companyName = view.findViewById(R.id.tv_company_name)
            holder.count = view.findViewById(R.id.tv_overtime_count)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        // Both texts are set on every bind, so a recycled row keeps nothing from the company it
        // showed before.
        holder.companyName.text = list[position].company_name
        holder.count.text = list[position].count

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

    fun refresh(list: ArrayList<OverTimeCompanyBean>) {
        // Keeps the passed list object itself and tells the view to redraw from it.
        this.list = list
        notifyDataSetChanged()
    }

    inner class ViewHolder {
        lateinit var companyName: TextView
        lateinit var count: TextView
    }
}
