package com.evsara.security.voice

import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.evsara.security.audio.MediaBusiness
import java.util.Timer
import kotlin.concurrent.timerTask

/**
 * Button that plays the voice note at playPath and counts the seconds while it plays; a second tap
 * stops it.
 */
class VoiceButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {

    var playPath = ""

    private var timer: Timer? = null
    private var seconds = 0
    private val label: CharSequence = text

    init {
        setOnClickListener {
            if (timer != null) {
                timerCancel()
                return@setOnClickListener
            }
            seconds = 0
            text = "播放中 0\""
            timer = Timer().apply {
                schedule(timerTask {
                    post {
                        if (timer != null) {
                            seconds++
                            text = "播放中 $seconds\""
                        }
                    }
                }, 1000, 1000)
            }
            MediaBusiness.playSound(playPath, MediaPlayer.OnCompletionListener { timerCancel() })
        }
    }

    /**
     * Stops the count and the playing note, and shows the button's own text again.
     */
    fun timerCancel() {
        timer?.cancel()
        timer = null
        text = label
        if (MediaBusiness.isPlaying()) {
            MediaBusiness.pause()
        }
    }
}
