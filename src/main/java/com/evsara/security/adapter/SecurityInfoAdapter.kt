/*
 * Shows each security info bean as a list row with its name and company name. Rows are recycled: a
 * new view is inflated only when convertView is null, its two text views are cached in a
 * ViewHolder stored as the tag, and both fields are rebound from the list on every call.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.bean.SecurityInfoBean

class SecurityInfoAdapter(private val context: Context, private val list:ArrayList<SecurityInfoBean>) : BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val v: View
        val vh : ViewHolder
        if (convertView == null) {
            v = LayoutInflater.from(context).inflate(R.layout.item_security_info, parent, false)
            vh = ViewHolder()
            vh.name = v.findViewById(R.id.name)
            vh.companyName = v.findViewById(R.id.company_name)
            v.tag = vh
        } else {
            v = convertView
            // The cast relies on every row having been created by this adapter, which always sets
            // this tag.
            vh = v.tag as SecurityInfoAdapter.ViewHolder
        }
        val bean = list[position]
        vh.name.text = bean.name
        vh.companyName.text = bean.company_name
        return v
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getCount(): Int {
        return list.size
    }

    /**
     * The position doubles as the id, so ids are not stable when the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    inner class ViewHolder{
        lateinit var name : TextView
        lateinit var companyName : TextView
    }
}
