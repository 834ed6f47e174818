/*
 * Shows patrol check-in points as a list, one text row per PatrolPointBean, displaying its
 * patrol_point_name. Rows are inflated from item_patrol only when no recycled view is supplied,
 * and the name TextView is cached in a ViewHolder stored in the row's tag. The inflater property
 * is declared without a value and assigned in init from the constructor's context.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.evsara.security.R
import com.evsara.security.bean.PatrolPointBean

import java.util.ArrayList

/**
 * @desc 巡检签到Adapter
 */
class PatrolPointAdapter(context: Context, private val list: ArrayList<PatrolPointBean>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        val holder: ViewHolder
        // The bean is read before the view check, so an out-of-range position throws before
        // anything is inflated.
        val bean: PatrolPointBean = list[position]
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_patrol, parent, false)
            holder = ViewHolder()
            holder.patrolName = view.findViewById(R.id.patrol_name)
            view.tag = holder
        } else {
            // A recycled row carries the ViewHolder that was set on its tag when it was inflated.
            holder = view!!.tag as ViewHolder
        }
        holder.patrolName.text = bean.patrol_point_name

        return view!!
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

    private var inflater: LayoutInflater

    inner class ViewHolder {
        lateinit var patrolName: TextView
    }

    init {
        inflater = LayoutInflater.from(context)
    }
}
