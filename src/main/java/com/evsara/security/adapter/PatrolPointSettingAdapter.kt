/*
 * Rows for the patrol point settings screen. getView reuses rows through a ViewHolder in the tag
 * and sets the point name. It wires three clicks, and each passes only the row position to its
 * listener, so the caller looks the point up in its own list.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.bean.PatrolPointBean

/**
 * @desc 巡更点设置Adapter: each item_patrol_point_setting row shows a patrol point's name, which
 * opens its QR code, with edit and delete buttons. The three listeners are lateinit, so set them
 * before the list is shown.
 */
class PatrolPointSettingAdapter(private val context: Context, private val list: ArrayList<PatrolPointBean>) : BaseAdapter() {
    /**
     * Each listener field is read only when its click fires. One that was never set throws
     * UninitializedPropertyAccessException at that click, not while the list is bound.
     */
    private lateinit var onPatrolPointDelClickListener: OnPatrolPointDelClickListener
    private lateinit var onPatrolPointEditClickListener: OnPatrolPointEditClickListener
    private lateinit var onPatrolNameClickListener: OnPatrolNameClickListener

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        // A fresh row gets its name text and two buttons looked up once; recycled rows take them
        // from the tag.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_patrol_point_setting, parent, false)
            holder = ViewHolder()
            holder.pointName = view.findViewById(R.id.point_name)
            holder.edit = view.findViewById(R.id.point_edit)
            holder.delete = view.findViewById(R.id.point_delete)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        holder.pointName.text = list[position].patrol_point_name
        // Listeners are rebound on every bind so the position matches the current item.
        holder.pointName.setOnClickListener {
            // The lambda captures this bind's position, so a tap on the third row passes 2.
            onPatrolNameClickListener.onPatrolNameClick(position)
        }
        holder.edit.setOnClickListener {
            onPatrolPointEditClickListener.onPatrolPointEditClick(position)
        }
        holder.delete.setOnClickListener {
            onPatrolPointDelClickListener.onPatrolPointDelClick(position)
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

    /**
     * Each setter replaces the earlier listener, so only one listener of each kind is held at a
     * time.
     */
    fun setOnPatrolPointDelClickListener(onPatrolPointDelClickListener: OnPatrolPointDelClickListener) {
        this.onPatrolPointDelClickListener = onPatrolPointDelClickListener
    }

    fun setOnPatrolPointEditClickListener(onPatrolPointEditClickListener: OnPatrolPointEditClickListener) {
        this.onPatrolPointEditClickListener = onPatrolPointEditClickListener
    }

    fun setOnPatrolNameClickListener(onPatrolNameClickListener: OnPatrolNameClickListener) {
        this.onPatrolNameClickListener = onPatrolNameClickListener
    }

    /**
     * One single-method interface per click target, each given only the row position.
     */
    interface OnPatrolPointDelClickListener {
        fun onPatrolPointDelClick(position: Int)
    }

    interface OnPatrolPointEditClickListener {
        fun onPatrolPointEditClick(position: Int)
    }

    interface OnPatrolNameClickListener {
        fun onPatrolNameClick(position: Int)
    }

    inner class ViewHolder {
        lateinit var pointName: TextView
        lateinit var edit: Button
        lateinit var delete: Button
    }
}
