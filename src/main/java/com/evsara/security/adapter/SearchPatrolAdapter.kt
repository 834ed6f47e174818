/*
 * Fills one list row for each patrol sign-in record, showing the person, the patrol point, the
 * sign time and a yes/no label for the out-people flag. getView inflates a row only when no
 * recycled view is passed in, caches its four text views in a ViewHolder kept as the view's tag,
 * then rebinds every field from the bean at that position. getCount, getItem and getItemId all
 * read the same constructor list.
 */
package com.evsara.security.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.bean.SearchPatrolBean

class SearchPatrolAdapter(private val context: Context, private val list: ArrayList<SearchPatrolBean>) : BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view : View
        val holder : ViewHolder
        // A null convertView means there is no recycled row, so the layout is inflated and its
        // views are looked up once and cached in the tag.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_search_patrol, parent, false)
            holder = ViewHolder()
            holder.personName = view.findViewById(R.id.person_name)
            holder.patrolName = view.findViewById(R.id.patrol_name)
            holder.signTime = view.findViewById(R.id.sign_in_time)
            holder.isOutPeople = view.findViewById(R.id.is_out_people)
            view.tag = holder
        }else{
            view = convertView
            holder = view.tag as ViewHolder
        }
        val bean = list[position]
        // Rows with a sign-in image get a leading marker icon
        val dw : Drawable? = if (bean.sign_img!=""){
            val dw = context.resources.getDrawable(R.drawable.before_text)
            // setCompoundDrawables draws by the drawable's own bounds, so without this the icon
            // would have zero size.
            dw.setBounds(0, 0, dw.minimumWidth, dw.minimumHeight)
            dw
        }else{
            null
        }

        // Label text is chosen from the boolean flag, giving the yes label for true and the no
        // label for false.
        holder.isOutPeople.text = if (bean.is_out_people) {
            "是"
        }else{
            "否"
        }
        holder.personName.text = bean.name
        // A null drawable is passed on purpose for rows without an image, clearing any icon left
        // on a recycled row.
        holder.personName.setCompoundDrawables(dw,null,null,null)
        holder.patrolName.text = bean.patrol_point_name
        holder.signTime.text = bean.sign_time

        return view
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getItemId(position: Int): Long {
        // The id is just the position, so it changes when items are inserted or removed.
        return position.toLong()
    }

    private inner class ViewHolder {
        lateinit var personName : TextView
        lateinit var patrolName : TextView
        lateinit var signTime : TextView
        lateinit var isOutPeople : TextView
    }
}
