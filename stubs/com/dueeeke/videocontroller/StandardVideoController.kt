// Stands in for DKPlayer's controller (com.dueeeke.videocontroller, not served): small working replacement, a
// layer over the VideoView with the video's title at the top; a tap plays or pauses the video.
package com.dueeeke.videocontroller

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.dueeeke.videoplayer.player.VideoView

class StandardVideoController(context: Context) : FrameLayout(context) {

    internal var player: VideoView? = null

    init {
        setOnClickListener { player?.toggle() }
    }

    // isLive: a live stream, which has no position to seek to (this controller has no seek bar either way)
    fun addDefaultControlComponent(title: String, isLive: Boolean) {
        val titleView = TextView(context)
        titleView.text = title
        titleView.setTextColor(Color.WHITE)
        titleView.setBackgroundColor(Color.argb(96, 0, 0, 0))
        val padding = (8 * resources.displayMetrics.density).toInt()
        titleView.setPadding(padding, padding, padding, padding)
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
    }
}
