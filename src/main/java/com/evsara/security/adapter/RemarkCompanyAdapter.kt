/*
 * Lists the companies a search found. Each row shows companyName, address, name and tel from a
 * CompanyInfoBean list fixed at construction. Rows are recycled through a four-field ViewHolder
 * kept in the tag.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.evsara.security.R
import com.evsara.security.bean.CompanyInfoBean

import java.util.ArrayList

/**
 * The companies found by a search, one per row (name, address, person liable and phone), for the
 * user to pick one.
 */
class RemarkCompanyAdapter(private val context: Context, private var list: ArrayList<CompanyInfoBean>) : BaseAdapter() {
    override fun getView(position: Int, v: View?, parent: ViewGroup?): View {
        // A var copy of the parameter, so a fresh row can be inflated into it.
        var convertView = v
        val holder: ViewHolder
        if (convertView == null) {
            // A fresh row is inflated against the parent without attaching it, and its four
            // TextViews are looked up once here.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_remark_company, parent, false)
            holder = ViewHolder()
            holder.companyName = convertView.findViewById<View>(R.id.tv_company_name) as TextView
            holder.address = convertView.findViewById<View>(R.id.tv_address) as TextView
            holder.name = convertView.findViewById<View>(R.id.tv_name) as TextView
            holder.tel = convertView.findViewById<View>(R.id.tv_tel) as TextView
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        // All four fields come from the bean at this position on every bind, so recycled rows
        // never show an earlier company.
        val bean = list[position]
        holder.companyName.text = bean.companyName
        holder.address.text = bean.address
        holder.name.text = bean.name
        holder.tel.text = bean.tel
        // Never null at this point: it is the given row or the one inflated above.
        return convertView!!
    }

    inner class ViewHolder {
        lateinit var companyName: TextView
        lateinit var address: TextView
        lateinit var name: TextView
        lateinit var tel: TextView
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
