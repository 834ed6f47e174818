/*
 * Lists CompanyBean records in item_company rows, copying nine bean fields into nine TextViews.
 * getView inflates a row and caches its views only when no recycled row is passed in; otherwise
 * the ViewHolder in the tag supplies them. getCount, getItem and getItemId all index the same
 * list, and the position serves as the item id.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.evsara.security.R
import com.evsara.security.bean.CompanyBean
import com.evsara.security.utils.AutoUtils

import java.util.ArrayList

class CompanyAdapter(private val context: Context, private var list: ArrayList<CompanyBean>) : BaseAdapter() {
    /**
     * v is a row returned earlier for any position, possibly a different one. For that reason all
     * nine fields are set below on every call, so no stale text is left behind.
     */
    override fun getView(position: Int, v: View?, parent: ViewGroup?): View {
        var convertView = v
        val holder: ViewHolder
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_company, parent, false)
            // Runs only on freshly inflated rows, before any child view is looked up. Recycled
            // rows skip it.
            AutoUtils.auto(convertView)
            holder = ViewHolder()
            holder.companyName = convertView.findViewById<View>(R.id.tv_company_name) as TextView
            holder.address = convertView.findViewById<View>(R.id.tv_address) as TextView
            holder.personLiable = convertView.findViewById<View>(R.id.tv_person_liable) as TextView
            holder.householderTel = convertView.findViewById<View>(R.id.tv_householder_tel) as TextView
            holder.companyTypeText = convertView.findViewById<View>(R.id.tv_company_type_text) as TextView
            holder.childCompanyType = convertView.findViewById<View>(R.id.tv_child_company_type) as TextView
            holder.companyNatureText = convertView.findViewById<View>(R.id.tv_company_nature_text) as TextView
            holder.companyLevelText = convertView.findViewById<View>(R.id.tv_company_level_text) as TextView
            holder.companyColorText = convertView.findViewById<View>(R.id.tv_company_color_text) as TextView
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        // Fetching the bean once avoids repeating the list lookup for each of the nine fields.
        val bean = list[position]
        holder.companyName.text = bean.company_name
        holder.address.text = bean.address
        holder.personLiable.text = bean.person_liable
        holder.householderTel.text = bean.householder_tel
        holder.companyTypeText.text = bean.company_type_text
        holder.childCompanyType.text = bean.child_company_type
        holder.companyNatureText.text = bean.company_nature_text
        holder.companyLevelText.text = bean.company_level_text
        holder.companyColorText.text = bean.company_color_text

        return convertView!!
    }

    /**
     * All lateinit fields are assigned in the inflate branch before they are first read. Reading
     * one before that assignment throws.
     */
    inner class ViewHolder {

        lateinit var companyName: TextView
        lateinit var address: TextView
        lateinit var personLiable: TextView
        lateinit var householderTel: TextView
        lateinit var companyTypeText: TextView
        lateinit var childCompanyType: TextView
        lateinit var companyNatureText: TextView
        lateinit var companyLevelText: TextView
        lateinit var companyColorText: TextView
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
