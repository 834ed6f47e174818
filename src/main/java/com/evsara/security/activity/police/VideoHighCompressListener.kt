/*
 * Reports one VideoCompress run for CompanyAssessActivity in a progress dialog: onProgress moves
 * the dialog's bar, and onFail closes it with a toast. onSuccess closes it, deletes the file at
 * videoName and names the upload files. It then saves the first frame of filePath + "video0.mp4"
 * as a JPEG and shows it in the form's video_add image. Throughout, it writes the activity's
 * upVideoFileName and videoFirstUpName.
 */
package com.evsara.security.activity.police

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

class VideoHighCompressListener(val dialog: AlertDialog,val activity:CompanyAssessActivity,private val df:SimpleDateFormat,val media:MediaMetadataRetriever) : VideoCompress.CompressListener {
    override fun onStart() {
    }

    override fun onSuccess() {
        dialog.findViewById<NumberProgressBar>(R.id.progressBar)!!.progress = 100
        dialog.dismiss()
        File(activity.videoName).delete()
        // Each name is the formatted time plus a number from 0 to 9998. The two calls draw their
        // numbers apart, so the pair may differ, e.g. time + "417.mp4" and time + "52.jpg".
        activity.upVideoFileName =
            df.format(Date(System.currentTimeMillis())) + Random().nextInt(9999).toString() + ".mp4"
        activity.videoFirstUpName =
            df.format(Date(System.currentTimeMillis())) + Random().nextInt(9999).toString() + ".jpg"
        try {
            // A file with no readable video makes the retriever throw a RuntimeException, which
            // the catch below reports as a recording too short.
            media.setDataSource(activity.filePath + "video0" + ".mp4")
            /**
             * 获取第一帧图像的bitmap对象
             */
            val bitmap = media.frameAtTime
            /*
            创建图片文件用于保存该bitmap对象
             */
            val file = File(activity.filePath + activity.videoFirstName)
            val fos = FileOutputStream(file)
            // A null frame skips compress, so the JPEG file stays empty and the preview below is
            // cleared.
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()
            // The preview goes to newView when isNewItem is set, the same flag the handler uses to pick
            // its submit call.
            val view = if (!activity.isNewItem) activity.view else {
                activity.newView
            }

            val image = view.findViewById<ImageView>(R.id.video_add)
            image.setImageBitmap(bitmap)
        } catch (e: RuntimeException) {
            // Deleting the output and emptying both names leaves the activity naming no video.
            File(activity.filePath + "video0" + ".mp4").delete()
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
        dialog.findViewById<NumberProgressBar>(R.id.progressBar)!!.progress = percent.toInt()
    }
}
