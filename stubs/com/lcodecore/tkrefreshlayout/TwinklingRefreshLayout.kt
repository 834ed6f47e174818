// Stands in for com.lcodecore.tkrefreshlayout (not served): small working replacement, a FrameLayout whose
// content follows the finger; a pull down from the top calls onRefresh, a pull up at the bottom onLoadMore.
package com.lcodecore.tkrefreshlayout

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout

open class TwinklingRefreshLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var listener: RefreshListenerAdapter? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    // how far (px) the finger has to pull before the release counts
    private val pullDistance = 60 * resources.displayMetrics.density
    private var downY = 0f
    // 1 while pulling down, -1 while pulling up, 0 otherwise
    private var pulling = 0

    fun setOnRefreshListener(listener: RefreshListenerAdapter) {
        this.listener = listener
    }

    fun finishRefreshing() {
        resetContent()
    }

    fun finishLoadmore() {
        resetContent()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                pulling = 0
            }
            MotionEvent.ACTION_MOVE -> pulling = pullDirection(ev.y - downY)
        }
        return pulling != 0
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val dy = ev.y - downY
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                pulling = 0
            }
            MotionEvent.ACTION_MOVE -> {
                if (pulling == 0) pulling = pullDirection(dy)
                if (pulling != 0) getChildAt(0)?.translationY =
                    if (pulling > 0) maxOf(dy, 0f) / 2 else minOf(dy, 0f) / 2
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val pulled = pulling
                pulling = 0
                resetContent()
                if (ev.actionMasked == MotionEvent.ACTION_UP) {
                    if (pulled > 0 && dy >= pullDistance) listener?.onRefresh(this)
                    else if (pulled < 0 && -dy >= pullDistance) listener?.onLoadMore(this)
                }
            }
        }
        return true
    }

    private fun pullDirection(dy: Float): Int {
        val content = getChildAt(0) ?: return 0
        return when {
            dy > touchSlop && !canScroll(content, -1) -> 1
            dy < -touchSlop && !canScroll(content, 1) -> -1
            else -> 0
        }
    }

    // the content scrolls if it, or any shown view inside it, can still scroll that way
    private fun canScroll(view: View, direction: Int): Boolean {
        if (view.visibility != View.VISIBLE) return false
        if (view.canScrollVertically(direction)) return true
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                if (canScroll(view.getChildAt(i), direction)) return true
            }
        }
        return false
    }

    private fun resetContent() {
        val content = getChildAt(0) ?: return
        if (content.translationY != 0f) content.animate().translationY(0f).setDuration(200).start()
    }
}
