/*
 * onProgress drives the dialog's NumberProgressBar, and onSuccess finishes the job. It deletes the
 * raw recording at videoName, sets fresh upload names on InfoUploadActivity, and writes a frame of
 * the compressed video0.mp4 under filePath to videoFirstName, then shows it on add_video. If
 * reading that file throws a RuntimeException, the compressed file is deleted and both upload
 * names are emptied, so the form has no video to send.
 */
package com.evsara.security.activity

import android.app.AlertDialog
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.widget.ImageView
import android.widget.Toast

import com.daimajia.numberprogressbar.NumberProgressBar
import com.evsara.security.R
import com.evsara.security.video.VideoCompress

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random

/**
 * InfoUploadActivity's video compression listener, as its police and company forms: shows the
 * progress, and on success removes the recording, names the video and its first frame for upload,
 * saves that frame and shows it.
 */
class VideoHighCompressListener(private val dialog: AlertDialog, private val activity: InfoUploadActivity,
                                private val format: SimpleDateFormat, private val retriever: MediaMetadataRetriever) : VideoCompress.CompressListener {
    override fun onStart() {
    }

    override fun onSuccess() {
        dialog.findViewById<NumberProgressBar>(R.id.progressBar)!!.progress = 100
        dialog.dismiss()
        File(activity.videoName).delete()
        // Each name is the formatted time plus its own random number from 0 to 9998, so the mp4
        // and jpg names need not share a suffix.
        activity.upVideoFileName = format.format(Date(System.currentTimeMillis())) + Random().nextInt(9999) + ".mp4"
        activity.videoFirstUpName = format.format(Date(System.currentTimeMillis())) + Random().nextInt(9999) + ".jpg"
        try {
            retriever.setDataSource(activity.filePath + "video0.mp4")
            val bitmap = retriever.frameAtTime
            val fos = FileOutputStream(File(activity.filePath + activity.videoFirstName))
            // With no frame nothing is written, which leaves an empty jpg and a cleared image.
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()
            activity.findViewById<ImageView>(R.id.add_video)!!.setImageBitmap(bitmap)
        } catch (e: RuntimeException) {
            File(activity.filePath + "video0.mp4").delete()
            activity.upVideoFileName = ""
            activity.videoFirstUpName = ""
            Toast.makeText(activity, "拍摄时间太短，请重新拍摄！", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFail() {
        dialog.dismiss()
        Toast.makeText(activity, "视频压缩失败，请重新拍摄！", Toast.LENGTH_SHORT).show()
    }

    override fun onProgress(percent: Float) {
        // The percent is truncated, so 42.9 shows as 42.
        dialog.findViewById<NumberProgressBar>(R.id.progressBar)!!.progress = percent.toInt()
    }
}

/**
 * The low-quality compression is handled the same way.
 */
typealias VideoLowCompressListener = VideoHighCompressListener
