package com.evsara.security.utils

import java.io.File

/**
 * File reading for the photos sent to Baidu's cloud.
 */
class FileUtil {
    companion object {
        /**
         * The whole file as bytes; throws IOException if it cannot be read.
         */
        fun readFileByBytes(filePath: String): ByteArray {
            return File(filePath).readBytes()
        }
    }
}
