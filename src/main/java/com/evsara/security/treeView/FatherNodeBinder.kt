package com.evsara.security.treeView

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsara.security.R

/**
 * Draws a node that has children (a tag group or a room): an arrow, turned when the node is
 * open, and its name, indented by its depth.
 */
class FatherNodeBinder(private val context: Context) : TreeViewAdapter.NodeBinder<FatherNodeBinder.ViewHolder>() {
    override val layoutId: Int = R.layout.item_tree_father

    override fun accepts(node: TreeNode<*>): Boolean {
        return !node.isLeaf
    }

    override fun provideViewHolder(itemView: View): ViewHolder {
        return ViewHolder(itemView)
    }

    override fun bindView(holder: ViewHolder, node: TreeNode<*>) {
        val bean = node.getContent() as FatherBean
        holder.tvName.text = bean.name
        holder.ivArrow.rotation = if (node.isExpand) 90f else 0f
        // 12dp of padding plus 20dp for each level
        val density = context.resources.displayMetrics.density
        holder.itemView.setPadding(((12 + 20 * node.level) * density).toInt(), holder.itemView.paddingTop,
            holder.itemView.paddingRight, holder.itemView.paddingBottom)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivArrow: ImageView = itemView.findViewById(R.id.iv_arrow)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
    }
}
