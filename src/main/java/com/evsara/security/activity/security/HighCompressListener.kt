/*
 * Shows a video compression job's progress in the dialog's progress bar and acts on how it ends.
 * On success it deletes the file at the activity's videoName, gives the activity a new upload
 * name, and shows the first frame of filePath + "video0.mp4" in the add_video image. On failure it
 * closes the dialog and asks the user to record again. The dialog must contain a NumberProgressBar
 * with id progressBar.
 */
package com.evsara.security.activity.security

import android.app.AlertDialog
import android.media.MediaMetadataRetriever
import android.widget.ImageView
import android.widget.Toast

import com.daimajia.numberprogressbar.NumberProgressBar
import com.evsara.security.R
import com.evsara.security.video.VideoCompress

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random

class HighCompressListener(private val dialog: AlertDialog, private val activity: MissionDealActivity
                           , private val format: SimpleDateFormat, private val retriever: MediaMetadataRetriever): VideoCompress.CompressListener {
    override fun onSuccess() {
        // Sets the bar to 100 before dismissing, since the last onProgress value may be below 100.
        dialog.findViewById<NumberProgressBar>(R.id.progressBar).progress = 100
        dialog.dismiss()
        File(activity.videoName).delete()  //删除视频缓存文件
        // The name is the formatted time followed by nextInt(9999), which is 0 to 9998 with no
        // zero padding, so 42 adds just "42" before ".mp4".
        activity.upVideoFileName = format.format(Date(System.currentTimeMillis())) +
                Random().nextInt(9999) + ".mp4"
        try {
            retriever.setDataSource(activity.filePath + "video0.mp4")
            val bitmap = retriever.frameAtTime
            activity.findViewById<ImageView>(R.id.add_video).setImageBitmap(bitmap)
        }catch (e: RuntimeException){
            // If the frame cannot be read, the name set above is cleared and the user is told the
            // recording was too short.
            activity.upVideoFileName = ""
            Toast.makeText(activity, "拍摄时间太短，请重新拍摄！",Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFail() {
        dialog.dismiss()
        Toast.makeText(activity, "视频压缩失败，请重新拍摄！", Toast.LENGTH_SHORT).show()
    }

    override fun onProgress(percent: Float) {
        // toInt() drops the fraction, so 99.7 shows as 99.
        dialog.findViewById<NumberProgressBar>(R.id.progressBar).progress = percent.toInt()
    }

    override fun onStart() {

    }
}
