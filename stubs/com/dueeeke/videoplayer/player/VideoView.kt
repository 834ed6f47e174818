// Stands in for DKPlayer (com.dueeeke; with the native ijkplayer, not served): small working replacement, a
// player view that plays the url through Android's own VideoView (MediaPlayer), pauses and resumes with the
// screen and shows its controller on top. It has no full-screen mode.
package com.dueeeke.videoplayer.player

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import com.dueeeke.videocontroller.StandardVideoController

class VideoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val player = android.widget.VideoView(context)
    private var url = ""
    // playing when the screen paused it, so resume() starts it again
    private var pausedWhilePlaying = false

    val isFullScreen = false

    init {
        addView(player, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun setUrl(url: String) {
        this.url = url
    }

    fun setVideoController(controller: StandardVideoController) {
        controller.player = this
        addView(controller, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun start() {
        player.setVideoURI(Uri.parse(url))
        player.start()
    }

    fun pause() {
        pausedWhilePlaying = player.isPlaying
        player.pause()
    }

    fun resume() {
        if (pausedWhilePlaying) player.start()
        pausedWhilePlaying = false
    }

    fun stopFullScreen() {}

    fun release() {
        player.stopPlayback()
    }

    // play or pause, for the controller
    internal fun toggle() {
        if (player.isPlaying) player.pause() else player.start()
    }
}
