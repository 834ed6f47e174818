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

/**
 * Backs a list of education videos. Each row shows name, group, creation time, play count and a
 * cover image.
 */
class EducationVideoAdapter(private val list: ArrayList<EducationVideoBean>, private val context: Context) : BaseAdapter(){
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var holder: ViewHolder
        lateinit var view: View
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_education_video, parent, false)
            holder = ViewHolder()

            holder.imageView = view.findViewById(R.id.image_view)
            holder.textView1 = view.findViewById(R.id.text_view1)
            holder.textView2 = view.findViewById(R.id.text_view2)
            holder.textView3 = view.findViewById(R.id.text_view3)
            holder.textView4 = view.findViewById(R.id.text_view4)
            view.setTag(holder)
        } else {
            view = convertView
            // Recycled rows carry their ViewHolder as the tag, so the view lookups run once per
            // inflated row.
            holder = view.getTag() as ViewHolder
        }

        val singleordersBean = list[position]
        holder.textView1.setText(singleordersBean.video_name)
        holder.textView2.setText(singleordersBean.group_name)
        holder.textView3.setText(singleordersBean.create_time)
        holder.textView4.setText("点播次数: ${singleordersBean.play_count}")

        // Glide replaces any earlier load on this ImageView, so a recycled row does not keep the
        // previous item's cover.
        Glide.with(context).load(singleordersBean.image).into(holder.imageView)
        return view
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are plain positions and change when the list changes.
        return position.toLong()
    }

    override fun getCount(): Int {
        return list.size
    }

    inner class ViewHolder{
        lateinit var imageView: ImageView
        lateinit var textView1: TextView
        lateinit var textView2: TextView
        lateinit var textView3: TextView
        lateinit var textView4: TextView
    }

}
