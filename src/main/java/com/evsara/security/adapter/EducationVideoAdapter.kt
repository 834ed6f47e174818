/*
 * Binds each EducationVideoBean in the list to a row inflated from item_education_video. The row's
 * five child views are cached in a ViewHolder stored as the view's tag, so findViewById runs only
 * when a row is first inflated and recycled rows reuse the holder. getCount and getItem read the
 * same list the adapter was built with, and getItemId is simply the position.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.evsara.security.R
import com.evsara.security.bean.EducationVideoBean

class EducationVideoAdapter(private val list: ArrayList<EducationVideoBean>, private val context: Context) : BaseAdapter(){
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var holder: ViewHolder
        lateinit var view: View
        if (convertView == null) {
            // Passing parent with attachToRoot false gives the row layout params from the ListView
            // while leaving attachment to the ListView itself.
            view = LayoutInflater.from(context).inflate(R.layout.item_education_video, parent, false)
            holder = ViewHolder()

            holder.imageView = view.findViewById(R.id.image_view)
            holder.videoName = view.findViewById(R.id.text_view1)
            holder.groupName = view.findViewById(R.id.text_view2)
            holder.createTime = view.findViewById(R.id.text_view3)
            holder.playCount = view.findViewById(R.id.text_view4)
            view.setTag(holder)
        } else {
            view = convertView
            holder = view.getTag() as ViewHolder
        }

        val bean = list[position]
        holder.videoName.setText(bean.video_name)
        holder.groupName.setText(bean.group_name)
        holder.createTime.setText(bean.create_time)
        // The play count is shown after a fixed label prefix rather than on its own.
        holder.playCount.setText("点播次数: ${bean.play_count}")

        // A new Glide request is issued on every bind, so a recycled row's image is replaced by
        // the current bean's cover instead of keeping the previous one.
        Glide.with(context).load(bean.image).into(holder.imageView)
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

    inner class ViewHolder{
        lateinit var imageView: ImageView
        lateinit var videoName: TextView
        lateinit var groupName: TextView
        lateinit var createTime: TextView
        lateinit var playCount: TextView
    }

}
