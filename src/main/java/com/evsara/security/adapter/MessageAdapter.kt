/*
 * Shows a list of MessageBean records, one inflated item_message row per entry, copying the sender
 * type, name, time and theme strings into four text views. Rows passed back as convertView are
 * reused, and their ViewHolder is read from the view's tag instead of looking the views up again.
 * All four texts are rewritten on each bind, so a reused row keeps nothing of its previous entry.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.bean.MessageBean

/**
 * 消息适配器
 *
 * @param context
 */
class MessageAdapter(private val context: Context, private val list: ArrayList<MessageBean>) : BaseAdapter() {


    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        var view: View
        val holder: ViewHolder


        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_message, null)
            holder = ViewHolder()
            holder.type = view.findViewById(R.id.message_type)
            holder.name = view.findViewById(R.id.message_name)
            holder.time = view.findViewById(R.id.message_time)
            holder.theme = view.findViewById(R.id.message_theme)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        val bean = list[position]
        holder.type.text = bean.send_type
        holder.name.text = bean.send_name
        holder.time.text = bean.send_time
        holder.theme.text = bean.send_theme

        return view
    }

    override fun getItem(position: Int): MessageBean {

        return list[position]

    }

    /**
     * Ids are just positions, so an item's id changes if the list is reordered or entries are
     * inserted before it.
     */
    override fun getItemId(position: Int): Long {

        return position.toLong()

    }

    override fun getCount(): Int {

        return list.size

    }

    inner class ViewHolder {
        lateinit var type: TextView
        lateinit var name: TextView
        lateinit var time: TextView
        lateinit var theme: TextView
    }
}
