package com.evsara.security.audio

import android.media.MediaPlayer
import java.io.IOException

/**
 * Plays a voice note (a local file or a url) with one MediaPlayer for the whole app.
 */
class MediaBusiness {
    companion object {
        private var player: MediaPlayer? = null

        /**
         * Stops what is playing and plays the given path; onCompletion runs when it ends or fails.
         */
        fun playSound(path: String, onCompletion: MediaPlayer.OnCompletionListener) {
            release()
            val mediaPlayer = MediaPlayer()
            player = mediaPlayer
            mediaPlayer.setOnCompletionListener(onCompletion)
            mediaPlayer.setOnErrorListener { mp, _, _ ->
                onCompletion.onCompletion(mp)
                true
            }
            mediaPlayer.setOnPreparedListener { it.start() }
            try {
                mediaPlayer.setDataSource(path)
                mediaPlayer.prepareAsync()
            } catch (e: IOException) {
                e.printStackTrace()
                onCompletion.onCompletion(mediaPlayer)
            }
        }

        fun isPlaying(): Boolean {
            return player?.isPlaying ?: false
        }

        fun pause() {
            player?.pause()
        }

        fun release() {
            player?.release()
            player = null
        }
    }
}
