package com.evsara.security.treeView

/**
 * One node of the tree that TreeViewAdapter shows: its content, its children and whether it is
 * open.
 */
class TreeNode<T>(private val content: T) {
    var parent: TreeNode<*>? = null
        private set
    val childList = ArrayList<TreeNode<*>>()
    var isExpand = false

    val isLeaf: Boolean
        get() = childList.isEmpty()

    /**
     * Depth in the tree, 0 for a top node.
     */
    val level: Int
        get() = parent?.let { it.level + 1 } ?: 0

    fun getContent(): T {
        return content
    }

    fun addChild(node: TreeNode<*>) {
        node.parent = this
        childList.add(node)
    }
}
