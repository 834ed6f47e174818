package com.evsara.security.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import java.io.FileOutputStream

/**
 * Bitmap helpers: saving as JPEG, a caption over a picture, and a snapshot of a view.
 */
class ImageUtil {
    companion object {

        /**
         * Writes the bitmap to path as JPEG; a null bitmap writes nothing.
         */
        fun saveImage(bitmap: Bitmap?, path: String) {
            if (bitmap == null) return
            FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        }

        /**
         * Draws text centred across the top of bitmap (of a copy if bitmap is immutable) and
         * returns it: size is the text size and paddingTop the gap above the text, both in the
         * bitmap's pixels.
         */
        fun drawTextToTopCenter(context: Context, bitmap: Bitmap, text: String, size: Int, color: Int, paddingTop: Int): Bitmap {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = color
            paint.textSize = size.toFloat()
            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)
            val result = if (bitmap.isMutable) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(result)
            canvas.drawText(text, ((bitmap.width - bounds.width()) / 2 - bounds.left).toFloat(), (paddingTop + bounds.height()).toFloat(), paint)
            return result
        }

        /**
         * Draws the view as it is now into a bitmap of the given size.
         */
        fun createViewBitmap(view: View, width: Int, height: Int): Bitmap {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            return bitmap
        }
    }
}
