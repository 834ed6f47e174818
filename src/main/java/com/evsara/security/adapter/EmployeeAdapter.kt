/*
 * Renders EmployeeBean rows from item_employee, where each row root is cast to a SwipeMenuLayout
 * holding check and delete buttons behind a swipe, plus info and log buttons. Each button forwards
 * the row position to one of four callback interfaces that the host registers through the matching
 * setter. Rows are recycled through a ViewHolder kept in the view tag. Because all four listeners
 * are lateinit, every setter must be called before the user can tap its button, otherwise the
 * click throws UninitializedPropertyAccessException.
 */
package com.evsara.security.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.bean.EmployeeBean
import com.mcxtzhang.swipemenulib.SwipeMenuLayout
import com.zhy.autolayout.AutoLinearLayout

class EmployeeAdapter(
    private val list: ArrayList<EmployeeBean>,
    private val context: Context,
    private val isCompany: Boolean,
    private val rules: List<String>,
    private val roleType: String
) : BaseAdapter() {

    private lateinit var checkListener: CheckItem
    private lateinit var deleteListener: DeleteItem
    private lateinit var onInfoClickListener: OnInfoClickListener
    private lateinit var onLogClickListener: OnLogClickListener

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        val view: View
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_employee, null)
            holder = ViewHolder()

            holder.employeeName = view.findViewById(R.id.employee_name)
            holder.employeeTypes = view.findViewById(R.id.employee_types)
            holder.employeeType = view.findViewById(R.id.employee_type)
            holder.employeeTel = view.findViewById(R.id.employee_tel)
            holder.check = view.findViewById(R.id.btn_check)
            holder.del = view.findViewById(R.id.btn_del)
            holder.info = view.findViewById(R.id.btn_info)
            holder.log = view.findViewById(R.id.btn_log)
            holder.buttons = view.findViewById(R.id.ll_buttons)
            holder.employeeColor = view.findViewById(R.id.employee_color)

            view.setTag(holder)
        } else {
            view = convertView
            holder = view.getTag() as ViewHolder
        }

        val bean = list.get(position)
        // Color codes map as 1 to red, 2 to yellow, and any other value, including 0 or negatives,
        // to green; only the employeeColor text takes this color.
        val color = context.resources.getColor(
            when (bean.color) {
                1 -> {
                    R.color.red
                }
                2 -> {
                    R.color.yellow
                }
                else -> {
                    R.color.green
                }
            }
        )
        holder.employeeColor.setTextColor(color)
        holder.employeeName.setText(bean.name)
        holder.employeeTypes.setText(bean.types)
        // An empty type string is replaced with a fixed placeholder so the cell is never blank.
        holder.employeeType.setText(if (bean.type != "") bean.type else "无")
        holder.employeeTel.setText(bean.tel)
        // setFlags replaces the whole paint flag set with underline only, which clears
        // anti-aliasing, so the next line turns it back on.
        holder.employeeTel.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG)
        holder.employeeTel.getPaint().setAntiAlias(true)
        // The number is read from the TextView at click time, not from bean.tel, so it matches
        // whatever this recycled row currently shows; ACTION_DIAL only opens the dialer with the
        // number filled in.
        holder.employeeTel.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            val data: Uri = Uri.parse("tel:${holder.employeeTel.text}")
            intent.setData(data)
            context.startActivity(intent)
        }
        // isCompany is fixed for the adapter, so every row gets the same swipe setting even though
        // this branch never re-enables swiping.
        if (!isCompany) {
            (view as SwipeMenuLayout).setSwipeEnable(false)
        }

        // Listeners are reassigned on every bind so the captured position follows the current bean
        // rather than the position the recycled view was first built for; quickClose collapses the
        // swipe menu before the callback runs.
        holder.check.setOnClickListener {
            ((view as SwipeMenuLayout)).quickClose()
            checkListener.check(position)
        }
        holder.del.setOnClickListener {
            ((view as SwipeMenuLayout)).quickClose()
            deleteListener.delete(position)
        }
        // Info and log clicks leave the swipe menu as it is and only report the position.
        holder.info.setOnClickListener {
            onInfoClickListener.infoClickListener(position)
        }
        holder.log.setOnClickListener {
            onLogClickListener.logClickListener(position)
        }
        return view
    }

    /**
     * The return type is narrowed to EmployeeBean so callers get a typed item without casting.
     */
    override fun getItem(position: Int): EmployeeBean {
        return list.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return list.size
    }

    /**
     * Each setter must be called once before rows are clicked; calling it again replaces the
     * earlier listener for all rows.
     */
    fun setDeleteListener(deleteListener: DeleteItem) {
        this.deleteListener = deleteListener
    }

    fun setCheckListener(checkListener: CheckItem) {
        this.checkListener = checkListener
    }

    fun setInfoClickListener(onInfoClickListener: OnInfoClickListener) {
        this.onInfoClickListener = onInfoClickListener
    }

    fun setOnLogClickListener(onLogClickListener: OnLogClickListener) {
        this.onLogClickListener = onLogClickListener
    }

    /**
     * Each callback receives the adapter position, which indexes the list passed to the
     * constructor.
     */
    interface CheckItem {
        fun check(position: Int)
    }

    interface DeleteItem {
        fun delete(position: Int)
    }

    interface OnInfoClickListener {
        fun infoClickListener(position: Int)
    }

    interface OnLogClickListener {
        fun logClickListener(position: Int)
    }

    /**
     * Holds the row's child views after the first inflate; buttons is filled in but not read
     * during binding.
     */
    inner class ViewHolder {
        lateinit var employeeName: TextView
        lateinit var employeeTypes: TextView
        lateinit var employeeType: TextView
        lateinit var employeeTel: TextView
        lateinit var check: Button
        lateinit var del: Button
        lateinit var info: Button
        lateinit var log: Button
        lateinit var buttons: AutoLinearLayout
        lateinit var employeeColor: TextView
    }
}
