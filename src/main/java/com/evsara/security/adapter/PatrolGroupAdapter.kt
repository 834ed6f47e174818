/*
 * Shows patrol work groups as a list, one text row per PatrolGroupBean, displaying its
 * work_group_name. getView inflates item_patrol_group only when no recycled row is given, and
 * caches the name TextView in a ViewHolder kept in the row's tag. The LayoutInflater is created
 * once in init and reused for every inflation.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.evsara.security.R
import com.evsara.security.bean.PatrolGroupBean

import java.util.ArrayList

/**
 * @desc 巡检组Adapter
 */
class PatrolGroupAdapter(context: Context, private val list: ArrayList<PatrolGroupBean>) : BaseAdapter() {
    private val layoutInflater: LayoutInflater
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        val holder: ViewHolder
        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.item_patrol_group, parent, false)
            holder = ViewHolder()
            holder.groupName = view.findViewById(R.id.patrol_group_name)
            view.tag = holder
        } else {
            // A non-null convertView was made by this adapter, so its tag holds a ViewHolder.
            holder = view!!.tag as ViewHolder
        }
        holder.groupName.text = list[position].work_group_name
        return view!!
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    /**
     * The id is just the position, so an item's id changes if items ahead of it are added or
     * removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return list.size
    }

    inner class ViewHolder {
        lateinit var groupName: TextView
    }

    init {
        layoutInflater = LayoutInflater.from(context)
    }
}
