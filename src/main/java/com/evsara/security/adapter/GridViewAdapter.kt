/*
 * Shows GridViewBean entries as image cells, each with a delete icon, and forwards taps to
 * listeners supplied by the caller. getView reuses a cached holder when possible and hides the
 * delete icon. It then loads either the take_picture drawable or the image at bean.path through
 * Glide. The delete icon shows only for a real image, and only when show is true.
 * setOnImageClickListener and setOnDeleteClickListener must both be called before any tap, because
 * the click handlers read these lateinit fields directly.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.evsara.security.R
import com.evsara.security.bean.GridViewBean
import com.evsara.security.utils.AutoUtils

class GridViewAdapter(
    private val context: Context,
    private val list: ArrayList<GridViewBean>,
    private val show: Boolean
) : BaseAdapter() {
    private lateinit var onImageClickListener: OnImageClickListener
    private lateinit var deleteClickListener: OnDeleteClickListener

    interface OnImageClickListener {
        fun onImageClick(position: Int)
    }

    interface OnDeleteClickListener {
        fun onDeleteClick(position: Int)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        var holder: ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_grid_image_can_delete, parent, false)
            AutoUtils.auto(view)
            holder = ViewHolder()
            holder.image = view.findViewById(R.id.index_image)
            holder.delete = view.findViewById(R.id.iv_delete)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        val bean = list[position]
        // The icon is hidden on every bind because a recycled cell may still show it from an
        // earlier image entry.
        holder.delete.visibility=View.GONE
        // An entry with an empty uploadName gets the take_picture drawable and never a delete
        // icon, whatever show is.
        if (bean.uploadName == "") {
            Glide.with(context).load(R.drawable.take_picture).into(holder.image)
        } else {
            Glide.with(context).load(bean.path).into(holder.image)
            if (show) {
                holder.delete.visibility=View.VISIBLE
            }
        }
        // Both click handlers are rebound on every bind. A reused cell therefore reports its
        // current position, not the one it was created for.
        holder.delete.setOnClickListener {
            deleteClickListener.onDeleteClick(position)
        }
        holder.image.setOnClickListener {
            onImageClickListener.onImageClick(position)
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

    fun setOnDeleteClickListener(deleteClickListener: OnDeleteClickListener) {
        this.deleteClickListener = deleteClickListener
    }

    fun setOnImageClickListener(imageClickListener: OnImageClickListener) {
        this.onImageClickListener = imageClickListener
    }

    inner class ViewHolder {
        lateinit var image: ImageView
        lateinit var delete: ImageView
    }
}
