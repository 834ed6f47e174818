package com.evsara.security.utils

import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File

/**
 * Builds the intent that opens a downloaded file in an app that shows its type, which comes from
 * the file's extension (any type when the extension is unknown).
 */
class OpenFileUtil {
    companion object {

        fun openFile(filePath: String): Intent {
            val file = File(filePath)
            val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setDataAndType(Uri.fromFile(file), type)
            return intent
        }
    }
}
