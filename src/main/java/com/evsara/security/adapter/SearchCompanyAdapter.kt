/*
 * A ListView adapter over a list of company records, each a map of strings; each row shows the
 * record's "name" entry, and a tap on its navigation view hands the row's position to the
 * listener. getView inflates a row and looks up its views only when no recycled row is offered.
 * Otherwise it takes the ViewHolder stored in the recycled row's tag, so the lookups are not
 * repeated.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.evsara.security.R

/**
 * Company search results on the map, each with a button that asks for navigation to it.
 */
class SearchCompanyAdapter(private val context: Context, private val list:ArrayList<HashMap<String,String>>) : BaseAdapter() {
    /**
     * Must be set through setOnNavigationClickListener before any navigation button is tapped.
     */
    private lateinit var onNavigationClickListener: OnNavigationClickListener

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder : ViewHolder
        val v : View
        if (convertView == null) {
            holder = ViewHolder()
            v = LayoutInflater.from(context).inflate(R.layout.item_search_company, null)
            holder.name = v.findViewById(R.id.company_name)
            holder.navigation = v.findViewById(R.id.navigation)
            v.tag = holder
        }else{
            v = convertView
            holder = v.tag as ViewHolder
        }
        holder.name.text = list[position]["name"]
        // The click handler is replaced on every bind because a recycled row now stands for
        // another record, and the lambda captures this call's position: a row first bound at 0 and
        // reused for position 7 reports 7.
        holder.navigation.setOnClickListener{
            onNavigationClickListener.onNavigationClick(position)
        }
        return v
    }

    fun setOnNavigationClickListener(onNavigationClickListener: OnNavigationClickListener) {
        this.onNavigationClickListener = onNavigationClickListener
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
        lateinit var navigation : TextView
    }

    interface OnNavigationClickListener{
        fun onNavigationClick(position: Int)
    }
}
