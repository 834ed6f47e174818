/*
 * Lists security staff as name and phone rows built from string maps keyed "name" and "tel", each
 * with a call icon. getView reuses rows through a tagged ViewHolder and sets a new click listener
 * on the icon on every bind, so the captured position always matches the row on screen. A tap
 * forwards that position to the listener given through setOnCallClickListener.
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

class SearchSecurityAdapter(private val context: Context, private val list:ArrayList<HashMap<String,String>>) : BaseAdapter() {
    private lateinit var onCallClickListener: OnCallClickListener

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder : ViewHolder
        val v : View
        if (convertView == null) {
            holder = ViewHolder()
            // Inflating with a null parent means the root layout params in the item layout are
            // ignored.
            v = LayoutInflater.from(context).inflate(R.layout.item_search_security, null)
            holder.name = v.findViewById(R.id.security_name)
            holder.tel = v.findViewById(R.id.security_tel)
            holder.call = v.findViewById(R.id.call)
            v.tag = holder
        }else{
            v = convertView
            holder = v.tag as ViewHolder
        }
        // A map missing a key yields null, and the TextView then shows empty text.
        holder.name.text = list[position]["name"]
        holder.tel.text = list[position]["tel"]
        holder.call.setOnClickListener{
            // The listener is lateinit, so setOnCallClickListener must be called before any icon
            // is tapped, or this access throws.
            onCallClickListener.onCallClick(position)
        }
        return v
    }

    fun setOnCallClickListener(onCallClickListener: OnCallClickListener) {
        this.onCallClickListener = onCallClickListener
    }

    override fun getItem(position: Int): HashMap<String,String> {
        return list[position]
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    inner class ViewHolder{
        lateinit var name : TextView
        lateinit var tel : TextView
        lateinit var call : ImageView
    }

    interface OnCallClickListener{
        fun onCallClick(position: Int)
    }
}
