/*
 * Low-quality compression listener for CompanyFeedBackActivity whose body matches this package's
 * VideoHighCompressListener step for step, so a change to one usually belongs in both. On success
 * it deletes the raw recording, sets new upload names, saves a frame of video0.mp4 as
 * videoFirstName and shows it on get_video. It then sets checkList entries 1 and 2 to false.
 */
package com.evsara.security.activity.company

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

class VideoLowCompressListener(
    private val dialog: AlertDialog,
    private val activity: CompanyFeedBackActivity,
    private val format: SimpleDateFormat,
    private val retriever: MediaMetadataRetriever
) : VideoCompress.CompressListener {
    override fun onStart() {}
    override fun onSuccess() {
        dialog.findViewById<NumberProgressBar>(R.id.progressBar).progress = 100

        dialog.dismiss()
        File(activity.videoName).delete()
        // The two names are built from separate clock reads and separate random numbers below
        // 9999.
        activity.upVideoFileName = format.format(Date(System.currentTimeMillis()))+Random().nextInt(9999)+".mp4"
        activity.videoFirstUpName = format.format(Date(System.currentTimeMillis()))+Random().nextInt(9999)+".jpg"
        retriever.setDataSource(activity.filePath+"video0.mp4")//第一帧视频缩略图

        val frame: Bitmap? = retriever.frameAtTime//获得视频第一帧的Bitmap对象

        val file = File(activity.filePath+activity.videoFirstName)

        val fos = FileOutputStream(file)


        frame?.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        fos.flush()
        fos.close()
        activity.findViewById<ImageView>(R.id.get_video).setImageBitmap(frame)
        activity.checkList[1] = false
        // These run last, so they are skipped if any earlier step throws.
        activity.checkList[2] = false
    }

    override fun onFail() {
        dialog.dismiss()
        Toast.makeText(activity, "视频压缩失败，请重新拍摄！", Toast.LENGTH_SHORT).show()
    }

    override fun onProgress(percent: Float) {
        dialog.findViewById<NumberProgressBar>(R.id.progressBar).progress = percent.toInt()
    }
}
