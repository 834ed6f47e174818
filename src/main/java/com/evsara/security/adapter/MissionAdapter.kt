/*
 * Feeds an adapter view with OrderBean entries, each shown as an item_mission row holding the
 * event type, security name, creation time and event content. New rows are inflated and their four
 * text views cached in a ViewHolder kept as the row's tag. Recycled rows take the holder back from
 * that tag, and all four fields are then overwritten from the entry at the given position.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.bean.OrderBean

/**
 * 任务列表适配器
 *
 * @param context
 * @param list
 */
class MissionAdapter(private val context: Context, private val list: ArrayList<OrderBean>) : BaseAdapter() {


    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_mission, null)
            holder = ViewHolder()
            holder.type = view.findViewById(R.id.mission_type)
            holder.name = view.findViewById(R.id.mission_name)
            holder.time = view.findViewById(R.id.mission_time)
            holder.content = view.findViewById(R.id.mission_content)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        holder.type.text = list[position].event_type
        holder.name.text = list[position].security_name
        holder.time.text = list[position].create_time
        holder.content.text = list[position].event_content

        return view
    }

    /**
     * Returns the OrderBean typed as Any, so callers must cast it to reach its fields.
     */
    override fun getItem(position: Int): Any {

        return list[position]

    }

    override fun getItemId(position: Int): Long {

        return position.toLong()

    }

    /**
     * The list is read directly, so changes to it show only after the adapter view is told the
     * data changed.
     */
    override fun getCount(): Int {

        return list.size

    }

    class ViewHolder {
        lateinit var type: TextView
        lateinit var name: TextView
        lateinit var time: TextView
        lateinit var content: TextView
    }
}
