/*
 * Lists group members in rows whose root view is cast to SwipeMenuLayout, each with check and
 * delete buttons. getView fills in name, telephone and company. It turns swiping on or off from
 * isSwipe, and it picks the name colour and check-button visibility from is_examine. A button tap
 * closes the row's swipe menu first, then calls CheckItem or DeleteItem with the row position.
 * setCheckListener and setDeleteListener must both be called before any tap.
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
import com.evsara.security.bean.GroupMemberBean
import com.mcxtzhang.swipemenulib.SwipeMenuLayout

class GroupMemberAdapter(private val context: Context, private val list: ArrayList<GroupMemberBean>,
                         private var isSwipe:Boolean) : BaseAdapter() {
    private lateinit var deleteListener: DeleteItem
    private lateinit var checkListener: CheckItem

    interface DeleteItem {
        fun delete(position: Int)
    }

    interface CheckItem {
        fun check(position: Int)
    }

    /**
     * Changing the flag affects only rows bound after this call. Rows already on screen keep their
     * old setting until getView runs for them again.
     */
    fun setSwipe(isSwipe:Boolean){
        this.isSwipe=isSwipe
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        var holder: ViewHolder
        if (convertView == null) {
            // The root of item_member must be a SwipeMenuLayout, because the view is cast to that
            // type further down.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_member, null)
            holder = ViewHolder()
            holder.employeeName = convertView.findViewById(R.id.employee_name)
            holder.employeeTel = convertView.findViewById(R.id.employee_tel)
            holder.employeeCompany = convertView.findViewById(R.id.employee_company)
            holder.check = convertView.findViewById(R.id.btn_check)
            holder.del = convertView.findViewById(R.id.btn_del)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        val bean: GroupMemberBean = list[position]
        holder.employeeName.text = bean.team_username
        holder.employeeTel.text = bean.telephone
        holder.employeeCompany.text = bean.company_name
        (convertView as SwipeMenuLayout).setSwipeEnable(isSwipe)

        // Only an is_examine of "1" gets employee_name_color and hides the check button. Any other
        // value, such as "0" or empty, gets colorAccent with the button shown. Both branches set
        // colour and visibility, so a recycled row never keeps the previous member's state.
        if(bean.is_examine=="1"){
            holder.employeeName.setTextColor(context.resources.getColor(R.color.employee_name_color))
            holder.check.visibility = View.GONE
        }else{
            holder.employeeName.setTextColor(context.resources.getColor(R.color.colorAccent))
            holder.check.visibility = View.VISIBLE
        }

        // quickClose collapses the open menu before the callback runs. The position passed is the
        // one captured when this row was last bound.
        holder.check.setOnClickListener {
            convertView.quickClose()
            checkListener.check(position)
        }
        holder.del.setOnClickListener {
            convertView.quickClose()
            deleteListener.delete(position)
        }
        return convertView
    }

    /**
     * Unlike the other adapters, this one narrows the return type so callers get a GroupMemberBean
     * without a cast.
     */
    override fun getItem(position: Int): GroupMemberBean {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return list.size
    }

    fun setDeleteListener(deleteListener: DeleteItem) {
        this.deleteListener = deleteListener
    }

    fun setCheckListener(checkListener: CheckItem) {
        this.checkListener = checkListener
    }

    inner class ViewHolder {
        lateinit var employeeName: TextView
        lateinit var employeeTel: TextView
        lateinit var employeeCompany: TextView
        lateinit var check: Button
        lateinit var del: Button
    }
}
