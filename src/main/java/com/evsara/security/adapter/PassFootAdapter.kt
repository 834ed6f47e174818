/*
 * Lists pass records. Each row shows device name, person name, company, address, creation time and
 * count from one PassFootBean. Views are recycled through a six-field ViewHolder kept in the tag.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.evsara.security.R
import com.evsara.security.bean.PassFootBean
import com.evsara.security.utils.AutoUtils

/**
 * Binds PassFootBean rows (the places where a person passed, and how often) to item_pass_foot.
 */
class PassFootAdapter(private val context: Context, private var list: ArrayList<PassFootBean>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        // Only a fresh row is inflated, run through AutoUtils.auto and given its holder; a
        // recycled row reuses the holder from its tag.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_pass_foot, parent, false)
            AutoUtils.auto(view)
            holder = ViewHolder()
            holder.deviceName = view.findViewById(R.id.tv_device_name)
            holder.name = view.findViewById(R.id.tv_name)
            holder.company = view.findViewById(R.id.tv_company)
            holder.address = view.findViewById(R.id.tv_address)
            holder.createTime = view.findViewById(R.id.tv_create_time)
            holder.count = view.findViewById(R.id.tv_count)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        // Every field is set on each bind, so a recycled row holds nothing from the bean it showed
        // before.
        val bean = list[position]
        holder.deviceName.text = bean.device_name
        holder.name.text = bean.name
        holder.company.text = bean.company_name
        holder.address.text = bean.address
        holder.createTime.text = bean.create_time
        holder.count.text = bean.count
        return view
    }

    /**
     * With an expression body, getItem's return type is inferred as PassFootBean, which still
     * overrides BaseAdapter's Any return type.
     */
    override fun getItem(position: Int) = list[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getCount() = list.size

    inner class ViewHolder {
        lateinit var deviceName: TextView
        lateinit var name: TextView
        lateinit var company: TextView
        lateinit var address: TextView
        lateinit var createTime: TextView
        lateinit var count: TextView
    }
}
