/*
 * Looks up the file path in MediaStore's DATA column for a Uri. A null Uri, a failed query, an
 * empty result, a missing column or a null value all give an empty string.
 */
package com.evsara.security.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

/**
 * 由图库返回的 Uri 查出图片文件的路径，查不到时返回空字符串
 */
class RealPathFromUriUtils {
    companion object {

        fun getRealPathFromUri(context: Context, uri: Uri?): String {
            if (uri == null) return ""
            val cursor = context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)
                    ?: return ""
            var path = ""
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                // getColumnIndex gives -1 when the provider did not return the column.
                if (index != -1) path = cursor.getString(index) ?: ""
            }
            cursor.close()
            return path
        }
    }
}
