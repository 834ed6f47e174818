/*
 * The row binder that TreeViewAdapter picks for childless nodes: it fills the icon, name and type
 * from the node's FatherBean and indents the row by the node's depth. Glide loads the icon
 * asynchronously into the row's image view.
 */
package com.evsara.security.treeView

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evsara.security.R

/**
 * Draws a node without children (a device): its icon, name and type, indented by its depth.
 */
class ChildNodeBinder : TreeViewAdapter.NodeBinder<ChildNodeBinder.ViewHolder>() {
    override val layoutId: Int = R.layout.item_tree_child

    override fun accepts(node: TreeNode<*>): Boolean {
        return node.isLeaf
    }

    override fun provideViewHolder(itemView: View): ViewHolder {
        return ViewHolder(itemView)
    }

    override fun bindView(holder: ViewHolder, node: TreeNode<*>) {
        // The cast needs FatherBean content; a node holding any other type throws
        // ClassCastException here.
        val bean = node.getContent() as FatherBean
        holder.tvName.text = bean.name
        holder.tvType.text = bean.deviceType
        Glide.with(holder.itemView.context).load(bean.icon).into(holder.ivIcon)
        // 12dp of padding plus 20dp for each level
        val density = holder.itemView.resources.displayMetrics.density
        // The left padding is set again on every bind because a recycled row may come from another
        // depth; at level 2 with density 2 it is (12 + 40) × 2 = 104 px.
        holder.itemView.setPadding(((12 + 20 * node.level) * density).toInt(), holder.itemView.paddingTop,
            holder.itemView.paddingRight, holder.itemView.paddingBottom)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvType: TextView = itemView.findViewById(R.id.tv_type)
    }
}
