package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Switch
import android.widget.TextView

import com.evsara.security.R
import com.evsara.security.utils.AutoUtils

/**
 * Rows of assessment rules (maps with content, score or show_score, and check "1" or "0"), each
 * with a switch that reports its position and new state to the listener.
 */
class AssessAdapter(private val context: Context, private val list: ArrayList<HashMap<String, String>>) : BaseAdapter() {

    private lateinit var onSwitchClickListener: OnSwitchClickListener

    interface OnSwitchClickListener {
        fun onSwitchClick(position: Int, check: Boolean)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val holder: ViewHolder
        val view: View
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_assess, parent, false)
            AutoUtils.auto(view)
            holder = ViewHolder()
            holder.content = view.findViewById(R.id.content)
            holder.score = view.findViewById(R.id.score)
            holder.check = view.findViewById(R.id.sw_check)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        val item = list[position]
        holder.content.text = item["content"]
        // show_score is what the last assessment gave; rules without one show their own score.
        holder.score.text = item["show_score"] ?: item["score"]
        holder.check.isChecked = item["check"] == "1"
        // A click listener, not a change listener, so setting isChecked above reports nothing.
        holder.check.setOnClickListener {
            onSwitchClickListener.onSwitchClick(position, holder.check.isChecked)
        }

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

    fun setOnSwitchClickListener(onSwitchClickListener: OnSwitchClickListener) {
        this.onSwitchClickListener = onSwitchClickListener
    }

    inner class ViewHolder {
        lateinit var content: TextView
        lateinit var score: TextView
        lateinit var check: Switch
    }
}
