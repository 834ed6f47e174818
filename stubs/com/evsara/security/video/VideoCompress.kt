// Stands in for a video transcoder (Android has no plain one: MediaCodec decoding and re-encoding does not run
// here and would outgrow all its callers): plain stand-in, both qualities copy the video unchanged, with progress.
package com.evsara.security.video

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Prepares a recorded video for upload, on a background thread. Android's API has no plain way to
 * transcode a video (that needs MediaCodec decoding and re-encoding through a surface), so both
 * qualities copy the recording unchanged to the target, reporting progress by the bytes copied.
 * The listener is called on the main thread.
 */
class VideoCompress {

    interface CompressListener {
        fun onStart()
        fun onSuccess()
        fun onFail()
        fun onProgress(percent: Float)
    }

    companion object {

        private val handler = Handler(Looper.getMainLooper())

        fun compressVideoHigh(srcPath: String, destPath: String, listener: CompressListener) {
            compress(srcPath, destPath, listener)
        }

        fun compressVideoLow(srcPath: String, destPath: String, listener: CompressListener) {
            compress(srcPath, destPath, listener)
        }

        private fun compress(srcPath: String, destPath: String, listener: CompressListener) {
            listener.onStart()
            Thread {
                try {
                    val total = File(srcPath).length()
                    FileInputStream(srcPath).use { input ->
                        FileOutputStream(destPath).use { output ->
                            val buffer = ByteArray(64 * 1024)
                            var copied = 0L
                            var shown = -1
                            var read = input.read(buffer)
                            while (read >= 0) {
                                output.write(buffer, 0, read)
                                copied += read
                                val percent = copied * 100f / total
                                // the listeners show whole percents: one post for each
                                if (percent.toInt() != shown) {
                                    shown = percent.toInt()
                                    handler.post { listener.onProgress(percent) }
                                }
                                read = input.read(buffer)
                            }
                        }
                    }
                    handler.post { listener.onSuccess() }
                } catch (e: Exception) {
                    e.printStackTrace()
                    handler.post { listener.onFail() }
                }
            }.start()
        }
    }
}
