/*
 * Binds a list of ExamBean records to item_exam rows, one row per list element. getView inflates
 * and scales a row only when no recycled view is passed in. It caches the row's four TextViews in
 * a ViewHolder stored in the view's tag, then fills them from the bean at that position. getCount,
 * getItem and getItemId all read the same list, and the position doubles as the item id.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.bean.ExamBean
import com.evsara.security.utils.AutoUtils

class ExamAdapter(private val context: Context, private var list: ArrayList<ExamBean>) : BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        var holder: ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_exam, parent, false)
            AutoUtils.auto(view)
            holder = ViewHolder()
            holder.examName = view.findViewById(R.id.tv_exam_name)
            holder.examScore = view.findViewById(R.id.tv_exam_score)
            holder.examStartTime = view.findViewById(R.id.tv_exam_start_time)
            holder.examEndTime = view.findViewById(R.id.tv_exam_end_time)
            view.tag = holder
        } else {
            view = convertView
            // A recycled view must still carry the ViewHolder set when it was inflated, or this
            // cast fails.
            holder = view.tag as ViewHolder
        }

        val bean = list[position]
        holder.apply {
            examName.text = bean.paper_name
            // Only a test_crete_time of exactly "0" shows the fixed label. Any other value,
            // including an empty string, shows test_score.
            examScore.text = if (bean.test_crete_time=="0") "未参加" else bean.test_score
            examStartTime.text = bean.start_time
            examEndTime.text = bean.end_time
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

    inner class ViewHolder {
        lateinit var examName: TextView
        lateinit var examScore: TextView
        lateinit var examStartTime: TextView
        lateinit var examEndTime: TextView
    }

}
