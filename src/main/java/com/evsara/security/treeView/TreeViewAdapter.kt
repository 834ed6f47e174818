package com.evsara.security.treeView

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A plain expandable tree over RecyclerView. The top nodes show first, closed. A click on a row
 * goes to the listener first; unless it returns true, a node with children then opens or closes.
 * Each row is drawn by the first binder that accepts its node.
 */
class TreeViewAdapter(private val roots: List<TreeNode<*>>, private val binders: List<NodeBinder<*>>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val displayNodes = ArrayList<TreeNode<*>>(roots)
    private var onTreeNodeListener: OnTreeNodeListener? = null

    interface OnTreeNodeListener {
        /**
         * Returns true when the click is handled, so the node is not opened or closed.
         */
        fun onClick(node: TreeNode<*>, holder: RecyclerView.ViewHolder): Boolean

        /**
         * Shows on the row of holder that its node opens (isExpand true) or closes.
         */
        fun onToggle(isExpand: Boolean, holder: RecyclerView.ViewHolder)
    }

    /**
     * Draws the rows of the nodes that it accepts.
     */
    abstract class NodeBinder<VH : RecyclerView.ViewHolder> {
        abstract val layoutId: Int
        abstract fun accepts(node: TreeNode<*>): Boolean
        abstract fun provideViewHolder(itemView: View): VH
        abstract fun bindView(holder: VH, node: TreeNode<*>)
    }

    fun setOnTreeNodeListener(onTreeNodeListener: OnTreeNodeListener) {
        this.onTreeNodeListener = onTreeNodeListener
    }

    override fun getItemViewType(position: Int): Int {
        val node = displayNodes[position]
        return binders.indexOfFirst { it.accepts(node) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binder = binders[viewType]
        val itemView = LayoutInflater.from(parent.context).inflate(binder.layoutId, parent, false)
        val holder = binder.provideViewHolder(itemView)
        itemView.setOnClickListener {
            val position = holder.adapterPosition
            if (position == RecyclerView.NO_POSITION) {
                return@setOnClickListener
            }
            val node = displayNodes[position]
            val handled = onTreeNodeListener?.onClick(node, holder) ?: false
            if (!handled && !node.isLeaf) {
                // The listener may have closed nodes above this one, so the row is looked up again
                toggle(node, displayNodes.indexOf(node))
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        @Suppress("UNCHECKED_CAST")
        val binder = binders[holder.itemViewType] as NodeBinder<RecyclerView.ViewHolder>
        binder.bindView(holder, displayNodes[position])
    }

    override fun getItemCount(): Int {
        return displayNodes.size
    }

    /**
     * Closes the other open nodes under the same parent as node (for a top node, the other top
     * nodes).
     */
    fun collapseBrotherNode(node: TreeNode<*>) {
        val brothers = node.parent?.childList ?: roots
        for (brother in brothers) {
            if (brother === node || !brother.isExpand) {
                continue
            }
            val position = displayNodes.indexOf(brother)
            collapse(brother, position)
            // Binding the row again turns its arrow back
            notifyItemChanged(position)
        }
    }

    private fun toggle(node: TreeNode<*>, position: Int) {
        if (node.isExpand) {
            collapse(node, position)
        } else {
            expand(node, position)
        }
    }

    private fun expand(node: TreeNode<*>, position: Int) {
        node.isExpand = true
        displayNodes.addAll(position + 1, node.childList)
        notifyItemRangeInserted(position + 1, node.childList.size)
    }

    /**
     * Removes every row shown under node and closes all of its descendants, so that it opens
     * again on its children only.
     */
    private fun collapse(node: TreeNode<*>, position: Int) {
        val count = shownBelow(node)
        closeAll(node)
        displayNodes.subList(position + 1, position + 1 + count).clear()
        notifyItemRangeRemoved(position + 1, count)
    }

    private fun shownBelow(node: TreeNode<*>): Int {
        return if (!node.isExpand) 0 else node.childList.sumOf { 1 + shownBelow(it) }
    }

    private fun closeAll(node: TreeNode<*>) {
        node.isExpand = false
        node.childList.forEach { closeAll(it) }
    }
}
