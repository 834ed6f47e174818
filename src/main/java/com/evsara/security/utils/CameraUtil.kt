/*
 * Writes the bitmap a camera intent returns in its "data" extra to the given path as a JPEG at
 * quality 100, then returns that same path.
 */
package com.evsara.security.utils

import android.content.Intent
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

class CameraUtil {
    companion object {

        fun saveCameraImage(fileName: String, data: Intent): String {
            val extras = data.extras!!
            val bitmap = extras.get("data") as Bitmap
            val file = File(fileName)
            val fos = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()
            return fileName
        }

    }
}
