/*
 * Binds grid cells from a list of string-keyed maps. Each entry's "IMAGE" resource id and "TEXT"
 * label fill an inflated cell. A red marker shows only for the two labels tested in getView, and
 * only when their "check" flag is true. Cells are reused through the ViewHolder kept in each
 * view's tag, so getView must reset every field it may have changed in an earlier bind.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.evsara.security.R

class MainGridAdapter : BaseAdapter {

    private val context:Context
    private val list :ArrayList<HashMap<String,Any>>

    constructor(context: Context, list: ArrayList<HashMap<String,Any>>){
        this.context = context
        this.list = list
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        var view:View
        val holder:ViewHolder

        if (convertView==null){

            view = LayoutInflater.from(context).inflate(R.layout.item_grid_view,null)

            holder = ViewHolder()

            holder.imageView = view.findViewById(R.id.index_image)
            holder.textView = view.findViewById(R.id.index_text)
            holder.red = view.findViewById(R.id.red_point)

            view.setTag(holder)

        }else{

            view = convertView
            holder = view.getTag() as ViewHolder

        }
        holder.imageView.setImageResource(list[position]["IMAGE"] as Int)
        holder.textView.text = list[position]["TEXT"] as String

        // Hidden first because a recycled cell may still show the marker left from an earlier
        // position.
        holder.red.visibility = View.GONE

        // Entries with either label must carry a Boolean under "check"; the cast fails if that key
        // is missing or holds another type.
        if (list[position]["TEXT"]=="任务"||list[position]["TEXT"]=="消息"){

            if (list[position]["check"] as Boolean){
                holder.red.visibility = View.VISIBLE
            }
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

    class ViewHolder{
        lateinit var imageView:ImageView
        lateinit var textView: TextView
        lateinit var red:ImageView
    }
}
