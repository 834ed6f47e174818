package com.evsara.security.audio

import android.media.MediaRecorder
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Records the voice note with MediaRecorder into a new file of the given folder; one recorder for
 * the whole app.
 */
class AudioBusiness private constructor(private val dir: String) {

    private var recorder: MediaRecorder? = null

    /**
     * The file of the last recording started, null before the first one.
     */
    var currentFilePath: String? = null
        private set

    fun prepareAudio() {
        val folder = File(dir)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        val file = File(folder, UUID.randomUUID().toString() + ".m4a")
        currentFilePath = file.absolutePath
        // kept before prepare, so that a failed prepare releases it
        val recorder = MediaRecorder()
        this.recorder = recorder
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setOutputFile(file.absolutePath)
            recorder.prepare()
            recorder.start()
        } catch (e: IOException) {
            e.printStackTrace()
            release()
        }
    }

    fun stop() {
        try {
            recorder?.stop()
        } catch (e: RuntimeException) {
            // stop right after start has no audio to write
            e.printStackTrace()
        }
        release()
    }

    fun release() {
        recorder?.release()
        recorder = null
    }

    companion object {
        private var instance: AudioBusiness? = null

        fun getInstance(dir: String): AudioBusiness {
            if (instance == null) {
                instance = AudioBusiness(dir)
            }
            return instance!!
        }
    }
}
