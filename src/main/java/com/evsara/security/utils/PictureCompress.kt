package com.evsara.security.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.FileOutputStream

/**
 * Shrinks a photo before upload: decodes the source at 1/size of its width and height (1 keeps
 * the original size), turns it upright by its EXIF orientation and writes it as JPEG to target.
 */
class PictureCompress {
    companion object {
        fun compress(size: Int, source: String, target: String) {
            val options = BitmapFactory.Options()
            options.inSampleSize = size
            var bitmap = BitmapFactory.decodeFile(source, options) ?: return
            val degrees = when (ExifInterface(source).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            if (degrees != 0f) {
                val matrix = Matrix()
                matrix.postRotate(degrees)
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }
            FileOutputStream(target).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
    }
}
